/*
 * Mutable holder: Int volthiba starts at 0, nullable sikertelennyomtatas starts null.
 */
package hu.ixsavan.fruitmobil

//-----------------------------------------------------------------------------
class priorcashblokknyomvisszatype {
    var volthiba = 0
    var sikertelennyomtatas: String? = null
}
