package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.termekfelutes.csempetype

internal class CsempeTapEgykatt(
    private val outer: termekfelutes,
    private val t: csempetype
) : Function0<Unit> {
    /**
     * Used for every tipus except 1, through egykatt; same call as CsempeTapVedett.
     */
    override fun invoke(): Unit = outer.csempeclick(t)
}
