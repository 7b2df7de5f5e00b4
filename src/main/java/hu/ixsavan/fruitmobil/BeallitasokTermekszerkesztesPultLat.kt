/*
 * Builds an SQL select item that reads pult_lat<id> and gives 0 where it is null.
 */
package hu.ixsavan.fruitmobil

object BeallitasokTermekszerkesztesPultLat :
    (beallitasok.helyszintype) -> CharSequence {
    override fun invoke(it: beallitasok.helyszintype): CharSequence {
        return ", IFNULL(pult_lat" + it.id + ", 0) as pult_lat" + it.id
    }
}
