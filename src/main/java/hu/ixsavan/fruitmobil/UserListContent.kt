/*
 * Fills a LazyListScope with one clickable 60 dp row for each entry of latszo, where each entry is
 * an id and name pair tagged with an index. When user is true, the row uses the owner's fhtiltott,
 * fhkepek and fhjogszintnev lookups by id to show an avatar, grey out blocked names and add a
 * subtitle. An empty list gets a single placeholder item instead.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.IndexedValue

// A felhasználók listájának LazyColumn-tartalma: sorok egypixeles elválasztóval,
// felhasználóknál avatarral (userkep), jogszinttel és tiltottság jelzésével.
internal class UserListContent(
    private val latszo: List<IndexedValue<Pair<Long, String>>>,
    private val egypixel: androidx.compose.ui.unit.Dp,
    private val user: Boolean,
    private val owner: admin,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyListScope) {
        // Items are generated by visible position, so pos indexes latszo, while the destructured
        // index is the value carried in the IndexedValue, can differ from pos, and is what
        // userlist_valt receives on click.
        scope.items(latszo.size) { pos ->
            val (index, i) = latszo[pos]
            // The divider is emitted inside the item, above its row, so the first item has none
            // and n items draw n-1 dividers.
            if( pos > 0 ) {
                androidx.compose.foundation.layout.Box(
                    androidx.compose.ui.Modifier.fillMaxWidth()
                        .height(egypixel)
                        .background(androidx.compose.ui.graphics.Color(0xff333333))
                )
            }
            // Blocked status is only looked up for users; otherwise every row counts as not
            // blocked.
            val tiltott = when { user -> owner.fhtiltott.contains( i.first ) else -> false }
            androidx.compose.ui.Modifier.fillMaxWidth()
                    .height(60.dp)
                    .background(androidx.compose.ui.graphics.Color.White)
                .nemvillanokatt { owner.userlist_valt(index) }
                .run {
                    // The modifier chain built above, including the click handler, reaches the Row
                    // through run's receiver.
                    Row(modifier = this.padding(start = 10.dp, end = 10.dp),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if( user ) {
                            // A missing avatar entry falls back to 1 before being passed to
                            // userkep.
                            Image(
                                painter = kepfesto(owner.userkep(owner.fhkepek[i.first] ?: 1)),
                                contentDescription = null,
                                modifier = androidx.compose.ui.Modifier.size(44.dp)
                            )
                            Spacer(modifier = androidx.compose.ui.Modifier.width(10.dp))
                        }
                        // weight(1f) gives the text column the remaining width, keeping the
                        // trailing chevron at the row end.
                        Column(androidx.compose.ui.Modifier.weight(1f).padding(end = 8.dp),
                            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                            horizontalAlignment = androidx.compose.ui.Alignment.Start
                        ) {
                            // Blocked names are drawn grey instead of black.
                            Text(i.second,
                                color = when { tiltott -> androidx.compose.ui.graphics.Color(0xff999999); else -> Color.Black },
                                fontSize = 15.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                softWrap = false, maxLines = 1
                            )
                            if( user ) {
                                // Joins the non-empty parts with a middle dot. For example, a
                                // blocked user with no level name gets only the blocked label, and
                                // a user with neither part gets an empty string.
                                val sor = listOf(owner.fhjogszintnev[i.first] ?: "", when { tiltott -> App.szava("tiltva") else -> "" })
                                    .filter { it != "" }.joinToString(" · ")
                                // The subtitle is skipped when both parts are empty.
                                if( sor != "" ) {
                                    Text(sor,
                                        color = androidx.compose.ui.graphics.Color(0xff5f5f5f),
                                        fontSize = 12.sp, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                        softWrap = false, maxLines = 1
                                    )
                                }
                            }
                        }
                        // Jobbra mutató szög a sor végén
                        Image(
                            painter = painterResource(R.drawable.katharomszog),
                            contentDescription = null,
                            modifier = androidx.compose.ui.Modifier.size(width = 8.dp, height = 16.dp),
                            colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(androidx.compose.ui.graphics.Color(0xff73736f))
                        )
                    }
                }
        }
        // This is added after the items call, so with an empty list the scope holds only this
        // placeholder.
        if( latszo.isEmpty() ) {
            scope.item { Text("(nincs szűrt dolgozó)", modifier = androidx.compose.ui.Modifier.padding(16.dp), color = Color.Gray) }
        }
    }
}
