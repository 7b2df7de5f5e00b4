/*
 * Handles a long press on a tile: starts the flash via csempevillan, then hands a
 * CsempeTapDarabbevitel to egykatt, so darabbevitel runs instead of csempeclick.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import hu.ixsavan.fruitmobil.termekfelutes.csempetype
import kotlinx.coroutines.CoroutineScope

/** Hosszú nyomás: villogás, majd egykatt → darabbevitel. */
internal class CsempeTapVillan(
    private val hatokor: CoroutineScope,
    private val t: csempetype,
    private val outer: termekfelutes,
    private val villanas: Animatable<Color, AnimationVector4D>
) : Function1<Offset, Unit> {
    /**
     * The press offset is unused, and this path does not depend on tipus.
     */
    override fun invoke(offset: Offset) {
        termekfelutes.csempevillan(hatokor, t, outer, villanas)
        egykatt(CsempeTapDarabbevitel(outer, t))
    }
}
