package hu.ixsavan.fruitmobil

/** Default content type of the customer list items: none. */
internal object kedvezmenyItemsNone : (Any?) -> Any? {
    /**
     * Every row gets null, so all rows count as one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
