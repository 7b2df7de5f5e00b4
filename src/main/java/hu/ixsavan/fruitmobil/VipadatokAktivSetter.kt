/*
 * Writes each Boolean it receives directly into vipaktiv, without going through vipcsvalt.
 */
package hu.ixsavan.fruitmobil

internal class VipadatokAktivSetter(private val beallitasok: beallitasok) : (Boolean) -> Unit {
    override fun invoke(z: Boolean) {
        beallitasok.vipaktiv = z
    }
}
