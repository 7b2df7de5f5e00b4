/*
 * Fills a LazyListScope with one ProfilparosSor item per lista entry. It then adds a
 * ProfilparosUjSor row while owner.profilparosujsor is set, or a ProfilparosUresLista item when
 * lista is empty and that flag is clear. Because the class is a Function1 over LazyListScope, it
 * can be passed where lazy list content is expected. ProfilparosUjSor reads owner's parosprofil
 * and parosnyomtato selections and looks up their labels in the parosprofilok and parosnyomtatok
 * pair lists.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ProfilparosListaContent(private val lista: List<beallitasok.profilparostype>, private val owner: beallitasok) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // Items are addressed by index, so ProfilparosSor receives the whole list and a position
        // rather than a single element.
        lazyColumn.items(lista.size) { index ->
            ProfilparosSor(lista, owner, index)
        }
        if (owner.profilparosujsor) {
            lazyColumn.item {
                ProfilparosUjSor(lista, owner)
            }
        }
        // The placeholder shows only when nothing else would: an empty list with the flag set
        // renders the new row alone.
        if (lista.isEmpty() && !owner.profilparosujsor) {
            lazyColumn.item {
                ProfilparosUresLista()
            }
        }
    }
}

@Composable
private fun ProfilparosUjSor(lista: List<beallitasok.profilparostype>, owner: beallitasok) {
    // Separator line above the new row when the list already has entries
    if (lista.isNotEmpty()) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE0E0E0)))
    }
    // heightIn lets the box grow past 52 dp when the texts wrap.
    Box(Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
        // matchParentSize makes the background follow the box's final height, and FillBounds
        // stretches it.
        Image(
            painter = kepfesto(R.drawable.sorhatter_aktiv),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.FillBounds
        )
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows the second value of the first parosprofilok pair whose first equals
            // parosprofil; with no match, App.szava's result is shown instead.
            Text(
                text = owner.parosprofilok.firstOrNull { it.first == owner.parosprofil }?.second
                    ?: App.szava("\u00daj p\u00e1ros\u00edt\u00e1s"),
                modifier = Modifier.weight(1f).padding(end = 6.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // Uses the same lookup on parosnyomtatok, and no match leaves this column blank;
            // weights 1 and 1.3 give it slightly more width.
            Text(
                text = owner.parosnyomtatok.firstOrNull { it.first == owner.parosnyomtato }?.second ?: "",
                modifier = Modifier.weight(1.3f),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            )
        }
    }
}
