/*
 * Click callback that hands its fixed kedvezmenytype to kedvezmenykatt on the owner.
 */
package hu.ixsavan.fruitmobil

private class KedvezmenyfulKedvezmenyKatt(
    private val owner: kedvezmeny,
    private val k: kedvezmeny.kedvezmenytype,
) : () -> Unit {
    override fun invoke() = owner.kedvezmenykatt(this.k)
}
