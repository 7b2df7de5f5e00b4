/*
 * Draws one table shape over the whole canvas. `alakzat` picks the outline path and `status` picks
 * how it is filled: blue or green two-tone gradients, or a dashed outline for 0. An optional
 * `keret` colour adds a thick border on top. The margin grows with `arany` and with screen
 * density.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity

@Composable
fun asztalalak(alakzat: Int, status: Int, arany: Float, keret: Color? = null) {
    val density = LocalDensity.current

    Canvas(modifier = Modifier.fillMaxSize()) {
        // One pixel is taken off each size so the shapes' right and bottom coordinates stay inside
        // the canvas bounds.
        val szelesseg = size.width - 1f
        val magassag = size.height - 1f
        // The margin is in pixels, so with arany 1 and density 2 it comes to 20 px on every side.
        val margin = (10 * arany) * density.density

        val ecset = when (status) {
            // The stops at 0.49 and 0.5 make a sharp colour break at half height instead of a
            // smooth blend.
            1 -> Brush.verticalGradient(
                0.0f to Color(0xFF78A3FD),
                0.49f to Color(0xFF2F45BC),
                0.5f to Color(0xFF13398B),
                1.0f to Color(0xFF0C2E6D),
                startY = 0f,
                endY = magassag
            )
            2 -> Brush.verticalGradient(
                0.0f to Color(0xFF78FDA3),
                0.49f to Color(0xFF2FBC45),
                0.5f to Color(0xFF138B39),
                1.0f to Color(0xFF0C6D2E),
                startY = 0f,
                endY = magassag
            )
            else -> SolidColor(Color.White)
        }

        // Status 0 draws only a 2 dp dashed outline, 1 dp on and 1 dp off, using the white brush
        // from the else branch; any other status fills the shape.
        val rajzstilus = if (status == 0) {
            Stroke(
                width = 2 * density.density,
                pathEffect = PathEffect.dashPathEffect(
                    intervals = floatArrayOf(density.density, density.density)
                )
            )
        } else {
            Fill
        }

        val alakzatPath = Path()
        // 2 is a diamond, 3 an ellipse, 4 to 7 are half discs, and any other value is a rectangle.
        when (alakzat) {
            2 -> {
                alakzatPath.moveTo(margin, magassag * 0.5f)
                alakzatPath.lineTo(szelesseg * 0.5f, margin)
                alakzatPath.lineTo(szelesseg - margin, magassag * 0.5f)
                alakzatPath.lineTo(szelesseg * 0.5f, magassag - margin)
                alakzatPath.close()
            }
            3 -> {
                alakzatPath.addOval(Rect(margin, margin, szelesseg - margin, magassag - margin))
            }
            4 -> { // Félkör, egyenes oldala alul
                alakzatPath.moveTo(szelesseg - margin, magassag - margin)
                alakzatPath.lineTo(margin, magassag - margin)
                // The arc rectangle reaches below the canvas. With magassag 100 and margin 10 it
                // spans 10..170, so its centre is at y 90, which is the straight bottom edge.
                alakzatPath.arcTo(Rect(margin, margin, szelesseg - margin, 2 * magassag - 3 * margin), 180f, 180f, false)
                alakzatPath.close()
            }
            5 -> { // Félkör, egyenes oldala felül
                alakzatPath.moveTo(szelesseg - margin, margin)
                alakzatPath.lineTo(margin, margin)
                // The rectangle's centre is at y = margin, which is the straight top edge;
                // sweeping from 0° through 180° traces the lower half.
                alakzatPath.arcTo(Rect(margin, 3 * margin - magassag, szelesseg - margin, magassag - margin), 0f, 180f, false)
                alakzatPath.close()
            }
            6 -> { // Félkör, egyenes oldala balra
                alakzatPath.moveTo(margin, magassag - margin)
                alakzatPath.lineTo(margin, margin)
                // The rectangle starts left of the canvas so that its centre x equals margin; the
                // sweep from 270° runs through 0° to 90°, along the right side.
                alakzatPath.arcTo(Rect(3 * margin - szelesseg, margin, szelesseg - margin, magassag - margin), 270f, 180f, false)
                alakzatPath.close()
            }
            7 -> { // Félkör, egyenes oldala jobbra
                alakzatPath.moveTo(szelesseg - margin, magassag - margin)
                alakzatPath.lineTo(szelesseg - margin, margin)
                // The centre x is szelesseg - margin; the sweep from 90° through 180° to 270°
                // traces the left half.
                alakzatPath.arcTo(Rect(margin, margin, 2 * szelesseg - 3 * margin, magassag - margin), 90f, 180f, false)
                alakzatPath.close()
            }
            else -> {
                alakzatPath.addRect(Rect(Offset(margin, margin), Size(szelesseg - 2 * margin, magassag - 2 * margin)))
            }
        }

        // The border is drawn after the fill, so its 4 dp stroke lies over the shape's edge.
        drawPath(path = alakzatPath, brush = ecset, style = rajzstilus)
        keret?.let {
            drawPath(path = alakzatPath, color = it, style = Stroke(width = 4 * density.density))
        }
    }
}
