/*
 * Hands each received Long to owner.tszfokat_valt rather than assigning a field.
 */
package hu.ixsavan.fruitmobil

internal class TszfokatValtas(private val owner: beallitasok) : Function1<Long, Unit> {
    override fun invoke(value: Long) {
        this.owner.tszfokat_valt(value)
    }
}
