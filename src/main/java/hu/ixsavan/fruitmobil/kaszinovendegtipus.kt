/*
 * Plain mutable record of numeric ids and text fields, each defaulting to zero or an empty string.
 */
package hu.ixsavan.fruitmobil

class kaszinovendegtipus {
    var aktivelvitel : Int = 0
    var aktszerviz : Double = 0.0
    var asztalid : Long = 0
    var asztalrendelesid : Long = 0
    var szamlakid : Long = 0
    var nev : String = ""
    var grade : String = ""
    var uid : String = ""
    var asztalnev : String = ""
}
