/*
 * Stores each new name string into the captured tulsor's nev field.
 */
package hu.ixsavan.fruitmobil

internal class TulsorNevSetter(private val tulsor:beallitasok.tulsor):(String)->Unit{
    override fun invoke(p1: String) {
        tulsor.nev=p1
    }
}
