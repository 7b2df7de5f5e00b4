/*
 * Runs the click through egykatt only when aktiv is true, and otherwise invoking does nothing.
 */
package hu.ixsavan.fruitmobil

internal class MenugombAction(
    private val aktiv: Boolean,
    private val katt: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (aktiv) egykatt(katt)
    }
}
