/*
 * Builds the lazy list body for the category screen from the id–name pairs in lista.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.snapshots.SnapshotStateList

/** A kategóriák választható sorai; üres lista esetén egy tájékoztató sor. */
internal class KategoriaszerkoldalLista(
    private val lista: SnapshotStateList<Pair<Long, String>>,
    private val owner: beallitasok,
    private val kijelolt: List<Long>,
    private val sz: Boolean,
) : (LazyListScope) -> Unit {
    override operator fun invoke(lsw: LazyListScope) = lsw.run {
        // A row shows as selected when its id is in kijelolt, and sz is passed through to
        // valasztosor unchanged. Clicking a row hands its own pair to
        // KategoriaszerkoldalValasztas.
        items(lista.size) { i -> val pair = lista[i]; val (id, nev) = pair; owner.valasztosor(nev, id in kijelolt,
                sz, click = KategoriaszerkoldalValasztas(owner, pair)) }
        // The check runs after items(0), so an empty list renders only this message.
        if (lista.isEmpty()) item { Text("A kategóriaszerkezet üres!") } }
}
