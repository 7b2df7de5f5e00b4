/*
 * Mutable holder for a word, a parameter and two integer positions.
 */
package hu.ixsavan.fruitmobil

class htmlszavak(
    var szo: String = "",
    var param: String = "",
    var kezd: Int = 0,
    var hossz: Int = 0
)
