package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.fruitmobil.tableload.Math

/**
 * One line of the payment list under the totals: the payment method and the amount in its own
 * currency. A tap selects the line (or clears the selection), so the keypad edits it; the bin
 * removes it. Both are refused by the form itself during a staff payment.
 */
@Composable
internal fun FizetesOsszegekItem(form: fizetes, idx: Int) {
    form.valtozas // redraws the line when its amount changes
    val f = form.fizeteslist.getOrNull(idx) ?: return
    val kijelolt = form.kijeloltsor == idx
    val szin = if (kijelolt) Color.White else Color(0xFF333333)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .kijelolthatter(kijelolt, Color.White)
            .nemvillanokatt { form.fizetesgrid_valaszt(idx) }
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = f.hosszunev ?: "",
            modifier = Modifier.weight(1f),
            color = szin,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = Math.ToString(f.osszeg) + " " + (f.rovidnev ?: ""),
            color = szin,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            maxLines = 1
        )
        if (!form.folyamatban) {
            Box(
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(24.dp)
                    .nemvillanokatt { form.fizetessortorles(idx) },
                contentAlignment = Alignment.Center
            ) {
                Image(painter = kepfesto(R.drawable.ic_delete), contentDescription = null, modifier = Modifier.size(18.dp))
            }
        }
    }
}
