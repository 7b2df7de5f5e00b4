/*
 * Draws one customer row of a lazy list. The item at index i goes to owner.sor with its name, a
 * tick and a selected flag, both true only when its ugyfelid equals the selected id, and a click
 * is passed to owner.ugyfelkatt.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** One row of the customer list; a tick marks the selected customer. */
internal class kedvezmenyItemsContent(
    private val items: List<kedvezmeny.viptype>,
    private val owner: kedvezmeny,
    private val kijeloltInlined: Long?,
    private val szemelyzetInlined: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val v = items[i]
        val kijol =
            if (kijeloltInlined == v.ugyfelid) {
                "✓"
            } else {
                ""
            }
        owner.sor(
            v.nev,
            kijol,
            kijeloltInlined == v.ugyfelid,
            true,
        ) { owner.ugyfelkatt(v, szemelyzetInlined) }
    }
}
