/*
 * Sets the owner's pinablak flag to false each time it is invoked, whatever its earlier value.
 */
package hu.ixsavan.fruitmobil

private class PinpanelClose(
    private val owner: kedvezmeny
) : () -> Unit {
    override fun invoke() { owner.pinablak = false }
}
