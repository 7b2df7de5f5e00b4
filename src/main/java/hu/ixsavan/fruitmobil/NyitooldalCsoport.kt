/*
 * Draws one group header inside a lazy list: the group's nev as bold 13sp text, padded 4dp at the
 * start, 16dp above and 6dp below.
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

internal class NyitooldalCsoport(private val cs: admin.csoporttype) {
    /**
     * Because Content is declared as a LazyItemScope extension, it can only be called from within
     * a lazy list item's content.
     */
    @Composable
    fun LazyItemScope.Content() {
        Text(
            cs.nev,
            modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp),
            color = Color(0xFFCBCCCC), fontSize = 13.sp, fontWeight = FontWeight.Bold
        )
    }
}
