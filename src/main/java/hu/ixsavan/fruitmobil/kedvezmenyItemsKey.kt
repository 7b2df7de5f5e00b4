package hu.ixsavan.fruitmobil

/** Item key of the customer list, looked up by index. */
internal class kedvezmenyItemsKey(
    private val key: (kedvezmeny.viptype) -> Any,
    private val items: List<kedvezmeny.viptype>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
