package hu.ixsavan.fruitmobil

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ProfilszerkoldalFaItem(private val sorok : List<beallitasok.profilfatype>,
                             private val owner: beallitasok) {
    @Composable operator fun LazyItemScope.invoke(index : Int) {
        val item = sorok[index]
        // Indent is 12 per level, so szint 2 gives 24; only tipus 2 rows set mappa.
        owner.valasztosor(item.nev, item.aktiv, true, behuzas =  12 * item.szint, mappa = (item.tipus == 2),
            click = ProfilszerkoldalFaClick(owner, item))
    }
}
