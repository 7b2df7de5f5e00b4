/*
 * Returns a lazy-list item renderer for index i that reads the Pair at owner.vipcslist[i] and
 * draws it through owner.viplistasor. The Pair's second part is the row text, and a click handler
 * later passes its first part to owner.vipcsvalaszt.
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

internal fun ViplistaCsRow(
    owner: beallitasok,
    egypixel: Dp
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val cs = owner.vipcslist[i]
    if (i > 0) Box(Modifier.fillMaxWidth().height(egypixel).background(Color(0xFF333333)))
    owner.viplistasor(cs.second, null, cs.first < 0, cs.first < 0, ViplistaCsvalasztLambda(owner, cs))
}
