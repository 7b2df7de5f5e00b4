/*
 * Writes each String it receives directly into vipkartyaid, without going through vipcsvalt.
 */
package hu.ixsavan.fruitmobil

internal class VipadatokKartyaidSetter(private val beallitasok: beallitasok) : (String) -> Unit {
    override fun invoke(it: String) {
        beallitasok.vipkartyaid = it
    }
}
