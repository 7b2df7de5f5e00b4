/*
 * Fills a LazyColumn by calling owner.valasztosor once per sorok entry, in list order, with no
 * rows when sorok is empty; a row's click hands owner.vipprofilfa and that entry to
 * termekfa_Click.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.lazy.LazyListScope

class BeallitasokSorokLazyColumn(
    private val sorok: List<beallitasok.profilfatype>,
    private val owner: beallitasok
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(sorok.size) { index ->
            val sor = sorok[index]
            // Indentation grows by 12 per tree level; type 2 rows are drawn differently
            owner.valasztosor(
                sor.nev,
                sor.aktiv,
                true,
                (sor.szint * 12),
                sor.tipus == 2,
                {
                    // Each item captures its own sor, so the tap at index 3 passes sorok[3].
                    owner.termekfa_Click(owner.vipprofilfa, sor)
                }
            )
        }
    }
}
