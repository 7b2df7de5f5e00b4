/*
 * Zero-argument function object that always returns the constant 2.
 */
package hu.ixsavan.fruitmobil

internal object MenusorLapok : () -> Int {
    override fun invoke() = 2
}
