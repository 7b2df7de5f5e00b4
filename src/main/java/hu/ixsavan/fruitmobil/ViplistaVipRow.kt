/*
 * Returns a lazy-list item renderer that reads owner.viplist[i] and builds two text lines for
 * owner.viplistasor from the name, the inaktiv flag and kartya_id. A click handler later passes
 * the entry's ugyfelid to owner.vipvalaszt.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import kotlin.Unit

internal fun ViplistaVipRow(
    owner: beallitasok,
    egypixel: Dp
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val v = owner.viplist[i]
    if (i > 0) Box(Modifier.fillMaxWidth().height(egypixel).background(Color(0xFF333333)))
    owner.viplistasor(
        v.nev + (if (v.inaktiv) " (" + App.szava("inaktív") + ")" else ""),
        if (v.kartya_id != "") (App.szava("Kártya:") + " " + v.kartya_id) else App.szava("Nincs kártya"),
        v.inaktiv || v.ugyfelid < 0,
        v.ugyfelid < 0,
        ViplistaValasztLambda(owner, v)
    )
}
