/*
 * Renders the profile–printer pairing list one index at a time, plus the placeholder for an empty
 * list. Selection is not stored in the row: each call compares owner.parostarsitas with the row's
 * tarsitasid and picks colours and background from that. The tap goes to ProfiltarsitasParosClick,
 * so the selected state lives in owner. ProfilparosUresLista reuses the shared label object.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Egy profil-nyomtató párosítás sora: profil, nyomtató és példányszám. A szerkesztésre
 * kiválasztott sor aktív háttérrel látszik; a kattintás kiválasztja.
 */
@Composable
internal fun ProfilparosSor(lista: List<beallitasok.profilparostype>, owner: beallitasok, index: Int) {
    // The index must lie within lista, because an out-of-range index throws here.
    val p = lista[index]
    // Any row whose tarsitasid equals owner.parostarsitas is drawn as selected, so duplicate ids
    // would highlight several rows.
    val kijelolt = owner.parostarsitas == p.tarsitasid
    // The divider belongs to each row except the first, so one row draws no line and an empty list
    // draws nothing.
    if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE0E0E0)))
    // The background image takes the Box's size from the Row, and FillBounds stretches it over
    // rows taller than 52 dp.
    Box(Modifier.fillMaxWidth().heightIn(min = 52.dp).nemvillanokatt(ProfiltarsitasParosClick(owner, p))) {
        Image(
            painter = kepfesto(if (kijelolt) R.drawable.sorhatter_aktiv else R.drawable.sorhatter),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.FillBounds
        )
        // The weights 1 and 1.3 split the width, so the profile column gets about 43% and the
        // printer name about 57%.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f).padding(end = 6.dp)) {
                // An empty profile name shows "-" so the row never looks blank.
                Text(
                    text = p.profilnev.ifEmpty { "-" },
                    color = if (kijelolt) Color.White else Color.Black,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The copy count is appended as it is, after the translated label.
                Text(
                    text = App.szava("Példányszám") + ": " + p.peldany,
                    color = if (kijelolt) Color.White else Color(0xFF5F5F5F),
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
            // The printer name may wrap to two lines, while the profile name keeps to one.
            Text(
                text = p.nyomtatonev,
                modifier = Modifier.weight(1.3f),
                color = if (kijelolt) Color.White else Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Üres párosítás lista helyőrzője ("Ennek a terminálnak nincs párosítása.").
 */
@Composable
internal fun LazyItemScope.ProfilparosUresLista() {
    // The item scope is passed as the receiver of the shared label lambda.
    ProfilparosUresFelirat.felirat(this)
}
