/*
 * Shows a plain 14 sp message as a single lazy-list item, with its text sent through
 * App.Companion.szava first.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ProfilparosUresFelirat {
    /**
     * Unlike the two bold captions, this uses the default weight, a different colour value and 14
     * dp padding on every side.
     */
    @JvmField
    val felirat: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = App.Companion.szava("Ennek a terminálnak nincs párosítása."),
            modifier = Modifier.padding(14.dp),
            color = Color(4284900966),
            fontSize = 14.sp
        )
    }
}
