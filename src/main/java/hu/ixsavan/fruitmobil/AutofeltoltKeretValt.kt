/*
 * Passes the key "auto_feltolt_keret" and a deferred AutofeltoltKeretSetter holding the given flag
 * to vipcsvalt.
 */
package hu.ixsavan.fruitmobil

internal class AutofeltoltKeretValt(private val beallitasok: beallitasok) : (Boolean) -> Unit {
    override fun invoke(z: Boolean) {
        beallitasok.vipcsvalt("auto_feltolt_keret", AutofeltoltKeretSetter(beallitasok, z))
    }
}
