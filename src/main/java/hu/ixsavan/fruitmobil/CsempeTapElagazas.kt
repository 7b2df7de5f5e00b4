/*
 * Handles a tile tap: starts the flash through csempevillan, then wraps the same csempeclick call
 * in CsempeTapVedett when tipus is 1 or in CsempeTapEgykatt otherwise, and hands it to vedett or
 * egykatt.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import hu.ixsavan.fruitmobil.termekfelutes.csempetype
import kotlinx.coroutines.CoroutineScope

/** Koppintás: villogás, majd tipus szerint (1 → vedett, különben egykatt) csempeclick. */
internal class CsempeTapElagazas(
    private val t: csempetype,
    private val hatokor: CoroutineScope,
    private val outer: termekfelutes,
    private val villanas: Animatable<Color, AnimationVector4D>
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        termekfelutes.csempevillan(hatokor, t, outer, villanas)
        // The tap offset is unused, so only tipus decides which wrapper and which gate run.
        if (t.tipus == 1) {
            vedett(CsempeTapVedett(outer, t))
        } else {
            egykatt(CsempeTapEgykatt(outer, t))
        }
    }
}
