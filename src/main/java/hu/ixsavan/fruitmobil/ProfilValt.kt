/*
 * Passes the key "profil" and a ProfilSetter wrapping the given id to vipcsvalt.
 */
package hu.ixsavan.fruitmobil

internal class ProfilValt(private val beallitasok: beallitasok) : (Long) -> Unit {
    override fun invoke(l: Long) {
        beallitasok.vipcsvalt("profil", ProfilSetter(beallitasok, l))
    }
}
