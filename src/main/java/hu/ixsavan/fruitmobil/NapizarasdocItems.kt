package hu.ixsavan.fruitmobil

import androidx.compose.foundation.lazy.LazyListScope

internal class NapizarasdocItems(
    private val csoportok: List<admin.napizarascsoport>,
    private val outer: admin,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Emits one lazy item per group; AdminNapizarasdocItems draws the group at each item's index.
        lazyColumn.items(csoportok.size) { index -> AdminNapizarasdocItems(csoportok, outer)(this, index) }
    }
}
