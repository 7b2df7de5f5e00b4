/*
 * Passes the key "fizmod" and a FizmodSetter wrapping the given id to vipcsvalt.
 */
package hu.ixsavan.fruitmobil

internal class FizmodValt(private val beallitasok: beallitasok) : (Long) -> Unit {
    override fun invoke(l: Long) {
        beallitasok.vipcsvalt("fizmod", FizmodSetter(beallitasok, l))
    }
}
