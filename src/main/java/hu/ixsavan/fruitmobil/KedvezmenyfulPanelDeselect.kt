/*
 * Each time it runs, it reports -1L as the new selection to the owner's
 * kedvezmenypanel_SelectionChange.
 */
package hu.ixsavan.fruitmobil

private class KedvezmenyfulPanelDeselect(
    private val owner: kedvezmeny
) : () -> Unit {
    override fun invoke() = owner.kedvezmenypanel_SelectionChange(-1L)
}
