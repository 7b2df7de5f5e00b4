/*
 * Draws one target row from outer.athelyezlista. Tapping the row toggles it as the single selected
 * target in outer.athelyezkijelolt, and a fresh selection also empties athelyezujvirtualis.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Egy áthelyezési célasztal sora. */
@Composable
fun LazyItemScope.AthelyezSorItem(outer: termekfelutes, index: Int) {
    val s = outer.athelyezlista[index];
    // Whether this row is the current selection. It sets the background, the text colour and which
    // way a tap toggles.
    val kija = outer.athelyezkijelolt == s.id;
    // A tap on the selected row sets the selection to null. A tap on any other row selects it
    // instead and clears athelyezujvirtualis.
    Box(
        Modifier.fillMaxWidth().padding(vertical = 2.dp).height(46.dp)
            .clip(RoundedCornerShape(5.dp))
            .kijelolthatter(kija, Color(0xFFF2F2F2))
            .nemvillanokatt { outer.athelyezkijelolt = if (kija) null else s.id; if (!kija) outer.athelyezujvirtualis = "" }
        .padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
        Text(s.nev, color = if (kija) Color.White else Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
