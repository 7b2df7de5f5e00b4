/*
 * Assigns each received Long directly to owner.tszalkat when invoked as a callback.
 */
package hu.ixsavan.fruitmobil

internal class TszalkatValtas(private val owner: beallitasok) : Function1<Long, Unit> {
    override fun invoke(value: Long) {
        this.owner.tszalkat = value
    }
}
