/*
 * Forward-arrow action for the calendar. It does nothing unless elore is set. With the month
 * picker open it moves to the next year in evek; otherwise it moves v one month ahead.
 */
package hu.ixsavan.fruitmobil

internal class NaptarElore(
    private val elore: Boolean, private val valasztonyitva: Boolean,
    private val outer: admin, private val evek: List<Int>, private val v: datumvalaszto,
) : () -> Unit {
    override fun invoke() {
        if (!elore) return
        if (valasztonyitva) {
            // Needs a later year in evek, because first throws when none exists.
            val kovetkezo = evek.first { it > outer.honapvalasztoev }
            outer.honapvalasztoev = kovetkezo
        } else v.honapvalt(v.akthoidx + 1)
    }
}
