/*
 * Assigns each received Long directly to owner.tszjegykor when invoked as a callback.
 */
package hu.ixsavan.fruitmobil

internal class TszjegykorValtas(private val owner: beallitasok) : Function1<Long, Unit> {
    override fun invoke(value: Long) {
        this.owner.tszjegykor = value
    }
}
