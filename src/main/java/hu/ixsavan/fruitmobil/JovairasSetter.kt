/*
 * Assigns the captured String to csjovairas when this no-argument callback is invoked.
 */
package hu.ixsavan.fruitmobil

internal class JovairasSetter(private val beallitasok: beallitasok, private val s: String) : () -> Unit {
    override fun invoke() {
        beallitasok.csjovairas = s
    }
}
