package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.asztalterkep.asztaljogosultsagtype

/**
 * Same mapping as JogszintSor1: the entry's jogszintekid as text.
 */
internal object JogszintSor3 : (asztaljogosultsagtype)->CharSequence {
    override fun invoke(x: asztaljogosultsagtype):CharSequence = x.jogszintekid.toString()
}
