/*
 * Draws one row of owner.kiszereleslista inside a lazy list. Every row after the first gets a
 * separator line above it. The row is white and clickable, and shows the name, an optional
 * multiplier and a tinted trailing image. A row whose kiszerelesid equals its alapkiszerelesid is
 * bold, starts at 12.dp and shows no multiplier. All other rows start at 30.dp and show the
 * multiplier. A click passes the row's item to owner.kiszerelesKattintas.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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

internal class KiszereleslistaSor (
	private val owner: beallitasok,
	private val egypixel: Dp
) {
	@Composable fun LazyItemScope.invoke (i: Int) {
		// i must be a valid index into owner.kiszereleslista, or the lookup throws.
		val k = owner.kiszereleslista[i]
		val alap = (k.kiszerelesid == k.alapkiszerelesid)
		// The separator is skipped for index 0, so n rows get n-1 separators, each egypixel high.
		if (i>0) Box(Modifier.fillMaxWidth().height(egypixel).background(Color(0xFF333333)))
		Row(Modifier.fillMaxWidth().height(56.dp).background(Color.White).nemvillanokatt { owner.kiszerelesKattintas(k) }.padding(start = if (alap) 12.dp else 30.dp, end = 10.dp),
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.CenterVertically,
		) {
			// weight(1f) gives the name whatever width is left, cut to one line with an ellipsis,
			// so the multiplier and image keep their space.
			Text(text = k.kiszerelesnev, Modifier.weight(1f), color = Color.Black, fontSize = 15.sp, fontWeight = if (alap) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
			// The multiplier is formatted by Math.ToString and padded off from the image.
			if (!alap) Text(text = "\u00d7 ${hu.ixsavan.fruitmobil.tableload.Math.ToString(k.kiszerelesvaltoszam)}", Modifier.padding(end = 10.dp), color = Color(0xFF5F5F5F), fontSize = 13.sp)
			Image(painter = painterResource(R.drawable.katharomszog), contentDescription = null, Modifier.size(8.dp, 16.dp), colorFilter = ColorFilter.tint(Color(0xFF73736F)))
		}
	}
}
