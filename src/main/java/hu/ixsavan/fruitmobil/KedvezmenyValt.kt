/*
 * Hands vipcsvalt the key "kedvezmeny" with a KedvezmenySetter, so vipcskedvezmeny changes only
 * when that setter runs.
 */
package hu.ixsavan.fruitmobil

internal class KedvezmenyValt(private val beallitasok: beallitasok) : (Long) -> Unit {
    override fun invoke(l: Long) {
        beallitasok.vipcsvalt("kedvezmeny", KedvezmenySetter(beallitasok, l))
    }
}
