/*
 * Draws one entry of a lazy profile list, taken from the owner's profillista. Each entry after the
 * first gets a thin dark separator line. Below that is a 56dp white row that responds to clicks
 * through nemvillanokatt. The row holds the item's nev in bold and its alcim in grey, each cut to
 * one line, and a tinted arrow image at the end. Clicks go to a ProfilokoldalItemClick built from
 * the owner and this item.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * owner supplies the list data and the click target, and egypixel sets the separator thickness, so
 * the caller decides how thin the line is.
 */
class ProfilokoldalItem(private val owner : beallitasok, private val egypixel : Dp) {
    @Composable operator fun LazyItemScope.invoke(index : Int) {

        // separator line above every row except the first
        if (index > 0) {
            Box(Modifier
                .fillMaxWidth()
                .height(egypixel)
                .background(Color(0xFF333333)))
        }

        // index must lie within owner.profillista, because a list index outside it throws before
        // anything is drawn.
        val item = owner.profillista[index]
        // The click modifier comes before padding, so the whole 56dp row, padding included,
        // responds to taps.
        Row(
            (Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(Color.White).nemvillanokatt(ProfilokoldalItemClick(owner, item))).padding(start = 12.dp, end = 10.dp),
            Arrangement.Start,
            Alignment.CenterVertically) {
            // weight(1F) gives the text column all the width left after the arrow, so long names
            // get an ellipsis instead of pushing the arrow off screen.
            Column(Modifier.weight(1F).padding(end = 8.dp),
                Arrangement.Top, Alignment.Start) {
                Text(item.nev, color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(item.alcim, color = Color(0xFF5F5F5F), fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // contentDescription is null, so the arrow carries no description for accessibility
            // services.
            Image(
                painter = painterResource(id = R.drawable.katharomszog), contentDescription = null,
                colorFilter = ColorFilter.tint(Color(0xFF73736F)),
                modifier = Modifier.size(width = 8.dp, height = 16.dp))
        }
    }

}
