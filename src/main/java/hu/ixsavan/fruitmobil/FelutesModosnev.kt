/*
 * Label builder: modosito_nev alone, or followed by aktdarab in parentheses when it exceeds 1,
 * e.g. "(3)".
 */
package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.termekfelutes.modositotype

internal object FelutesModosnev : Function1<modositotype, CharSequence> {
    override fun invoke(it: modositotype): CharSequence {
        return if (it.aktdarab > 1) "${it.modosito_nev} (${it.aktdarab})"
        else it.modosito_nev
    }
}
