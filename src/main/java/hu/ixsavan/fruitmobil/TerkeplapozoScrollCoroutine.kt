package hu.ixsavan.fruitmobil

import androidx.compose.foundation.pager.PagerState

// A pager a megadott oldalra ugrik.
class TerkeplapozoScrollCoroutine(
    private val allapot: PagerState,
    private val page: Int
) {
    suspend operator fun invoke() {
        // Jumps straight to the page without animation.
        allapot.scrollToPage(page)
    }
}
