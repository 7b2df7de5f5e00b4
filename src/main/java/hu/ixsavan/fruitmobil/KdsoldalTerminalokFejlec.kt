/*
 * Renders a bold 13 sp caption as a lazy-list item; its text goes through App.Companion.szava
 * before it is shown.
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

internal object KdsoldalTerminalokFejlec {
    /**
     * Padding, colour, size and weight match KdsoldalNyomtatasFejlec exactly, so a style change
     * made in only one of the two objects makes the captions differ.
     */
    @JvmField
    val felirat: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = App.Companion.szava("KDS terminálok:"),
            modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp),
            color = Color(4291546316L),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
