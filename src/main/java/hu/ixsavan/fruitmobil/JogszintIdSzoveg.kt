/*
 * Maps a permission entry to its jogszintekid as text, matching joinToString's transform shape.
 */
package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.asztalterkep.asztaljogosultsagtype

internal object JogszintIdSzoveg : (asztaljogosultsagtype)->CharSequence {
    override fun invoke(x: asztaljogosultsagtype):CharSequence = x.jogszintekid.toString()
}
