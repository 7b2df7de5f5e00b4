/*
 * Pairs a name with a numeric id, and the only constructor requires both.
 */
package hu.ixsavan.fruitmobil

class kategoriatype {
    var kategoriaid: Long = 0

    var kategorianev = ""

    constructor(kategorianev: String, kategoriaid: Long) {
        this.kategorianev = kategorianev
        this.kategoriaid = kategoriaid
    }
}
