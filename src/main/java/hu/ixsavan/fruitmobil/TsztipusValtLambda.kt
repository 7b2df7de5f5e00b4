/*
 * Forwards each Long value it receives to beallitasok.tsztipus_valt on the owner.
 */
package hu.ixsavan.fruitmobil

internal class TsztipusValtLambda(
    private val owner: beallitasok
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        owner.tsztipus_valt(value)
    }
}
