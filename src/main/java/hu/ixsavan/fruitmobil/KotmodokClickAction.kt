/*
 * Wraps the screen's kotmodok_Click as a no-argument function, calling it on every invoke.
 */
package hu.ixsavan.fruitmobil

internal class KotmodokClickAction(
    private val screen: termekfelutes
) : () -> Unit {
    override fun invoke() {
        screen.kotmodok_Click()
    }
}
