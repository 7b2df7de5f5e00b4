/*
 * Returns a lazy-list item renderer for index i that reads the Pair at owner.vipprofillista[i] and
 * draws its text through owner.viplistasor. A click handler later passes the Pair's first part to
 * owner.vipprofilvalaszt.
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

internal fun ViplistaProfilRow(
    owner: beallitasok,
    egypixel: Dp
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val p = owner.vipprofillista[i]
    if (i > 0) Box(Modifier.fillMaxWidth().height(egypixel).background(Color(0xFF333333)))
    owner.viplistasor(p.second, null, false, false, ViplistaProfilvalasztLambda(owner, p))
}
