/*
 * Mutable holder: ujra and siker start at 0, transzam and hiba empty.
 */
package hu.ixsavan.fruitmobil

//-----------------------------------------------------------------------------
class prioreladasvalasztype {
    var ujra = 0
    var siker = 0
    var transzam = ""
    var hiba = ""
}
