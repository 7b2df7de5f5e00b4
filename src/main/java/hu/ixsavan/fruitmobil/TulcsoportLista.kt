/*
 * Fills a lazy list with one clickable row for each visible tulcsoport entry, or with a single
 * message row when there are none. Each row shows the group's name and a summary line. A tap
 * writes the entry's carried index into outer.tulcsopkijelolt and sets outer.tuloldal to 1, so the
 * selection and the page switch live in the shared beallitasok state rather than here. Rows are
 * split by thin dark dividers of egypixel height.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.collections.IndexedValue

/**
 * latszo pairs each shown group with an index. The list position drives layout, while the carried
 * index drives selection, so the two need not match.
 */
internal class TulcsoportLista(
    private val latszo: List<IndexedValue<beallitasok.tulcsoport>>,
    private val egypixel: Dp,
    private val outer: beallitasok
) : (LazyListScope) -> Unit {
    override fun invoke(ls: LazyListScope) {
        ls.items(latszo.size) { listIdx ->
            val tc = latszo[listIdx]

            // The divider goes before every row but the first, so n rows get n-1 lines, and a
            // single row gets none.
            if (listIdx > 0) {
                Box(
                    Modifier.fillMaxWidth().height(egypixel).background(Color(0xFF333333))
                )
            }

            Row(
                Modifier.fillMaxWidth().height(56.dp).background(Color.White).nemvillanokatt {
                    // tc.index is stored, not listIdx. With a filtered latszo these differ; for
                    // example, list position 0 may carry index 2.
                    outer.tulcsopkijelolt = tc.index
                    outer.tuloldal = 1
                }.padding(start = 12.dp, end = 10.dp),
                Arrangement.Start,
                Alignment.CenterVertically
            ) {
                Column(
                    Modifier.weight(1f).padding(end = 8.dp),
                    Arrangement.Top,
                    Alignment.Start
                ) {
                    Text(
                        text = tc.value.nev.ifEmpty { App.szava("Új csoport") },
                        color = Color.Black,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    // tipus 2 reads as single choice, and every other value shows the
                    // multiple-choice text.
                    val modsz = App.szava(if (tc.value.tipus == 2) "Egy választható" else "Több választható")
                    // Only entries with valid == 1 are counted. With three tulok, one of them with
                    // valid 0, the line shows 2.
                    val tulszam = tc.value.tulok.count { tu -> tu.valid == 1 }
                    Text(
                        text = "$modsz · $tulszam ${App.szava("tulajdonság")}",
                        color = Color(0xFF5F5F5F),
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }

                Image(
                    painterResource(R.drawable.katharomszog),
                    null,
                    Modifier.size(8.dp, 16.dp),
                    colorFilter = ColorFilter.tint(Color(0xFF73736F))
                )
            }
        }

        // items(0) emits nothing, so this separate item is the only thing that shows the
        // empty-state message.
        if (latszo.isEmpty()) {
            ls.item {
                Column(
                    Modifier.fillMaxWidth().padding(20.dp),
                    Arrangement.Center,
                    Alignment.CenterHorizontally
                ) {
                    Column(
                        Modifier.fillMaxWidth(), Arrangement.Center, Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = App.szava("Nincs egyetlen TULAJDONSG.CSOPORT"),
                            color = Color(0xFF888888),
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
