/*
 * Writes each String it receives directly into vipnev, without going through vipcsvalt.
 */
package hu.ixsavan.fruitmobil

internal class VipadatokNevSetter(private val beallitasok: beallitasok) : (String) -> Unit {
    override fun invoke(it: String) {
        beallitasok.vipnev = it
    }
}
