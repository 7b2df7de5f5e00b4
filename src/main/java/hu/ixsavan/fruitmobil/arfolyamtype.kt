/*
 * Mutable record whose rate starts null, so an unset rate differs from zero.
 */
package hu.ixsavan.fruitmobil

class arfolyamtype {
    var fizetoeszkozid: Long = 0
    var hosszunev: String = ""
    var arfolyam: Double? = null
}
