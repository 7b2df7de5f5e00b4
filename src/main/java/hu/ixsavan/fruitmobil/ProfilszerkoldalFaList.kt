/*
 * Fills a lazy list with one entry per element of sorok, and each entry is drawn by a new
 * ProfilszerkoldalFaItem, so an empty list adds no items.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.lazy.LazyListScope

class ProfilszerkoldalFaList(private val sorok : List<beallitasok.profilfatype>,
                             private val owner: beallitasok) : (LazyListScope) -> Unit {
    override fun invoke(lista : LazyListScope) {
        lista.items(
            count = sorok.size,
            itemContent = { index ->
                with(ProfilszerkoldalFaItem(sorok, owner)) { invoke(index) }
            },
        )
    }
}
