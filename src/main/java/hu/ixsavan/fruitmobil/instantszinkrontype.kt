/*
 * Sync batch of row groups, stamped with App.gepid when each instance is created.
 */
package hu.ixsavan.fruitmobil

class instantszinkrontype {
    var gep_id : Long = App.gepid
    var sorok : List<instantszinkronsoroktype> = ArrayList()
}
