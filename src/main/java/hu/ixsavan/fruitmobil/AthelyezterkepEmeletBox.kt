/*
 * Renders one floor's table map: a background stretched over a box sized from the caller's
 * BoxWithConstraintsScope, plus one tappable box per entry of termekfelutes.athelyezasztalok on
 * this emelet. Each box is placed at its map coordinates times zoom, relative to the map's
 * top-left corner. Tapping stores its asztal_id in termekfelutes.athelyezkijelolt, and the drawing
 * reads that field to highlight the matching table.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlin.ranges.coerceIn

// Draws the tables of one floor on the table map of the move dialog.
internal class AthelyezterkepEmeletBox(
    private val termekfelutes: termekfelutes,
    private val emelet: Int
) {

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The map is 721 x 610 units; fit it into the available space keeping that aspect ratio.
        val kep_w = if (scope.maxWidth / scope.maxHeight > 1.1819673f)
            // 1.1819673 is 721/610; when the space is relatively wider than the map, height is the
            // limit, e.g. 800 x 400 dp gives a width of about 472.8 dp.
            scope.maxHeight * 1.1819673f
        else
            scope.maxWidth
        // Dp per map unit, e.g. 472.8 / 721 ≈ 0.656.
        val zoom = kep_w.value / 721.0f
        // 0.84604716 is 610/721, so the height follows from the width.
        val modifier = Modifier.size(kep_w, 0.84604716f * kep_w)
        Box(modifier) {
            Image(
                painterResource(R.drawable.order_asztalhatter),
                null,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            for (at in termekfelutes.athelyezasztalok) {
                if (at.emelet != emelet) {
                    continue
                }
                val kijelolt = termekfelutes.athelyezkijelolt
                // The null check keeps an empty selection from matching any table.
                val jel = kijelolt != null && kijelolt == at.asztal_id
                Box(
                    modifier = Modifier
                        .offset((at.x * zoom).dp, (at.y * zoom).dp)
                        .size((at.w * zoom).dp, (at.h * zoom).dp)
                        .nemvillanokatt { termekfelutes.athelyezkijelolt = at.asztal_id },
                    contentAlignment = Alignment.Center
                ) {
                    // Open tables pass 1 and closed ones 0; a color is passed only for the
                    // selected table.
                    asztalalak(
                        at.alakzat, if (at.nyitva) 1 else 0, zoom, if (jel) Color(4294918273L) else null
                    )
                    // Zoom 0.656 gives about 9.2 sp; zoom 1 gives 14, clamped to 12.
                    val betumeret = (10 * zoom * 1.4f).coerceIn(8.0f, 12.0f)
                    Text(
                        text = at.nev,
                        color = Color.White,
                        fontSize = betumeret.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 2
                    )
                }
            }
        }
    }
}
