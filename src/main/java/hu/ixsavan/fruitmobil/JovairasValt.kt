/*
 * Hands vipcsvalt the key "jovairas" with a JovairasSetter, so csjovairas changes only when that
 * setter runs.
 */
package hu.ixsavan.fruitmobil

internal class JovairasValt(private val beallitasok: beallitasok) : (String) -> Unit {
    override fun invoke(s: String) {
        beallitasok.vipcsvalt("jovairas", JovairasSetter(beallitasok, s))
    }
}
