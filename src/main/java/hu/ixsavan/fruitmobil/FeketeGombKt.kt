package hu.ixsavan.fruitmobil

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A gradient of one repeated colour draws flat grey; it stays under the fading red and green
 * layers.
 */
private val szurkefel = Brush.verticalGradient(listOf(szurke,szurke,szurke))
private val nemfel = Brush.verticalGradient(listOf(krimpiros,piros))
private val igenfel = Brush.verticalGradient(listOf(sotetzold,zold))

/**
 * Kétállású kapcsoló címkével: a "Nem" és az "Igen" mező közül az értéknek megfelelő
 * színeződik be animálva. Kattintásra, ha engedélyezett, az érték ellentétére vált.
 */
@Composable
fun checkbox2(szoveg: String, ertek: Boolean, enabled: Boolean = true, magassag: Int = 50, valtozas: (Boolean) -> Unit) {
    // Each half is 1.1 × magassag wide, so the default 50 gives two 55×50 dp fields, 110 dp in
    // all.
    val meret=magassag.toFloat()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = meret.dp)
            .nemvillanokatt { if (enabled) valtozas(!ertek) }
            .alpha(if (enabled) 1f else 0.5f),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(szoveg, modifier = Modifier
            .weight(1f)
            .padding(top = 2.dp, end = 10.dp, bottom = 2.dp),
            color = Color(0xFF333333), fontSize = 16.sp,
            fontWeight = FontWeight.Bold)
        // Goes from 0 to 1 over 200 ms. The two layers use opposite alphas, so at rest only one
        // field is coloured.
        val igennem by animateFloatAsState(if (ertek) 1f else 0f, animationSpec = tween(200), label = "igennem")
        Row(
            modifier = Modifier.size((meret*1.1f*2).dp, meret.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(modifier = Modifier.size((meret*1.1f).dp, meret.dp).background(szurkefel), contentAlignment = Alignment.Center) {
                Box(modifier = Modifier.fillMaxSize().alpha(1f-igennem).background(nemfel))
                // The label is placed after the overlay so it is drawn on top of it.
                Text(App.szava("Nem"),
                    color= Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Box(modifier = Modifier.size((meret*1.1f).dp, meret.dp).background(szurkefel), contentAlignment = Alignment.Center) {
                Box(modifier = Modifier.fillMaxSize().alpha(igennem).background(igenfel))
                Text(App.szava("Igen"),
                    color= Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
