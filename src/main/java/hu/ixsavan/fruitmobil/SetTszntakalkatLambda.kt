/*
 * Forwards each Long value it receives to beallitasok.setTszntakalkat on the owner.
 */
package hu.ixsavan.fruitmobil

internal class SetTszntakalkatLambda(
    private val owner: beallitasok
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        owner.setTszntakalkat(value)
    }
}
