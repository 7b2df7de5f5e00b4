package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class asztalterkep : FruitForm() {
    // One tab button: tipus 1 rounds the top-left corner, 3 the top-right one;
    // an active tab gets the lighter gradient.
    @Composable
    private fun ful(szoveg: String, tipus: Int, aktiv: Boolean, modifier: Modifier, katt: () -> Unit) {
        // Any other tipus value, such as 2, gets square corners.
        val shape = when (tipus) {
            1 -> RoundedCornerShape(topStart = 5.dp)
            3 -> RoundedCornerShape(topEnd = 5.dp)
            else -> RoundedCornerShape(0.dp)
        }
        val backgroundColor = if (aktiv) {
            Brush.verticalGradient(listOf(Color(0xFFF0F0F0), Color(0xFFC8C8C8)))
        } else {
            Brush.verticalGradient(listOf(Color(0xFF8C8C8C), Color(0xFFAAAAAA)))
        }
        // Clip comes before background so the gradient is cut to the rounded corner. Padding comes
        // after the click handler, so taps on the 2 dp margin still count.
        Box(
            modifier = modifier
                .fillMaxHeight()
                .clip(shape)
                .background(backgroundColor)
                .nemvillanokatt { katt() }
                .padding(horizontal = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            // A label wraps to two lines at most. A 14 sp line height on 13 sp text keeps two
            // lines within about 28 sp.
            Text(
                text = szoveg,
                color = Color(0xFF333333),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
                maxLines = 2
            )
        }
    }
}
