/*
 * Fills a lazy list with one selectable row per profilfatype, indented by tree level, and each tap
 * goes to beallitasok.menutermek_Click.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.lazy.LazyListScope

class BeallitasokTermekmenuoldalLista(
    val menutetel: beallitasok.menutetel?,
    val profilfatypes: List<beallitasok.profilfatype>,
    val beallitasok: beallitasok
) :
    (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The path header row appears only without a menutetel.
        if (menutetel == null) lazyColumn.item {
            beallitasok.TermekmenuoldalPathOszt()
        }
        lazyColumn.items(profilfatypes.size) {
            val i = profilfatypes[it]
            // Each level adds 12 of indent, so level 2 gives 24, and tipus 2 marks a folder row.
            beallitasok.valasztosor(
                nev = i.nev,
                checkbox = i.aktiv,
                sz = menutetel != null,
                behuzas = i.szint * 12,
                mappa = i.tipus == 2
            ) { beallitasok.menutermek_Click(i) }
        }
    }
}
