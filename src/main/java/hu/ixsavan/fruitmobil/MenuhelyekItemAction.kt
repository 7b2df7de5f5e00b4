/*
 * Binds index i, so invoking it calls the screen's menutetel_valaszt with that index.
 */
package hu.ixsavan.fruitmobil

internal class MenuhelyekItemAction(
    private val screen: termekfelutes,
    private val i: Int
) : () -> Unit {
    override fun invoke() {
        screen.menutetel_valaszt(i)
    }
}
