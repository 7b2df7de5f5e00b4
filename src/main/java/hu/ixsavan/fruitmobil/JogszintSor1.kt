package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.asztalterkep.asztaljogosultsagtype

/**
 * Renders a permission entry as its jogszintekid in decimal text.
 */
internal object JogszintSor1 : (asztaljogosultsagtype)->CharSequence {
    override fun invoke(x: asztaljogosultsagtype):CharSequence = x.jogszintekid.toString()
}
