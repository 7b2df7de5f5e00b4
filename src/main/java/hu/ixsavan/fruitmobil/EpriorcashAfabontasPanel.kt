package hu.ixsavan.fruitmobil

import androidx.compose.runtime.Composable
import hu.ixsavan.fruitmobil.tableload.afabonttype

/** Az áfabontás panel megjelenítése a megadott listával. */
internal class EpriorcashAfabontasPanel(private val afalist: List<afabonttype>) {
    @Composable
    operator fun invoke() {
        // Renders the list captured at construction on every recomposition.
        epriorcash.afabontaspanel(afalist)
    }
}
