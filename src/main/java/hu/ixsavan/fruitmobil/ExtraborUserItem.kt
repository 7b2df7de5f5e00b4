/*
 * Renders one row of the user list from owner.userlista, whose entries pair a Long id with a
 * display string. Selection compares the pair's id with owner.userkijelolt rather than the row
 * position, and tapping runs ExtraborUserSelect, which stores that id into owner.userkijelolt.
 * Only the string is shown, bold, on one line with an ellipsis.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Represents a single user item in the list
 */
internal class ExtraborUserItem(
    private val owner: extrabor,
    private val egypixel: Dp,
) {

    @Composable
    operator fun invoke(items: LazyItemScope, index: Int) {

        val adat = owner.userlista[index]
        // Matching by id keeps the same entry selected even if userlista changes order, unlike the
        // invoice rows, which compare positions.
        val kijelolt = (adat.first == owner.userkijelolt)

        if (index > 0) {
            Spacer(modifier = Modifier.height(egypixel))
        }

        val sormod = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .kijelolthatter(kijelolt, Color(0xFFF2F2F2))
            .nemvillanokatt(ExtraborUserSelect(owner, adat))
            .padding(horizontal = 12.dp)

        val szin = if (kijelolt) Color.White else Color.Black

        Box(
            modifier = sormod,
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                adat.second,
                color = szin,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
