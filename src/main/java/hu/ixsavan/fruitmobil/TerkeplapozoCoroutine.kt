package hu.ixsavan.fruitmobil

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow

// A pager aktuális oldalát figyeli, és a hozzá tartozó emeletre vált, ha az létezik.
class TerkeplapozoCoroutine(
    private val allapot: PagerState,
    private val terkep: asztalterkep
) {
    suspend operator fun invoke() {
        // Emits the current page at start and again on each change, until cancelled.
        snapshotFlow { allapot.currentPage }
            .collect { oldal ->
                val emelet = terkep.emeletek.getOrNull(oldal)
                if (emelet != null) terkep.emeletvalt(emelet)
            }
    }
}
