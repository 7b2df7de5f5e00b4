/*
 * Builds one SQL column fragment per location, with null read as 0; for example, id 3 gives ",
 * IFNULL(termek.pult_lat3, 0) as pult_lat3".
 */
package hu.ixsavan.fruitmobil

internal object TermekPultLatOszlop : (beallitasok.helyszintype) -> CharSequence {
    override fun invoke(h: beallitasok.helyszintype): CharSequence {
        return ", IFNULL(termek.pult_lat" + h.id + ", 0) as pult_lat" + h.id
    }
}
