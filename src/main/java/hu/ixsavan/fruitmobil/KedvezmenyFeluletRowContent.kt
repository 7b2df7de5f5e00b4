/*
 * Lays out two equal-width black buttons side by side in the width given by BoxWithConstraints.
 * The cancel button runs the megsem callback passed in, and Ok calls ok_Click on the owning
 * kedvezmeny.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp

private class KedvezmenyFeluletRowContent(
    private val megsem: () -> Unit,
    private val owner: kedvezmeny,
) : @Composable (BoxWithConstraintsScope) -> Unit {

    @Composable
    override fun invoke(p1: BoxWithConstraintsScope) {
        val espace = 8f
        // Each button gets half the width left after the 8 dp gap, cut to whole dp. For example, a
        // 300 dp max width gives (300 - 8) / 2 = 146.
        val buttonWidth = ((p1.maxWidth.value - espace) / 2).toInt()
        Row(
            horizontalArrangement = Arrangement.spacedBy(Dp(espace)),
            verticalAlignment = Alignment.Top
        ) {
            FeketeGomb(
                szoveg = App.szava("Mégsem"),
                enabled = true,
                magassag = 48,
                katt = megsem,
                szelesseg = buttonWidth
            )
            FeketeGomb(
                szoveg = App.szava("Ok"),
                enabled = true,
                magassag = 48,
                katt = { owner.ok_Click() },
                szelesseg = buttonWidth
            )
        }
    }
}
