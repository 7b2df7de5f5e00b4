/*
 * Returns key(position, items[position]); a position outside items throws
 * IndexOutOfBoundsException.
 */
package hu.ixsavan.fruitmobil

class KategoriakKulcs(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        val item = items[i]
        return key.invoke(i, item)
    }
}
