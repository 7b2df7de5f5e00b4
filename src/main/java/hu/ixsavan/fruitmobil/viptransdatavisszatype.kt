/*
 * Holds a transaction's totals and date as mutable fields. It also holds two lists, termekek and
 * afabontas, which start empty for each instance; they are val, so callers fill them in place
 * rather than replace them.
 */
package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.tableload.afabonttype

import java.util.ArrayList

class viptransdatavisszatype {
    var tranzakcioid: Long = 0
    var asztalrendelesid: Long = 0
    var etterem_id: Long = 0
    var szervizdij: Double = 0.0
    var szamla_vegosszeg: Double = 0.0
    var kedvezmeny_nev: String = ""
    var datum: String = ""
    val termekek = ArrayList<termekgridtyp>()
    val afabontas = ArrayList<afabonttype>()
}
