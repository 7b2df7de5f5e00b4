/*
 * Draws one category row of a lazy list from the item at index i. The row compares i with the
 * screen's katkijelolt index to choose its background colour, its triangle icon and a rotation
 * animated between 0 and 90 degrees over 300 ms. Clicking the row writes i into katkijelolt, and
 * every row takes its look from that shared value.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class KategoriakItemContent(
    private val items: MutableList<termekfelutes.kategoriatype>,
    private val screen: termekfelutes,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, i: Int) {
        // Throws if i is outside items, so the caller must pass an index within the list.
        val kategoria = items[i]
        // Only the row whose index equals katkijelolt counts as selected, so at most one row is
        // highlighted at a time.
        val isKijelolt = i == screen.katkijelolt
        // Moves between 0 and 90 degrees over 300 ms, so selecting a row turns its triangle
        // gradually. For example, a newly selected row goes from 0 to 90, and the row that loses
        // selection goes back from 90 to 0.
        val rotation by animateFloatAsState(
            targetValue = if (isKijelolt) 90f else 0f,
            animationSpec = tween(300),
            label = "katharomszog"
        )

        // The row has a fixed height of 60 dp, and the 1 dp bottom padding leaves a thin gap
        // between stacked rows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .padding(bottom = 1.dp)
                .background(if (isKijelolt) Color(0xFF5B5C5B) else Color(0xFF73736F))
                .nemvillanokatt { screen.katkijelolt = i },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The icon is 10 by 20 dp, and rotate turns the drawn icon about its centre without
            // changing its layout size.
            Image(
                painter = painterResource(if (isKijelolt) R.drawable.katharomszogaktiv else R.drawable.katharomszog),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 5.dp)
                    .size(width = 10.dp, height = 20.dp)
                    .rotate(rotation),
            )
            // Long category names wrap up to three lines and then end in an ellipsis.
            Text(text = kategoria.nev,
                modifier = Modifier.padding(start = 5.dp, end = 3.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3)
        }
    }
}
