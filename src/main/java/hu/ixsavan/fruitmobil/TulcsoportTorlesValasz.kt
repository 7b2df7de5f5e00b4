/*
 * On answer 1, marks the group invalid, clears the selection to -1 and returns tuloldal to 0.
 * Other answers change nothing.
 */
package hu.ixsavan.fruitmobil

internal class TulcsoportTorlesValasz(private val cs:beallitasok.tulcsoport,private val outer: beallitasok):(Int)->Unit{
    override fun invoke(i: Int) {
        if (i != 1) {
            return
        }

        cs.valid = 0
        outer.tulcsopkijelolt = -1
        outer.tuloldal = 0
    }
}
