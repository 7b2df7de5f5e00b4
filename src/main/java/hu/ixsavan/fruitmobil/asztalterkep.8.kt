package hu.ixsavan.fruitmobil

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.HashMap

class asztalterkep : FruitForm() {
    /**
     * Keyed by table id; only the pair's first value is read here, as the shape's status.
     */
    private val statusok = HashMap<Long, Pair<Int, Long>>()

    // Egy asztal kirajzolása a térképen: pozíció, méret, gesztusok és felirat
    @Composable
    internal fun terkepasztal(asztal: asztaltypealap, arany: Float) {
        val tmp = valtozas // rekomponálás miatt
        // Tables without an entry are drawn with status 0.
        val statusz = statusok[asztal.asztalid]?.first ?: 0

        // Used by the drag handler to turn pixel deltas into dp.
        val suruseg = LocalDensity.current.density

        val m = Modifier
                    .offset(x = (asztal.posx * arany).toFloat().dp, y = (asztal.posy * arany).toFloat().dp)
                    .size(width = (asztal.meretx * arany).dp, height = (asztal.meretz * arany).dp)
        // In edit mode a press or drag selects the table and dragging moves it; otherwise a tap
        // opens it.
        val m2 = if (szerkesztes)
                    // Keyed on table and scale so the handlers restart with the current arany.
                    m.pointerInput(asztal,arany) {
                        detectTapGestures(
                            onPress = { aktivasztal = asztal }
                        )
                    }.pointerInput(asztal,arany) {
                        // A 30 px drag at density 3 and arany 2 moves the table 5 map units.
                        detectDragGestures(
                            onDragStart = { aktivasztal = asztal },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                // képpontból térképegységbe váltás
                                asztal.posx += dragAmount.x / suruseg / arany
                                asztal.posy += dragAmount.y / suruseg / arany
                                valtozas++
                            }
                        )
                    }
                else m.nemvillanokatt { asztalbelep(asztal.asztalid,null) }
        Box(
            contentAlignment = Alignment.Center,
            modifier = m2
        ) {
            // Only the selected table gets the highlight, and only while editing.
            asztalalak(asztal.alakzat,statusz,arany,if (szerkesztes && aktivasztal == asztal) Color(0xB0752867) else null)
            Text(
                text = asztal.nev,
                color = Color.White,
                textAlign = TextAlign.Center,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
            )
        }
    }

}
