/*
 * Orders payment record maps newest first by comparing their "datum" values.
 */
package hu.ixsavan.fruitmobil

class AdminKifizetesekfeltoltComparator<T> : Comparator<Map<String, Any?>> {
    // Csökkenő sorrend a "datum" mező szerint
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        // The arguments are swapped to give descending order.
        return compareValues((b as Map<String, String>).s("datum"), (a as Map<String, String>).s("datum"))
    }
}
