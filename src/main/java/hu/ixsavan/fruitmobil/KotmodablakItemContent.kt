/*
 * Takes the modositotype item at index i and passes it, with its index, to the screen's
 * modositosor from this composable invoke.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class KotmodablakItemContent(
    private val items: MutableList<termekfelutes.modositotype>,
    private val screen: termekfelutes,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, i: Int) {
        val modosito = items[i]
        screen.modositosor(i, modosito)
    }
}
