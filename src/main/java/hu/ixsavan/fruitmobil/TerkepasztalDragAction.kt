/*
 * Moves a table by a drag delta converted from pixels to map units, clamped inside the map, and
 * flags it for saving.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.math.max

// Asztal húzása: a pozíció a térkép méretein belül marad, és mentésre jelölődik.
class TerkepasztalDragAction(
    private val asztal: asztalterkep.asztaltypealap,
    private val arany: Float,
    private val suruseg: Float,
    private val terkep: asztalterkep
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(ujj: PointerInputChange, offset: Offset) {
        ujj.consume()
        // For example, arany 2 and suruseg 3 turn a 60 px drag into 10 units.
        val kvantumx = offset.x / (arany * suruseg)
        val kvantumz = offset.y / (arany * suruseg)
        // The max call keeps the range non-empty when the table is larger than the map.
        asztal.posx = (asztal.posx + kvantumx).coerceIn(0.0, max(0.0, terkep.terkepszel - asztal.meretx))
        asztal.posy = (asztal.posy + kvantumz).coerceIn(0.0, max(0.0, terkep.terkepmag - asztal.meretz))
        asztal.kellment = 1
    }
}
