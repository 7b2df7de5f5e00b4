/*
 * Hands vipcsvalt the key "auto_feltolt_mikor" with an AutofeltoltMikorSetter, so the id is
 * written only when that setter runs.
 */
package hu.ixsavan.fruitmobil

internal class AutofeltoltMikorValt(private val beallitasok: beallitasok) : (Long) -> Unit {
    override fun invoke(l: Long) {
        beallitasok.vipcsvalt("auto_feltolt_mikor", AutofeltoltMikorSetter(beallitasok, l))
    }
}
