package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.termekfelutes.csempetype

internal class CsempeTapClick2(
    private val outer: termekfelutes,
    private val t: csempetype
) : Function0<Unit> {
    /**
     * Used for every tipus except 1, through egykatt; same call as CsempeTapClick1.
     */
    override fun invoke(): Unit = outer.csempeclick(t)
}
