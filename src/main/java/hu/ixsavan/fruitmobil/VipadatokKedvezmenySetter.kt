/*
 * Writes each Long it receives directly into vipkedvezmeny, without going through vipcsvalt.
 */
package hu.ixsavan.fruitmobil

internal class VipadatokKedvezmenySetter(private val beallitasok: beallitasok) : (Long) -> Unit {
    override fun invoke(l: Long) {
        beallitasok.vipkedvezmeny = l
    }
}
