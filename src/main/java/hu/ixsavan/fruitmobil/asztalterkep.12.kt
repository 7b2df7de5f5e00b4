package hu.ixsavan.fruitmobil

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class asztalterkep : FruitForm() {

    // Editor panel of the selected table: shape picker, name, seat count, size and service charge.
    @Composable
    private fun asztalszerk1(){
        // The local val lets the null checks below smart-cast inside the click and edit lambdas,
        // which the class property would not allow.
        val aktivasztal = this.aktivasztal
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 5.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){
          Row(modifier = Modifier.fillMaxWidth().height(48.dp).padding(top = 3.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){
              // Shapes 1 to 7 (until excludes 8); the one matching the table's alakzat gets a 3 dp
              // red border.
              for (j in 1 until 8) {
                    val kivalaszt = (aktivasztal != null) && (aktivasztal!!.alakzat == j)
                    Box(modifier = Modifier.weight(1f).fillMaxHeight().padding(1.dp).let { it ->
                        if (kivalaszt) it.border(width = 3.dp, color = Color(0xFFD40030))
                        else it }.nemvillanokatt {
                            if (aktivasztal != null) {
                                aktivasztal.alakzat = j
                                // Every edit path sets kellment to 1, so new editable fields
                                // should do the same.
                                aktivasztal.kellment = 1
                            } }, contentAlignment = Alignment.TopStart) { asztalalak(alakzat = j, szul = 1, 0.3f) }
                }
                  }
            bevitelimezo(label = App.szava("Asztal neve:"), value = asztalnev, onValueChange = {asztalnev = it
                if (aktivasztal != null) {
                        aktivasztal!!.nev = asztalnev
                        aktivasztal!!.kellment = 1
                    } },enabled = aktivasztal != null, modifier = Modifier.fillMaxWidth(), textalign = TextAlign.Start)
            // Non-digits are stripped, so "1a2" becomes "12". An empty field or a number beyond
            // Int range gives null, and the table then keeps its previous seat count while the
            // field shows the typed text.
            bevitelimezo(label = App.szava("Székek száma:"), value = szekszam, onValueChange = {
                var seged = ""
                for (p in it) if (p.isDigit()) seged += p
                szekszam = seged
                val sz = szekszam.toIntOrNull()
                if ((aktivasztal != null) && (sz != null)) {
                    aktivasztal!!.szekszam = sz
                    aktivasztal!!.kellment = 1
                } },enabled = aktivasztal != null, modifier = Modifier.fillMaxWidth(), billentyűzet = KeyboardType.Number,
                textalign = TextAlign.Start)
            // Each button passes a -1 or +1 step on one axis only.
            meretsor(App.szava("Vízszintes méret:"), { meretvaltas(-1, 0) }, { meretvaltas(1, 0) })
            meretsor(App.szava("Függőleges méret:"), { meretvaltas(0, -1) }, { meretvaltas(0, 1) })
                Row(modifier = Modifier.fillMaxWidth().padding(top = 5.dp, bottom = 5.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically){
                    Text(text = App.szava("Szervizdíj:"), modifier = Modifier.weight(1f),
                        color = fruitszin.sotetszurke, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // "Van" is highlighted when nincsszerviz is 0 and "Nincs" when it is 1, so 0
                    // means a service charge applies.
                    FeketeGomb(App.szava("Van"), aktivasztal != null, 80, 40, nincsszerviz == 0,
                        15) { nincsszerviz_SelectionChange(0) }
                    Spacer(Modifier.width(5.dp))
                    FeketeGomb(App.szava("Nincs"), aktivasztal != null, 80, 40, nincsszerviz == 1,
                        15) { nincsszerviz_SelectionChange(1) } }
        }
    }
}
