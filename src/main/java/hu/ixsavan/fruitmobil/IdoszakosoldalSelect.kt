/*
 * Click callback that selects period entry t by handing its id_kedv_id to owner.idoszakvalaszt.
 */
package hu.ixsavan.fruitmobil

internal class IdoszakosoldalSelect(
    private val owner: beallitasok,
    private val t: beallitasok.idoszakoslistatype
) : () -> Unit {
    override fun invoke() {
        owner.idoszakvalaszt(t.id_kedv_id)
    }
}
