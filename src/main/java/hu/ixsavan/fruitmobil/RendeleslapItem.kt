/*
 * Item renderer that passes the index, items[index], oldal and the shared ScrollState to
 * outer.rendelessor. The index must lie within items.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlin.jvm.internal.Lambda

class RendeleslapItem(
    private val items: List<termekfelutes.tetel>,
    private val outer: termekfelutes,
    private val oldal: Int,
    private val gorgetes: ScrollState
) : Lambda<Unit>(4) {
    @Composable
    operator fun LazyItemScope.invoke(tetelindex: Int) {
        outer.rendelessor(tetelindex, items[tetelindex], oldal, gorgetes)
    }
}
