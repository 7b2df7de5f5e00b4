/*
 * Turns a pultartype into a ", pult_ar_<helyszinid> = ?" SQL assignment with a bound parameter.
 */
package hu.ixsavan.fruitmobil

object BeallitasokTermekmentOkPultarak :
    (beallitasok.pultartype) -> CharSequence {
    override fun invoke(it: beallitasok.pultartype): CharSequence {
        return ", pult_ar_" + it.helyszinid + " = ?"
    }
}
