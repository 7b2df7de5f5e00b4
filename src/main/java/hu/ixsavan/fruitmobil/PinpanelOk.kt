/*
 * Callback that sends each invocation to pin_ok on the owning kedvezmeny.
 */
package hu.ixsavan.fruitmobil

private class PinpanelOk(
    private val owner: kedvezmeny,
) : () -> Unit {
    override fun invoke() = owner.pin_ok()
}
