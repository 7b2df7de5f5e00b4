/*
 * Writes each String it receives directly into csfeltoltosszeg on the shared beallitasok.
 */
package hu.ixsavan.fruitmobil

internal class CsfeltoltosszegSetter(private val beallitasok: beallitasok) : (String) -> Unit {
    override fun invoke(it: String) {
        beallitasok.csfeltoltosszeg = it
    }
}
