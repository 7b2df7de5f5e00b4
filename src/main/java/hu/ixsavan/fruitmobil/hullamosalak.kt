/*
 * Builds a Compose outline for a rectangle with 5dp rounded corners whose bottom edge carries a
 * row of semicircular notches. The path runs clockwise from the left edge through the top-left,
 * top-right and bottom-right corners. It then draws a straight stretch of allminusz dp and runs
 * the wave loop from right to left. Finally it draws the bottom-left corner and closes.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// Rounded rectangle whose bottom edge is cut into half-circle waves; the last allminusz dp on the right stay straight
class hullamosalak (private val allminusz: Float) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val outline = Path().apply {
            with(density) {
                moveTo(0f, 5.dp.toPx())
                val radius = 5.dp.toPx()
                arcTo(
                    Rect(left = 0f, top = 0f, right = radius * 2, bottom = radius * 2),
                    startAngleDegrees = 180f,
                    sweepAngleDegrees = 90f,
                    forceMoveTo = false
                )
                lineTo(size.width - 5.dp.toPx(), 0f)
                arcTo(
                    Rect(left = size.width - radius * 2, top = 0f, right = size.width, bottom = radius * 2),
                    startAngleDegrees = 270f,
                    sweepAngleDegrees = 90f,
                    forceMoveTo = false
                )
                lineTo(size.width, size.height - 5.dp.toPx())
                arcTo(
                    Rect(left = size.width - radius * 2, top = size.height - radius * 2, right = size.width, bottom = size.height),
                    startAngleDegrees = 0f,
                    sweepAngleDegrees = 90f,
                    forceMoveTo = false
                )
                // The rightmost allminusz dp stay straight, and the waves start where that stretch
                // ends.
                lineTo(size.width - 5.dp.toPx() - this@hullamosalak.allminusz.dp.toPx(), size.height)
                // Each wave takes 15dp: a 10dp arc plus 5dp of flat edge. The count is the whole
                // number of those that fit in the remaining width, so width 100dp with allminusz
                // 20dp leaves 75dp / 15dp = 5 waves.
                var count = ((size.width - 5.dp.toPx() - this@hullamosalak.allminusz.dp.toPx()) / 15f.dp.toPx()).toInt()
                var i = 0
                var jelenlegiEltolodas = size.width - 5.dp.toPx() - this@hullamosalak.allminusz.dp.toPx()
                while (i < count){
                    // The arc starts at the rect's right edge and sweeps -180 degrees. That traces
                    // the top half of a 5dp-radius circle centred on the bottom edge, so each wave
                    // dips up into the shape and ends 10dp further left.
                    arcTo(
                        Rect(left = jelenlegiEltolodas - 10.dp.toPx(), top = size.height - 5.dp.toPx(), right = jelenlegiEltolodas, bottom = size.height + 5.dp.toPx()),
                        startAngleDegrees = 0f,
                        sweepAngleDegrees = -180f,
                        forceMoveTo = false
                    )
                    jelenlegiEltolodas -= 15f.dp.toPx()
                    lineTo(jelenlegiEltolodas, size.height)
                    i += 1
                }
                lineTo(5.dp.toPx(), size.height)
                arcTo(
                    Rect(left = 0f, top = size.height - radius * 2, right = radius * 2, bottom = size.height),
                    startAngleDegrees = 90f,
                    sweepAngleDegrees = 90f,
                    forceMoveTo = false)
                close()
            }
        }
        return Outline.Generic(outline)
    }
}
