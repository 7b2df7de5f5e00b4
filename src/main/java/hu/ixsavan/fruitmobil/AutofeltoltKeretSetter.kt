/*
 * Writes the captured Boolean into vipcs_autofeltoltkeret when invoked with no arguments.
 */
package hu.ixsavan.fruitmobil

internal class AutofeltoltKeretSetter(private val beallitasok: beallitasok, private val b: Boolean) : () -> Unit {
    override fun invoke() {
        beallitasok.vipcs_autofeltoltkeret = b
    }
}
