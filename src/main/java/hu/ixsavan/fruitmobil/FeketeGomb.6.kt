package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// tipus 2: white background, 3: grey background with a black frame, anything else: grey background
fun Modifier.FruitHatter(tipus: Int): Modifier {
    val frm = RoundedCornerShape(5.dp)
    // Clipping comes before the background so the fill stays inside the rounded corners; the
    // border reuses the same shape.
    val ret = when (tipus) {
        2 -> clip(frm).background(Color.White)
        3 ->
            clip(frm)
                .background(Color(190, 190, 190))
                .border(2.dp, Color.Black, shape = frm)
        else -> clip(frm).background(Color(190, 190, 190))
    }
    return ret
}

fun Modifier.hullamos(allminusz: Float = 3f): Modifier {
    // Clipping first keeps the gradient, darker at the top and lighter at the bottom, inside the
    // hullamosalak shape.
    return clip(hullamosalak(allminusz)).background(
        Brush.verticalGradient(
            listOf(Color(185, 185, 185), Color(210, 210, 210))
        )
    )
}

@Composable
fun FruitGrid5sor(
    szoveg: String,
    kijelolt: Boolean,
    betumeret: Int = 15,
    behuzas: Int = 10,
    felkover: Boolean = true,
    katt: () -> Unit,
    ) {
    Box(modifier = Modifier
        .fillMaxWidth()
        .height(45.dp)
        .nemvillanokatt { katt() },
        contentAlignment = Alignment.CenterStart) {
        // FillBounds stretches the image to the whole row, ignoring its aspect ratio.
        Image(painter = kepfesto(if (kijelolt) R.drawable.sorhatter_aktiv else R.drawable.sorhatter),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        // A single line keeps long text from growing past the fixed 45 dp row height.
        Text(szoveg,
            modifier = Modifier.padding(start = behuzas.dp),
            color = if (kijelolt) Color.White else Color.Black,
            fontSize = betumeret.sp, fontWeight = if (felkover) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1
            )
    }
}

/**
 * composed is needed because kepfesto is composable and cannot be called from a plain Modifier
 * extension.
 */
fun Modifier.kijelolthatter(kijelolt: Boolean, alap: Color):Modifier = composed{
    if (kijelolt) {
        this.paint(kepfesto(R.drawable.sorhatter_aktiv), contentScale = ContentScale.FillBounds)
    }
    else {
        background(alap)
    }
}

// Uses the cached bitmap when there is one, otherwise loads the drawable resource
@Composable
fun kepfesto(kp: Int) : Painter {
    val bitmap = kepcache.bitmap(kp)
    // remember is keyed on the bitmap, so a new BitmapPainter is built only when the cache returns
    // a different bitmap; null falls back to the resource.
    return if(bitmap == null) painterResource(id = kp) else remember(bitmap) { BitmapPainter(bitmap) }
}
