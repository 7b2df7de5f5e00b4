/*
 * Holds an item reference with old and new Int values, defaulting to null and 0.
 */
package hu.ixsavan.fruitmobil.tableload

class korchangetype {
    var changeditem: termekgridtyp_alap? = null
    var newvalue = 0
    var oldvalue = 0
}
