/*
 * Builds each list key by passing index i and the item at i to the supplied key function.
 */
package hu.ixsavan.fruitmobil

class KotmodablakItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: MutableList<termekfelutes.modositotype>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
