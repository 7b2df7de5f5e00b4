/*
 * Renders one lazy-list row for the permission entry at the given index: the level name, then
 * three toggle boxes for no access, ordering and payment. A box shows as set when its field equals
 * 1. A click passes the entry and a column number to Asztaljoggrid_CellClick on the same
 * asztalterkep.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AsztalJogSor(private val asztal:asztalterkep):@Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
    // p2 is the item index, so it must be within asztaljogok's bounds or the lookup throws.
    val j = asztal.asztaljogok[p2]

    // permission level name followed by the three toggles (no access, ordering, payment)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {

        Text(
            text = j.jogszintnev,
            modifier = Modifier.weight(49f),
            color = fruitszin.sotetszurke,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2
        )
        // Column numbers 1, 2 and 3 tell the click handler which of the three fields was toggled.
        with(asztal) { jogkocka(j.nincsjoga == 1, 27f, katt = { asztal.Asztaljoggrid_CellClick(j, 1) }) }
        with(asztal) { jogkocka(j.rendeles == 1, 27f, katt = { asztal.Asztaljoggrid_CellClick(j, 2) }) }
        with(asztal) { jogkocka(j.fizetes == 1, 27f, katt = { asztal.Asztaljoggrid_CellClick(j, 3) }) }


    }

}

}
