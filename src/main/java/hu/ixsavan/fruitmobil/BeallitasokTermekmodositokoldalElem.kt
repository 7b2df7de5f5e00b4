/*
 * Draws one row of the modifier picker, checked when its id is in kijelolt, and on tap edits the
 * selection chosen by beallitasok.modful.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.BeallitasokTermekmodositokoldalElem(
    beallitasok: beallitasok,
    lista: List<Pair<Long, String>>,
    kijelolt: List<Long>,
    sz: Boolean,
    index: Int
) {
    val i = lista[index]
    beallitasok.valasztosor(
        nev = i.second,
        i.first in kijelolt,
        sz,
        click = {
            when (beallitasok.modful) {
                // Tabs 0 and 1 toggle the id in tszmodok or tszmodcsopok, while any other tab
                // keeps a single choice in tszelvmod, which tapping the chosen id again clears to
                // null.
                0 -> {
                    if (i.first in beallitasok.tszmodok) beallitasok.tszmodok.remove(i.first) else beallitasok.tszmodok.add(
                        i.first
                    )
                }
                1 -> {
                    if (i.first in beallitasok.tszmodcsopok) beallitasok.tszmodcsopok.remove(i.first) else beallitasok.tszmodcsopok.add(
                        i.first
                    )

                }
                else -> beallitasok.tszelvmod = if (beallitasok.tszelvmod != i.first) i.first else null
            }
        }
    )

}
