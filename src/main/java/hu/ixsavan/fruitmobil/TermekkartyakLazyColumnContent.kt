/*
 * Fills a LazyColumn with two items: one white, rounded block that holds every menu card, then a
 * second item supplied by TermekkartyakAlsoTerkoz.terkoz. Each card row is drawn by
 * owner.kartyasor and gets its own open callback.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class TermekkartyakLazyColumnContent(
    private val kartyak: List<beallitasok.menutype>,
    private val owner: beallitasok
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // All cards sit in this one item, so the list composes them together rather than one card
        // per item. The clip comes before background, so the white fill keeps the rounded corners.
        lazyColumn.item {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color.White),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The index is needed only so the first card gets no divider above it. An empty
                // list gives an empty block.
                for ((i, k) in kartyak.withIndex()) {
                    // Separator line between consecutive cards
                    if (i > 0) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(Color(0xFFCCCCCC))
                        )
                    }
                    // The new TermekreszmegnyitLambda holds this card's k, so each row's callback
                    // opens that card's own id.
                    owner.kartyasor(
                        k,
                        TermekreszmegnyitLambda(owner, k)
                    )
                }
            }
        }
        // Added after the card block, so it always comes last in the list.
        lazyColumn.item(content = TermekkartyakAlsoTerkoz.terkoz)
    }
}
