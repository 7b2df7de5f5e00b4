/*
 * Toggles the month picker. If it is open it is closed; otherwise it opens on v and shows the year
 * of the current month h.
 */
package hu.ixsavan.fruitmobil

internal class NaptarHonapvalasztoValasztas(
    private val valasztonyitva: Boolean, private val outer: admin,
    private val h: Pair<Int, Int>?, private val v: datumvalaszto,
) : () -> Unit {
    override fun invoke() {
        if (valasztonyitva) {
            // a hónapválasztó bezárása
            outer.honapvalaszto = null
        } else {
            // a hónapválasztó megnyitása az aktuális hónap évével
            val ev = h?.first ?: return
            outer.honapvalasztoev = ev
            outer.honapvalaszto = v
        }
    }
}
