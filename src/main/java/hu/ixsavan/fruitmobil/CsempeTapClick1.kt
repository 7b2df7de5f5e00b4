package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.termekfelutes.csempetype

internal class CsempeTapClick1(
    private val outer: termekfelutes,
    private val t: csempetype
) : Function0<Unit> {
    /**
     * Used only when tipus is 1, through vedett; same call as CsempeTapClick2.
     */
    override fun invoke(): Unit = outer.csempeclick(t)
}
