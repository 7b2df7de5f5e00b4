/*
 * A single shared instance that maps a tetel to the string form of its rendelesid.
 */
package hu.ixsavan.fruitmobil

internal object RendelesidekText : Function1<termekfelutes.tetel, CharSequence> {
    override fun invoke(tetel: termekfelutes.tetel): CharSequence {
        return tetel.rendelesid.toString()
    }
}
