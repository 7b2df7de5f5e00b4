/*
 * Assigns the captured String to csleemeet when this no-argument callback is invoked.
 */
package hu.ixsavan.fruitmobil

internal class LeemeetSetter(private val beallitasok: beallitasok, private val s: String) : () -> Unit {
    override fun invoke() {
        beallitasok.csleemeet = s
    }
}
