package hu.ixsavan.fruitmobil

import androidx.compose.foundation.lazy.LazyListScope
import hu.ixsavan.fruitmobil.asztalterkep.viptype

internal class AsztalVipLista(private val lista:MutableList<viptype>, private val asztal:asztalterkep):(LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        // one row per VIP customer, highlighted when it is the selected one
        p1.items(lista.size)
        { index ->
            val v = lista[index]
            // The null check keeps rows with a null ugyfelid unhighlighted when nothing is
            // selected.
            FruitGrid5sor(v.nev,asztal.vipkijelolt!=null&&asztal.vipkijelolt==v.ugyfelid,
                katt =  {asztal.viplist_Click(v)})
        }

    }

}
