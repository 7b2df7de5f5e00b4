package hu.ixsavan.fruitmobil

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DropdownListContent(
    private val szurtlista: List<Pair<Long, String>>,
    private val kijelolt: MutableState<Long?>
) : (LazyListScope) -> Unit {
    /**
     * Row building is left to listContent, given the filtered list and the shared selection state.
     */
    override fun invoke(lazylistscope: LazyListScope) {
        listContent(szurtlista, kijelolt, lazylistscope)
    }
}

/**
 * A lenyíló ablak sorai: soronként egy elem, a kijelölt kiemelve. Koppintásra az elem lesz a
 * kijelölt; a választást az ablak Ok gombja erősíti meg.
 */
private fun listContent(szurtlista: List<Pair<Long, String>>, kijelolt: MutableState<Long?>, lazylistscope: LazyListScope) {
    lazylistscope.items(szurtlista.size) { index ->
        val (id, szoveg) = szurtlista[index]
        val valaszt = remember(kijelolt, id) { LenyiloSelectCallback({ kijelolt.value = it }, id) }
        FruitGrid5sor(szoveg, kijelolt.value == id, katt = valaszt)
    }
}
