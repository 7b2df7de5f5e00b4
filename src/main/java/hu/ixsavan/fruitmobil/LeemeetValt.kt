/*
 * Hands vipcsvalt the key "leemeet" with a LeemeetSetter, so csleemeet changes only when that
 * setter runs.
 */
package hu.ixsavan.fruitmobil

internal class LeemeetValt(private val beallitasok: beallitasok) : (String) -> Unit {
    override fun invoke(s: String) {
        beallitasok.vipcsvalt("leemeet", LeemeetSetter(beallitasok, s))
    }
}
