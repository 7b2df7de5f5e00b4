/*
 * Writes each edited name string straight into the captured group's nev field.
 */
package hu.ixsavan.fruitmobil

internal class TulcsoportNevSetter(private val cs: beallitasok.tulcsoport):(String)->Unit{
    override fun invoke(p1: String) {
        cs.nev=p1
    }
}
