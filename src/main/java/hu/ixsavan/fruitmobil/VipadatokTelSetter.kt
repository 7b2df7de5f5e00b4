/*
 * Writes each String it receives directly into viptel, without going through vipcsvalt.
 */
package hu.ixsavan.fruitmobil

internal class VipadatokTelSetter(private val beallitasok: beallitasok) : (String) -> Unit {
    override fun invoke(it: String) {
        beallitasok.viptel = it
    }
}
