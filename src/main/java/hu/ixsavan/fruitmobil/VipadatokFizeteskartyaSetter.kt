/*
 * Writes each Boolean it receives directly into fizeteskartya, without going through vipcsvalt.
 */
package hu.ixsavan.fruitmobil

internal class VipadatokFizeteskartyaSetter(private val beallitasok: beallitasok) : (Boolean) -> Unit {
    override fun invoke(z: Boolean) {
        beallitasok.fizeteskartya = z
    }
}
