/*
 * Writes each String it receives directly into vipcim, without going through vipcsvalt.
 */
package hu.ixsavan.fruitmobil

internal class VipadatokCimSetter(private val beallitasok: beallitasok) : (String) -> Unit {
    override fun invoke(it: String) {
        beallitasok.vipcim = it
    }
}
