/*
 * Adapts a two-argument key function to index-only keys by looking up items[index].
 */
package hu.ixsavan.fruitmobil

class RendeleslapKey(private val key: (Int, termekfelutes.tetel) -> Any, private val items: List<termekfelutes.tetel>) :
    (Int) -> Any {
    override operator fun invoke(index: Int) = key(index, items[index])
}
