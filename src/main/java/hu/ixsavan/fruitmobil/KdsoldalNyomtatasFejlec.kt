/*
 * Renders one bold 13 sp caption as a lazy-list item, with its text passed through
 * App.Companion.szava before display.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object KdsoldalNyomtatasFejlec {
    /**
     * The padding is 16 dp above and 6 dp below, so there is more space over the caption than
     * under it, and a 4 dp start inset.
     */
    @JvmField
    val felirat: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = App.Companion.szava("Nyomtatás:"),
            modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp),
            color = Color(4291546316L),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
