package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A többválasztós lenyíló ablakának tartalma: a választható elemek listája,
 * alatta az Ok és a Mégsem gomb.
 */
private fun lenyilotobbBoxContent(
    lista: List<Pair<Long, String>>,
    valasztott: SnapshotStateList<Long>,
    utolso: MutableState<Long>,
    nyitva: MutableState<Boolean>,
    valaszt: (List<Long>, Long) -> Unit
): @Composable BoxWithConstraintsScope.() -> Unit = {
    val magassag = minOf(lista.size.dp * 45 + 76.dp, maxHeight - 40.dp)
    val keret = nemvillanokatt(
        Modifier.width(300.dp).height(magassag).clip(RoundedCornerShape(5.dp))
            .background(Color(190, 190, 190))
            .border(2.dp, Color.Black, RoundedCornerShape(5.dp))
    )

    Column(modifier = keret, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // weight(1f) lets the list take only the space left above the button row, so the buttons
        // stay visible when the height is capped.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(start = 2.dp, top = 2.dp, end = 2.dp)) {
            items(lista.size) { i ->
                val (valor, szoveg) = lista[i]
                val kivalasztott = valasztott.contains(valor)
                // The cached lambda reads valasztott when clicked, so it never acts on a stale
                // selection.
                val onClick = remember(valasztott, valor, utolso) {
                    {
                        if (valasztott.contains(valor)) valasztott.remove(valor) else valasztott.add(valor)
                        // Records the last clicked id whether the click selected or deselected it.
                        utolso.value = valor
                    }
                }
                FruitGrid5sor(szoveg, kivalasztott, onClick = onClick)
            }
        }

        Box(Modifier.fillMaxWidth().padding(horizontal = 2.dp).height(1.dp).background(Color.Black))
        Box(Modifier.fillMaxWidth().padding(horizontal = 2.dp).height(1.dp).background(Color.White))
        Row(modifier = Modifier.fillMaxWidth().height(68.dp)
            .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
            // Ok stays disabled while nothing is selected.
            kisgomb(App.szava("Ok"), 130, enabled = valasztott.isNotEmpty()) {
                nyitva.value = false
                // The callback gets the selected ids in the order of lista, not the order they
                // were clicked, and ids not in lista are dropped. The second argument is the last
                // toggled id, which may be one just deselected.
                vedett { valaszt(lista.map { it.first }.filter { valasztott.contains(it) }, utolso.value) }
            }
            val megsemGomb = remember(nyitva) { { nyitva.value = false } }
            kisgomb(App.szava("Mégsem"), 130, onClick = megsemGomb)
        }
    }
}
