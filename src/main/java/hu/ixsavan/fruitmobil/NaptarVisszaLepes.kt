/*
 * Back-arrow action for the calendar. It does nothing unless vissza is set. With the month picker
 * open it moves to the previous year in evek; otherwise it moves v one month back.
 */
package hu.ixsavan.fruitmobil

internal class NaptarVisszaLepes(
    private val vissza: Boolean, private val valasztonyitva: Boolean,
    private val outer: admin, private val evek: List<Int>, private val v: datumvalaszto,
) : () -> Unit {
    override fun invoke() {
        if (!vissza) return
        if (valasztonyitva) {
            // Needs an earlier year in evek, because last throws when none exists.
            val elozo = evek.last { it < outer.honapvalasztoev }
            outer.honapvalasztoev = elozo
        } else v.honapvalt(v.akthoidx - 1)
    }
}
