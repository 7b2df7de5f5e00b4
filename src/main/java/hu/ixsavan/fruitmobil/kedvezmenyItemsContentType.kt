package hu.ixsavan.fruitmobil

/** Item content type of the customer list, looked up by index. */
internal class kedvezmenyItemsContentType(
    private val contentType: (kedvezmeny.viptype) -> Any?,
    private val items: List<kedvezmeny.viptype>,
) : (Int) -> Any? {
    /**
     * Uses the same index rule as the key lookup over items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
