/*
 * Renders one row of a lazy menu list. It looks up the entry at the given index in items and
 * compares that index with outer.menukijelolt to choose the row background. It also attaches a
 * click handler built from outer and the same index. Each row is a fixed 60 dp column. The top
 * line shows almenu_nev in bold on a single line. Below it is termek_nev, or a dash when
 * termekkiszereles_id is 0.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Lambda

class MenuhelyekItem(private val items: List<termekfelutes.menuteteltype>, private val outer: termekfelutes) :
    Lambda<Unit>(4) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // Selection is matched by position, so the highlight follows whichever entry sits at index
        // menukijelolt.
        val kijelolt = index == outer.menukijelolt
        Column(
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .padding(bottom = 1.dp)
                .background(if (kijelolt) Color(0xFF5B5C5B) else Color(0xFF73736F))
                .nemvillanokatt(MenuhelyekItemAction(outer, index))
                .padding(horizontal = 5.dp)
        ) {
            Text(
                item.almenu_nev,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Empty slots (no product assigned) show a highlighted dash
            Text(
                if (item.termekkiszereles_id == 0L) "-" else item.termek_nev,
                color = if (item.termekkiszereles_id == 0L) Color(0xFFFF8080) else Color.White,
                fontSize = 11.sp,
                lineHeight = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}
