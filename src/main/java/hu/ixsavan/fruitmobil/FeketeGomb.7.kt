package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.fruitmobil.R

@Composable
fun kisgomb(
    szoveg: String,
    szelesseg: Int = 0,
    aktiv: Boolean = false,
    enabled: Boolean = true,
    betumeret: Int = 16,
    katt: () -> Unit
) {
    // The same source feeds the click handler and the pressed state, so the background swaps to
    // the "_lent" image while pressed. With the default indication turned off, that swap is the
    // only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val nyomva = interaction.collectIsPressedAsState().value
    // Háttérkép az aktív és a lenyomott állapot szerint
    val kep = if (aktiv) {
        if (nyomva) R.drawable.kiskek_lent else R.drawable.kiskek
    } else {
        if (nyomva) R.drawable.kisszurke_lent else R.drawable.kisszurke
    }
    // A szelesseg of zero or below fills the parent's width. A positive value is a fixed width in
    // dp. A disabled button is drawn at 40% opacity and ignores clicks.
    Box(
        modifier = Modifier
            .then(
                if (szelesseg > 0)
                    Modifier.width(szelesseg.dp)
                else
                    Modifier.fillMaxWidth()
            )
            .height(41.dp)
            .clip(RoundedCornerShape(5.dp))
            .border(1.dp, Color.Black, RoundedCornerShape(5.dp))
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = { egykatt(katt) }
            )
            .alpha(if (enabled) 1f else 0.4f),
        contentAlignment = Alignment.Center
    ) {
        // The image is stretched to fill any button width. The Text comes after it, so it is drawn
        // on top.
        Image(
            painter = kepfesto(kep),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        Text(
            text = szoveg,
            modifier = Modifier.padding(horizontal = 5.dp),
            color = Color.White,
            fontSize = betumeret.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
