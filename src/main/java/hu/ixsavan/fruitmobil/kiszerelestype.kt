/*
 * Holds three parallel slots of id, name and price, each starting at zero or empty.
 */
package hu.ixsavan.fruitmobil

class kiszerelestype {
    var kiszid1: Long = 0
    var kiszerelesnev1 = ""

    var kiszid2: Long = 0
    var kiszerelesnev2 = ""

    var kiszid3: Long = 0
    var kiszerelesnev3 = ""

    var ar1 = 0.0

    var ar2 = 0.0

    var ar3 = 0.0
}
