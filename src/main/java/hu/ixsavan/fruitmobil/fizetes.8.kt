package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class fizetes : FruitForm() {

    /**
     * Until this is set, the header shows the dash with nothing after it.
     */
    private var asztalnev = ""

    @Composable
    private fun felsosav() {
        // Only the bottom corners are rounded, so the bar sits flush against the top edge.
        Box(
            Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 5.dp, bottomStart = 5.dp))
                .background(Color(0xFFCBCCCC)),
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = painterResource(if (online) R.drawable.fruiton else R.drawable.fruitoff),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 10.dp)
                    .size(width = 34.dp, height = 40.dp)
            )
            // The 70 dp side padding keeps the centred title clear of both ends: the icon reaches
            // 10 + 34 = 44 dp from the left, and the back button takes 5 + 60 + 5 = 70 dp on the
            // right. softWrap is off, so each of the two lines is cut with an ellipsis rather than
            // wrapped.
            Text(
                text = App.szava("Fizetés") + " – $asztalnev\n$tora",
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 70.dp),
                color = Color.Black,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 2
            )
            // The back button only closes the screen while folyamatban is false, so it cannot be
            // left in the middle of a running operation.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(5.dp)
                    .width(60.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFF73736F))
                    .nemvillanokatt { if (!folyamatban) finish() },
                contentAlignment = Alignment.Center
            ) { Image(painter = painterResource(R.drawable.ic_visszanyil), contentDescription = null, modifier = Modifier.size(24.dp)) }
        }
    }


    @Composable
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    private fun szamla(modifier: Modifier) {
        valtozas // számla-változásra újrarajzolja a nézetet
        LazyColumn(
             modifier = modifier
                .clip(RoundedCornerShape(5.dp))
                .background(Color(0xFFFEF8E6))
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            // The order of these calls is the display order: vipsorok rows, then tetelek rows,
            // then a single summary item at the end.
            items(vipsorok.size,  itemContent = szamlaVipsorok())
            items(tetelek.size,   itemContent = szamlaTetelek())
            item                  (content = szamlaOsszesito())
        }
    }

    // Egy összegsor: balra a megnevezés, jobbra igazítva az összeg;
    // felkover=true esetén nagyobb méret és félkövér betű.
    @Composable
    internal fun osszegsor(nev: String, osszeg: String, felkover: Boolean) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 1.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the name all width the amount does not need, so the amount stays
            // right-aligned and a long name wraps instead.
            Text(
                text = nev,
                modifier = Modifier.weight(1f),
                color = Color(0xFF333333),
                fontSize = if (felkover) 16.sp else 14.sp,
                fontWeight = if (felkover) FontWeight.Bold else FontWeight.Normal
            )
            Text(
                text = osszeg,
                color = Color(0xFF333333), fontSize = if (felkover) 16.sp else 14.sp,
                fontWeight = if (felkover) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End
            )
        }
    }


}
