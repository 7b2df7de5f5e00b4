package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class asztalterkep : FruitForm() {

    private val asztaljogok: SnapshotStateList<asztaljogosultsagtype> = mutableStateListOf()

    // 3. szerkesztői lap tartalma: asztaljogosultságok és a tulajdonságkérés kapcsolója
    @Composable
    private fun asztalszerk3() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Weights are relative within the row: 49 + 3 × 27 = 130, so the label column gets
                // about 38% of the width and each other column about 21%.
                jogfejlec(App.szava("Jogosultsági szintek"), 49f, TextAlign.Start)
                jogfejlec(App.szava("Nincs joga"), 27f, TextAlign.Center)
                jogfejlec(App.szava("Rendelés"), 27f, TextAlign.Center)
                jogfejlec(App.szava("Fizetés"), 27f, TextAlign.Center)
            }
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                items(asztaljogok.size) {
                    asztalszerk3Item(it)
                }
            }
            // Enabled only while aktivasztal is set; the handler checks for null again because the
            // table can be cleared after this was composed.
            checkbox2(App.szava("Ne kérjen tulajdonságokat"), atulkeres, aktivasztal != null, 40) { z ->
                aktivasztal.let {
                    if (it != null) {
                        atulkeres = z
                        // The table stores the flag as 1 or 0, and kellment = 1 flags the changed
                        // record; the form field is updated too so the checkbox redraws.
                        it.atulkeres = if (z) 1 else 0
                        it.kellment = 1
                    }
                }
            }
        }
    }

    @Composable
    private fun RowScope.jogfejlec(szoveg: String, suly: Float, igazitas: TextAlign) {
        Text(
            modifier = Modifier.weight(suly),
            text = szoveg,
            color = fruitszin.sotetszurke,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = igazitas
        )
    }

    @Composable
    fun RowScope.jogkocka(be: Boolean, suly: Float, katt: () -> Unit) {
        Box(
            modifier = Modifier
                .weight(suly)
                .fillMaxHeight()
                .padding(horizontal = 6.dp, vertical = 5.dp)
                .background(if (be) Color(170, 20, 20, 255) else Color.Transparent)
                .border(1.dp, Color(150, 150, 150))
                .nemvillanokatt { katt() }
        )
    }

}
