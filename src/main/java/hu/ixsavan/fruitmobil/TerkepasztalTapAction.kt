/*
 * Selects the given table on a tap, ignoring where on the table the tap landed.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.ui.geometry.Offset

// Asztal koppintásakor kiválasztja az asztalt.
class TerkepasztalTapAction(
    private val terkep: asztalterkep,
    private val asztal: asztalterkep.asztaltypealap
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        terkep.asztalvalaszt(asztal)
    }
}
