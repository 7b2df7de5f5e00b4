/*
 * Selects the given table when invoked from a press gesture; the press scope and offset are not
 * used.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

// Asztal lenyomásakor kiválasztja az asztalt.
class TerkepasztalPressCoroutine(
    private val terkep: asztalterkep,
    private val asztal: asztalterkep.asztaltypealap
) {
    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        terkep.asztalvalaszt(asztal)
    }
}
