/*
 * Mutable holder for one modifier row; every field starts at zero or an empty string.
 */
package hu.ixsavan.fruitmobil

class appmodositokgridtype {
    var flag = 0
    var modositoid: Long = 0
    var modosito_nev: String = ""
    var modosito_tipus = 0
    var modosito_mennyiseg = 0.0
    var modosito_teljesar_total = 0.0
    var modosito_teljesar_forditott_szerviz = 0.0
}
