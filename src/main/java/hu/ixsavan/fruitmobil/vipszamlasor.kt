/*
 * Holds one bill line; darab and osszeg come in as strings and tipus as an Int.
 */
package hu.ixsavan.fruitmobil

class vipszamlasor (
    val darab: String,
    val nev: String,
    val osszeg: String,
    val tipus: Int,
)
