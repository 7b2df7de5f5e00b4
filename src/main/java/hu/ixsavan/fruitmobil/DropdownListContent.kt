package hu.ixsavan.fruitmobil

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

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
