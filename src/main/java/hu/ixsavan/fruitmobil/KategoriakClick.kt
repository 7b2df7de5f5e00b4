/*
 * Callback that passes its stored i value to the owner's kategoriaclick.
 */
package hu.ixsavan.fruitmobil

internal class KategoriakClick(
    private val outer: termekfelutes,
    private val i: Int
) : Function0<Unit> {
    override fun invoke(): Unit = outer.kategoriaclick(i)
}
