/*
 * Reads the pager's currentPage anew on each call instead of capturing it once.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.pager.PagerState

internal class RendeleslistaCurrentPage(private val allapot: PagerState) : () -> Int {
    override fun invoke() = allapot.currentPage
}
