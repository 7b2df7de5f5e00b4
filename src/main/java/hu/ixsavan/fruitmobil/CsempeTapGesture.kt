/*
 * Installs tap detection on a tile: a long press goes to CsempeTapVillan and a plain tap to
 * CsempeTapElagazas, both built from the same scope, tile, owner and flash animation.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import hu.ixsavan.fruitmobil.termekfelutes.csempetype
import kotlinx.coroutines.CoroutineScope

internal class CsempeTapGesture(
    private val hatokor: CoroutineScope,
    private val t: csempetype,
    private val outer: termekfelutes,
    private val villanas: Animatable<Color, AnimationVector4D>
) {
    /**
     * Must run inside a pointerInput block; detectTapGestures keeps listening until its coroutine
     * is cancelled.
     */
    suspend fun PointerInputScope.detect() {
        detectTapGestures(
            onLongPress = CsempeTapVillan(hatokor, t, outer, villanas),
            onTap = CsempeTapElagazas(t, hatokor, outer, villanas)
        )
    }
}
