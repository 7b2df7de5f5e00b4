/*
 * Mutable holder for a table id, a table name and a long array, all initially null.
 */
package hu.ixsavan.fruitmobil

class ideellenortype {
    var tablaid: String? = null
    var tablanev: String? = null
    var maxidek: LongArray? = null
}
