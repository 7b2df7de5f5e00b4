/*
 * Maps true to the text "1" and false to "0", typed as a (Boolean) -> CharSequence function.
 */
package hu.ixsavan.fruitmobil

object BeallitasokTermekmentTermeklat :
    (Boolean) -> CharSequence {
    override fun invoke(value: Boolean): CharSequence {
        return if (value) "1" else "0"
    }
}
