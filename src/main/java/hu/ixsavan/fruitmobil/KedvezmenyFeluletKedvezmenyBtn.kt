/*
 * Click callback that passes its zero-based index plus one to kedvezmenybtn_Click, so index 0 is
 * sent as 1.
 */
package hu.ixsavan.fruitmobil

private class KedvezmenyFeluletKedvezmenyBtn(
    private val owner: kedvezmeny,
    private val i: Int,
) : () -> Unit {
    override fun invoke() = owner.kedvezmenybtn_Click(this.i + 1)
}
