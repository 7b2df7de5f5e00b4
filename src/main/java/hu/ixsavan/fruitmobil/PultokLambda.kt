/*
 * Turns a location into an SQL OR condition on that location's counter column.
 */
package hu.ixsavan.fruitmobil

internal object PultokLambda : (beallitasok.helyszintype) -> CharSequence {
    override fun invoke(it: beallitasok.helyszintype): CharSequence {
        // For id 3 this gives " OR termek.pult_lat3=1"; the leading space keeps pieces apart when
        // they are concatenated.
        return " OR termek.pult_lat${it.id}=1"
    }
}
