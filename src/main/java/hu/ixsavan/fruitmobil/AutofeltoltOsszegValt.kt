/*
 * Sends vipcsvalt the key "auto_feltolt_osszeg" and an AutofeltoltOsszegSetter that holds the
 * given String until invoked.
 */
package hu.ixsavan.fruitmobil

internal class AutofeltoltOsszegValt(private val beallitasok: beallitasok) : (String) -> Unit {
    override fun invoke(s: String) {
        beallitasok.vipcsvalt("auto_feltolt_osszeg", AutofeltoltOsszegSetter(beallitasok, s))
    }
}
