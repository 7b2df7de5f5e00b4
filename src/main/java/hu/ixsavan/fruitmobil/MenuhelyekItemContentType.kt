/*
 * After reading item i, which throws when out of range, returns null.
 */
package hu.ixsavan.fruitmobil

class MenuhelyekItemContentType(
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
