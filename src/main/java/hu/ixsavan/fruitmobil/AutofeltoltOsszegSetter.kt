/*
 * Assigns the captured String to vipcs_autofeltoltosszeg when this no-argument callback is
 * invoked.
 */
package hu.ixsavan.fruitmobil

internal class AutofeltoltOsszegSetter(private val beallitasok: beallitasok, private val s: String) : () -> Unit {
    override fun invoke() {
        beallitasok.vipcs_autofeltoltosszeg = s
    }
}
