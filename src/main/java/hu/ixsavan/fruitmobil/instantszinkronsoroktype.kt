/*
 * One row of a sync batch: a table name, up to three text and numeric table ids, two reference
 * ids, and its encoded field pairs.
 */
package hu.ixsavan.fruitmobil

class instantszinkronsoroktype {
    var tablaid : String? = null
    var tablaid2 : String? = null
    var tablaid3 : String? = null
    var tablaidszam : Long = 0
    var tablaidszam2 : Long = 0
    var tablaidszam3 : Long = 0
    var hivatkozas_id : Long = 0
    var hivatkozas_id2 : Long = 0
    var tablanev : String? = null
    var adatok : List<instantszinkronsortype> = ArrayList()
}
