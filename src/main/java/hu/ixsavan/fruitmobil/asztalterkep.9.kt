package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class asztalterkep : FruitForm() {
    val emeletek = mutableStateListOf<Int>()

    @Composable
    private fun emeletsor() {
        // In edit mode the row is always shown, even with no floors, so the name's tap gestures
        // stay reachable.
        if ((emeletek.size <= 1) && !szerkesztes) return
        // Ha csak egy emeletünk van, csak akkor jelenítjük meg, ha szerkesztünk
        Row(modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .padding(horizontal = 5.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Shows one circle per floor, highlights the current one, and switches floor on tap.
            for (e in emeletek) {
                Box(modifier = Modifier
                    .padding(end = 5.dp)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(Color(if (e == aktemelet) 0xFFFF4081 else 0xFF555555))
                    .border(1.dp, Color.Black, CircleShape)
                    .nemvillanokatt { emeletvalt(e) })
            }
            Text(emeletnev(aktemelet), modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp)
                .pointerInput(Unit) {
                    // The edit check sits inside the handlers because pointerInput(Unit) keeps the
                    // first handlers across recompositions, and szerkesztes is read at tap time.
                    // Double tap passes true and long press passes false.
                    detectTapGestures(
                        onDoubleTap = { if (szerkesztes) emeletszerkesztes(true) },
                        onLongPress = { if (szerkesztes) emeletszerkesztes(false) })
                }, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp,
                textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
    @Composable
    private fun menusor() {
        // While editing, every button except the edit toggle is disabled.
        var en = !szerkesztes
        Row (modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp, bottom = 1.dp)
            .height(50.dp),
            verticalAlignment = Alignment.Top) {

            szurkegomb(R.drawable.ic_plus,Modifier
                .weight(0.5f)
                .padding(end = 1.dp),en) { addclick() }

            szurkegomb(R.drawable.ic_search,Modifier
                .weight(0.5f)
                .padding(end = 1.dp),en) { keresesclick(true) }

           // Besides en, this button also needs a nonzero permission flag. The next two do the
           // same with their own flags.
           szurkegomb(R.drawable.ic_extraborravalo,Modifier
                .weight(0.5f)
                .padding(end = 1.dp),en && (jogos.extraborravalo!=0)) { extraborravalo_Click() }

            szurkegomb(R.drawable.adminvektor,Modifier
                .weight(0.5f)
                .padding(end = 1.dp),en && (jogos.admin!=0)) { adminclick() }

            szurkegomb(R.drawable.fogasvektor,Modifier
                .weight(0.5f)
                .padding(end = 1.dp),en && (jogos.beallitasok!=0)) { beallitasokclick() }

            // Only this button ignores en, so it stays usable while editing and edit mode can be
            // left again. It is gated on its own permission flag alone.
            szurkegomb(R.drawable.szerkesztesfeher,Modifier
                .weight(0.5f),jogos.asztalterkep!=0,szerkesztes) { asztalterkepszerkesztes_Click() }
        }
    }
}
