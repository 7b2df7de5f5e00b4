/*
 * Shared callback that does nothing, for places that need a function but no action.
 */
package hu.ixsavan.fruitmobil

private object PinpanelEmpty : () -> Unit {
    override fun invoke() = Unit
}
