/*
 * Forwards each Long value it receives to beallitasok.setTszafa on the owner.
 */
package hu.ixsavan.fruitmobil

internal class SetTszafaLambda(
    private val owner: beallitasok
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        owner.setTszafa(value)
    }
}
