/*
 * Forwards each Long value it receives to beallitasok.setTszkor on the owner.
 */
package hu.ixsavan.fruitmobil

internal class SetTszkorLambda(
    private val owner: beallitasok
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        owner.setTszkor(value)
    }
}
