/*
 * Returns the ugyfelid of a viptype, and the Any? result type lets it serve as a general key
 * selector.
 */
package hu.ixsavan.fruitmobil

private object UgyfelfulIdSelector : (kedvezmeny.viptype) -> Any? {
    override fun invoke(p1: kedvezmeny.viptype) = p1.ugyfelid
}
