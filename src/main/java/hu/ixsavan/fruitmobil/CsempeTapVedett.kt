package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.termekfelutes.csempetype

internal class CsempeTapVedett(
    private val outer: termekfelutes,
    private val t: csempetype
) : Function0<Unit> {
    /**
     * Used only when tipus is 1, through vedett; same call as CsempeTapEgykatt.
     */
    override fun invoke(): Unit = outer.csempeclick(t)
}
