package hu.ixsavan.fruitmobil

import java.util.Comparator

// Comparator for user list: orders pairs by their second value, accent- and case-insensitively
internal class UserfeltoltComparator<T> : Comparator<T> { override fun compare(a: T, b: T): Int {    val a1 = globals.ekezetcsere((a as Pair<*, *>).second as String).lowercase()
    // Normalized like a; a non-Pair element or non-String second throws ClassCastException.
    val b1 = globals.ekezetcsere((b as Pair<*, *>).second as String).lowercase()
    return compareValues(a1, b1) } }
