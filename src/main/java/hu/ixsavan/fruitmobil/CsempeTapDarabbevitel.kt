package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.termekfelutes.csempetype

/**
 * Termékcsempe hosszú nyomása után (egykatt) a darabbevitel indítása.
 */
internal class CsempeTapDarabbevitel(
    private val outer: termekfelutes,
    private val t: csempetype
) : Function0<Unit> {
    /**
     * Handed to egykatt by CsempeTapVillan; opens darabbevitel for t.
     */
    override fun invoke(): Unit = outer.darabbevitel(t)
}
