/*
 * Draws one row of service-charge buttons sized to fill the available width. The owning kedvezmeny
 * sets each button's label through getPultszerviz, its active state through szeraktiv and its
 * click through szervizgomb.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp

private class KedvezmenyfulGombokRow(
    private val gombok: List<String>,
    private val owner: kedvezmeny,
) : @Composable (BoxWithConstraintsScope) -> Unit {

    @Composable
    override fun invoke(p1: BoxWithConstraintsScope) {
        // Widths are always worked out for at least three columns, so one or two buttons keep a
        // third of the width each instead of stretching.
        val oszlopok = Math.max(this.gombok.size, 3)
        // The 6 dp gaps between columns come off before dividing. For example, 320 dp with 3
        // columns gives (320 - 2 * 6) / 3 = 102.
        val oszlopszélesség = ((p1.maxWidth.value - (oszlopok - 1) * 6) / oszlopok).toInt()
        Row(
            horizontalArrangement = Arrangement.spacedBy(Dp(6f)),
            verticalAlignment = Alignment.Top
        ) {
            gombok.forEach {
                FeketeGomb(
                    // the fixed percentages and the counter service charge are shown with a % sign
                    szoveg = if (listOf("5", "10", "15").contains(it) || it == owner.getPultszerviz()) "$it%" else it,
                    enabled = true,
                    magassag = 44,
                    aktiv = owner.szeraktiv(it),
                    betumeret = 15,
                    szelesseg = oszlopszélesség,
                    katt = { owner.szervizgomb(it) }
                )
            }
        }
    }
}
