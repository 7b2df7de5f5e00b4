package hu.ixsavan.fruitmobil

/** Selects the clicked customer on the staff or the VIP panel. */
internal class kedvezmenyUgyfelkattValaszt(
    private val szemelyzet: Boolean,
    private val owner: kedvezmeny,
    private val v: kedvezmeny.viptype,
) : () -> Unit {
    override fun invoke() {
        // The flag picks which panel gets the id; each click changes only one panel.
        if (szemelyzet) {
            owner.szemelyzetpanel_SelectionChange(v.ugyfelid)
        } else {
            owner.vippanel_SelectionChange(v.ugyfelid)
        }
    }
}
