/*
 * Hands each received Long to owner.tszntakfokat_valt rather than assigning a field.
 */
package hu.ixsavan.fruitmobil

internal class TszntakfokatValtas(private val owner: beallitasok) : Function1<Long, Unit> {
    override fun invoke(value: Long) {
        this.owner.tszntakfokat_valt(value)
    }
}
