package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun billentyugomb2(
    szoveg: String,
    szelesseg: Int = 50,
    tipus: Int = 0,
    aktiv: Boolean = false,
    katt: () -> Unit
) {
    // One interaction source drives both the pressed background and the white stroke colour;
    // indication is null, so pressed feedback comes only from that swap.
    val pss = remember { MutableInteractionSource() }
    val lenyomva by pss.collectIsPressedAsState()
    // White whenever pressed or active, black otherwise.
    val szin = if(!lenyomva && !aktiv) Color.Black else Color.White
    // Rebuilt only when katt changes, so clickable receives the same wrapper lambda across
    // recompositions.
    val vedett = remember(katt) {{vedett(katt)}}

    val keret = Modifier
        .size(szelesseg.dp, 51.dp)
        .clip(RoundedCornerShape(5.dp))
        .clickable(interactionSource = pss, indication = null, onClick = vedett)

    Box(modifier = keret, contentAlignment = Alignment.Center) {
        if(aktiv) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        if (lenyomva)
                            Brush.linearGradient(listOf(Color(0xFF7CA9FF), Color(0xFF7CA9FF)))
                        else
                            Brush.verticalGradient(listOf(Color(0xFF7CA9FF), Color(0xFF052B6C)))
                    )
            )
        }
        else Image(kepfesto(if(lenyomva) R.drawable.gombhatter_billentyu_lent else R.drawable.gombhatter_billentyu), null,Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds)
        // tipus 1-3: striped pattern, 4: plus sign, 5: minus sign
        if(tipus in 1..5) {
            // Keyed on szin and tipus, because the lambda captures both.
            val szamozDraw = remember(szin,tipus) {{ i: DrawScope ->
                when(tipus) {
                    1, 2, 3 -> for (x in 0 until 6) {
                        // Six rows, y = x*6+10 dp, so 10, 16, … 40 dp. Even rows span 10–40 dp;
                        // odd rows are shorter and shift right with tipus: 10–30, 15–35, 20–40.
                        if (x % 2 == 0) i.drawLine(szin, Offset(i.toPx(10.dp), i.toPx((x * 6 + 10).dp)), Offset(i.toPx(40.dp), i.toPx((x * 6 + 10).dp)), i.toPx(3.dp))
                        else i.drawLine(szin, Offset(i.toPx(if (tipus == 1) 10.dp else if (tipus == 2) 15.dp else 20.dp), i.toPx((x * 6 + 10).dp)),
                            Offset(i.toPx(if (tipus == 1) 30.dp else if (tipus == 2) 35.dp else 40.dp), i.toPx((x * 6 + 10).dp)), i.toPx(3.dp))
                    }
                    // Both strokes are 26 dp long and cross at (25, 25) dp.
                    4 -> {
                        i.drawLine(szin, Offset(i.toPx(12.dp), i.toPx(25.dp)), Offset(i.toPx(38.dp), i.toPx(25.dp)), i.toPx(4.dp))
                        i.drawLine(szin, Offset(i.toPx(25.dp), i.toPx(12.dp)), Offset(i.toPx(25.dp), i.toPx(38.dp)), i.toPx(4.dp))
                    }
                    5 -> i.drawLine(szin, Offset(i.toPx(12.dp), i.toPx(25.dp)), Offset(i.toPx(38.dp), i.toPx(25.dp)), i.toPx(4.dp))
                }
            }}
            // Fixed 50x51 dp regardless of szelesseg, since the drawing coordinates assume that
            // box; the parent centres it.
            Canvas(modifier = Modifier.size(50.dp, 51.dp), onDraw = szamozDraw)
        }
        if(szoveg != "") Text(szoveg, color = szin, fontSize = 16.sp, fontWeight = FontWeight.Bold,  textAlign = TextAlign.Center)
    }
}
