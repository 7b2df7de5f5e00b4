/*
 * Field name/value pair; the two-argument constructor passes the value through
 * globals.Base64EncodeUTF8 before storing it.
 */
package hu.ixsavan.fruitmobil

class instantszinkronsortype {
    var mezonev : String = ""
    var mezoertek : String = ""

    constructor()

    constructor(mezonev: String, mezoertek: String) {
        this.mezonev = mezonev
        this.mezoertek = globals.Base64EncodeUTF8(mezoertek)
    }
}
