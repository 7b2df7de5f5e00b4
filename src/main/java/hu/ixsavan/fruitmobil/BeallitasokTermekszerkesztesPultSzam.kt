/*
 * Builds the SQL column list item ", pult_ar_<id>" for a helyszintype.
 */
package hu.ixsavan.fruitmobil

object BeallitasokTermekszerkesztesPultSzam :
    (beallitasok.helyszintype) -> CharSequence {
    override fun invoke(it: beallitasok.helyszintype): CharSequence {
        return ", pult_ar_" + it.id
    }
}
