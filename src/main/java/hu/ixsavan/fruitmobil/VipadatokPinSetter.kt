/*
 * Writes each String it receives directly into vip_pin, without going through vipcsvalt.
 */
package hu.ixsavan.fruitmobil

internal class VipadatokPinSetter(private val beallitasok: beallitasok) : (String) -> Unit {
    override fun invoke(it: String) {
        beallitasok.vip_pin = it
    }
}
