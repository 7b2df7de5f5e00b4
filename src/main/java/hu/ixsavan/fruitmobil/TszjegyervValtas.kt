/*
 * Assigns each received Long directly to owner.tszjegyerv when invoked as a callback.
 */
package hu.ixsavan.fruitmobil

internal class TszjegyervValtas(private val owner: beallitasok) : Function1<Long, Unit> {
    override fun invoke(value: Long) {
        this.owner.tszjegyerv = value
    }
}
