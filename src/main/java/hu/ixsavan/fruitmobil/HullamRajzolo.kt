/*
 * Draws a dark grey zigzag band across the canvas: the path starts bottom-left, alternates between
 * top and bottom edges every 5 dp, then closes along the bottom edge.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal object HullamRajzolo : Function1<DrawScope, Unit> {
    override fun invoke(canvas: DrawScope) {
        val path = Path()
        val amplitude = canvas.run { 5.dp.toPx() } // Zegzug vízszintes lépésköze

        path.moveTo(0f, canvas.size.height)

        // Előállítjuk a zigzag hullámot
        var y = 0f
        var x = 0f
        // Example: width 100 px with a 10 px step visits x = 0, 10, …, 100, eleven points,
        // starting at the top.
        while (x <= canvas.size.width) {
            path.lineTo(x, if (y == 0f) 0f else canvas.size.height)
            y = if (y == 0f) canvas.size.height else 0f
            x += amplitude
        }
        path.lineTo(canvas.size.width, canvas.size.height)
        path.close()

        // Rajzoljuk meg a hullámot
        canvas.drawPath(path, color = Color(0xFF333333))
    }
}
