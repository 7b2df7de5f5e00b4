package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

@Composable
fun lenyilo(
    lista: List<Pair<Long, String>>,
    aktid: Long?,
    modifier: Modifier,
    enabled: Boolean = true, valaszt: (Long) -> Unit
) {
    // Kept with remember, so the open state survives recomposition but resets when the field
    // leaves composition.
    var nyitva by remember { mutableStateOf(false) }

    // The 40dp field sits centred in a 56dp box, leaving 8dp above and below.
    Box(
        modifier = modifier.height(56.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        val source = remember { MutableInteractionSource() }

        Row(
            modifier = Modifier.fillMaxWidth().height(40.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color.White)
                .border(1.dp, Color.Black, RoundedCornerShape(5.dp))
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = enabled,
                    onClick = { nyitva = true },
                )
                .padding(start = 5.dp, bottom = 0.dp, top = 0.dp, end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows the first pair whose id equals aktid; a null aktid or an id missing from lista
            // leaves the field blank.
            Text(
                text = lista.find { it.first == aktid }?.second ?: "",
                modifier = Modifier.weight(1f),
                color = if(enabled) fruitszin.sotetszurke else Color(0xFFB2B2C0),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )

            // downward-pointing triangle
            Canvas(modifier = Modifier.size(20.dp, 10.dp)) {
                // Top edge spans the full 20dp width; the apex sits at bottom centre, 10dp down.
                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width, 0f)
                    lineTo(size.width / 2, size.height)
                    close()
                }

                drawPath(path, if(enabled) Color.Black else Color(0xFFB2B2C0))
            }
        }
    }

    // The window exists only while nyitva is true; a pick closes it before valaszt is called with
    // the new id, wrapped in vedett.
    if(nyitva) {
        dropdownwindow(
            lista = lista,
            kivalasztott = aktid,
            bezar = { nyitva = false },
            valaszt = {
                uj ->
                nyitva = false

                vedett { valaszt(uj) }
            }
        )
    }
}
