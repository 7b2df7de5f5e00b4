/*
 * Mutable holder of nev, osszeg, meret and felkover, each assigned from its same-named constructor
 * parameter in init.
 */
package hu.ixsavan.fruitmobil

class fizetendosor(nev : String, osszeg : String , meret : Int, felkover : Boolean) {

    var nev : String
    var osszeg : String
    var meret : Int
    var felkover : Boolean

    init {
        this.nev = nev
        this.osszeg = osszeg
        this.meret = meret
        this.felkover = felkover
    }

}
