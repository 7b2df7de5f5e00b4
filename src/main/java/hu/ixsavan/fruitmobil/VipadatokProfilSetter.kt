/*
 * Writes each Long it receives directly into vipprofil, without going through vipcsvalt.
 */
package hu.ixsavan.fruitmobil

internal class VipadatokProfilSetter(private val beallitasok: beallitasok) : (Long) -> Unit {
    override fun invoke(l: Long) {
        beallitasok.vipprofil = l
    }
}
