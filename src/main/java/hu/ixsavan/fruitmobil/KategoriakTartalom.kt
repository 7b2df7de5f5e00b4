/*
 * Reads the item at the given position, then always returns null.
 */
package hu.ixsavan.fruitmobil

class KategoriakTartalom(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
