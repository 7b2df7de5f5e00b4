/*
 * Chooses month idx: v switches to that month before the picker is closed.
 */
package hu.ixsavan.fruitmobil

internal class NaptarHonapValasztas(private val v: datumvalaszto, private val idx: Int, private val outer: admin) :
    () -> Unit {
    override fun invoke() {
        v.honapvalt(idx)
        outer.honapvalaszto = null        // a hónapválasztó bezárása
    }
}
