/*
 * Writes each String it receives directly into csoportnev on the shared beallitasok.
 */
package hu.ixsavan.fruitmobil

internal class CsoportnevSetter(private val beallitasok: beallitasok) : (String) -> Unit {
    override fun invoke(it: String) {
        beallitasok.csoportnev = it
    }
}
