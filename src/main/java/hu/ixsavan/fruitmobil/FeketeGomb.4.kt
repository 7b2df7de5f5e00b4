package hu.ixsavan.fruitmobil

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun checkbox(
    szoveg: String,
    ertek: Boolean,
    enabled: Boolean = true,
    valtozas: (Boolean) -> Unit,
) {
    // The whole row is the tap target, so tapping the label also toggles. When disabled, taps
    // still reach the handler but are ignored, and the row is only dimmed. The row never flips its
    // own state: the caller gets the negated value and must pass it back as ertek.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .nemvillanokatt { if (enabled) valtozas(!ertek) }
            .alpha(if (enabled) 1f else 0.5f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Fixed 45x50 slot, so labels line up whatever the state.
        Box(
            modifier = Modifier.size(45.dp, 50.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Background square of the checkbox
            Box(
                modifier = Modifier
                    .size(29.dp, 27.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(
                                Color(0xFFC0C0C0),
                                Color(0xFFF5F5F5)
                            )
                        )
                    )
            )

            // Only the inner square changes between states, at the same offset and size, so the
            // 100 ms fade swaps just its gradient and corner radius.
            Crossfade(
                targetState = ertek,
                animationSpec = tween(100),
                label = "pipa",
            ) { bepipal ->
                Box(
                    contentAlignment = Alignment.Center
                ) {
                    if (bepipal) {
                        Box(
                            modifier = Modifier
                                .offset(x = 8.dp, y = 9.dp)
                                .size(27.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(
                                    brush = Brush.verticalGradient(
                                        listOf(
                                            Color(0xFF646464),
                                            Color(0xFFE7E7E7)
                                        )
                                    )
                                )
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .offset(x = 8.dp, y = 9.dp)
                                .size(27.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(
                                    brush = Brush.verticalGradient(
                                        listOf(
                                            Color(0xFF262626),
                                            Color(0xFF212121),
                                            Color(0xFF363636)
                                        )
                                    )
                                )
                        )
                    }
                }
            }
        }

        // weight(1f) gives the label the remaining width, so long text wraps, and the row grows
        // past its 50dp minimum instead of pushing the box out.
        Text(
            text = szoveg,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 4.dp),
            color = fruitszin.sotetszurke,
            fontSize = 14.sp
        )
    }
}

@Composable
fun fruitlogo(
    online: Boolean,
    katt: () -> Unit
) {

    val ftoleres = 12.dp
    val fmeret = Modifier
        .size(63.dp, 66.dp)

    // The tap area is the full 63x66 box, larger than the 34x40 image inside it.
    Box(
        modifier = fmeret
            .nemvillanokatt { katt() },
        contentAlignment = Alignment.TopStart
    ) {
        // Only the drawable depends on online, so the layout stays the same in both states.
        Image(
            painter = kepfesto(
                if (online) R.drawable.fruiton
                else R.drawable.fruitoff
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(start = ftoleres, top = felsosav.gombteto)
                .size(34.dp, 40.dp)
        )
    }
}
