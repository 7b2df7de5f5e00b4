/*
 * Scales dp offsets by density to build the shape in pixels, then fills the shape with a gradient
 * spanning its 40 dp height.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

// Header background: a band with a rounded step near the right edge, filled with a vertical gradient
internal object RendeleslapVonal : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val f = canvas.size.width - 1
        val p = Path().apply {
            moveTo(0f, 0f)
            lineTo(f - 50 * canvas.density, 0f)
            // This arc is a 5 dp-radius circle centred at f minus 50 dp, starting where the top
            // line ended. It sweeps 60 degrees clockwise. At density 2 and f = 399 it runs from
            // (299, 0) to about (307.7, 5).
            arcTo(Rect(f - 55 * canvas.density, 0f, f - 45 * canvas.density, 10 * canvas.density), 270f, 60f, false)
            // The edge then slopes down from the arc's end to the right side at the band's bottom.
            lineTo(f.toFloat(), 40 * canvas.density)
            lineTo(0f, 40 * canvas.density)
            close()
        }
        canvas.drawPath(
            path = p,
            brush = Brush.verticalGradient(
                colors = listOf(Color(0xFF739FFF), Color(0xFF0E40AD)),
                startY = 0f,
                endY = 40 * canvas.density
            )
        )
    }
}
