/*
 * Draws one row of the settings product list: the product name in bold, greyed and tagged when
 * inactive, with its price at the right, and hands a tap to the beallitasok object.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.fruitmobil.tableload.Math

@Composable
fun LazyItemScope.BeallitasokTermeklistaItem(beallitasok: beallitasok, index: Int) {
    // An index outside termeklist throws here.
    val termek = beallitasok.termeklist[index]

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(if (index % 2 == 0) Color.White else Color(0xfff2f2f2))
            .nemvillanokatt { beallitasok.BeallitasokTermeklistaKattintas(termek) }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the name all the width the price leaves, and long names end in an
        // ellipsis on one line.
        Text(
            text = termek.nev + if (termek.inaktiv) " (${App.szava("inaktív")})" else "",
            color = if (termek.inaktiv) Color(0xff999999) else Color.Black,
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A null price shows as empty text.
        Text(
            text = termek.ar?.let { Math.ToString(it) } ?: "",
            color = Color(0xff5f5f5f),
            fontSize = 14.sp,
        )
    }
}
