/*
 * Renders one entry of a lazy list as a block of report rows: the constructor receives the whole
 * list of groups, and each call to invoke picks the group at the given index and lays out every
 * one of its rows in a vertical Column. The group's fajta code (1 to 7) chooses a single layout
 * for all its rows, while each row supplies its own texts, a bold flag, paddings and a flag that
 * adds a divider. Dividers are drawn by calling napizarasvonal on the admin screen passed in. The
 * index must lie inside csoportok and the chosen group needs at least one row.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because invoke is an operator, an instance can be called with plain function syntax, such as
 * items(this, i), from inside a lazy item lambda.
 */
class AdminNapizarasdocItems(private val csoportok: List<admin.napizarascsoport>, private val adminscreen: admin) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The indent of the whole block is read from the first row only, so an empty sorok throws
        // IndexOutOfBoundsException here. For example, a first-row margbal of 8 shifts every row
        // of the group 8.dp to the right, whatever margbal the later rows carry.
        val modifier = Modifier
            .fillMaxWidth()
            .padding(start  = csoportok[index].sorok[0].margbal.dp)

        // Inside with, the unqualified names fajta and sorok resolve to the selected group, so the
        // layout code belongs to the group and is never taken from the individual row sorsor.
        with(csoportok[index]) {
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                sorok.forEach { sorsor ->
                    val felkover = if (sorsor.felkover) FontWeight.Bold else FontWeight.Normal
                    when (fajta) {
                        // Layout 1 is always bold at 13sp whatever the row's flag says, and a null
                        // oszlop1 shows as an empty line of text.
                        1 -> {  // CSAK SZÖVEGES SOR
                            Text(
                                text = sorsor.oszlop1 ?: "",
                                color = Color.Black,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            if (sorsor.vonal) {
                                // The divider is emitted in the Column's scope, so it stacks
                                // directly below the text of this row rather than beside it.
                                adminscreen.napizarasvonal()
                            }
                        }
                        2 -> {  // 2 OSZLOPOS
                            // Weights 1.5 and 1 split the width 60 to 40: on a 300dp wide row the
                            // left label gets 180dp and the right value gets 120dp, pushed to its
                            // right edge by TextAlign.End.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = sorsor.oszlop2a ?: "",
                                    modifier = Modifier.weight(1.5f),
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    fontWeight = felkover,
                                )
                                Text(
                                    text = sorsor.oszlop2b ?: "",
                                    modifier = Modifier.weight(1f),
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    fontWeight = felkover,
                                    textAlign = TextAlign.End
                                )
                            }
                        }
                        3 -> {  // 2 OSZLOPOS
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Layout 3 uses a smaller 11sp font and indents the left cell
                                // again by the row's own margbal. Since padding is applied after
                                // weight, the indent is taken inside the left half and is added on
                                // top of the group's indent from the first row.
                                Text(
                                    text = sorsor.oszlop2ab ?: "",
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(start = sorsor.margbal.dp),
                                    color = Color.Black,
                                    fontSize = 11.sp,
                                    fontWeight = felkover,
                                )
                                Text(
                                    text = sorsor.oszlop2bb ?: "",
                                    modifier = Modifier.weight(1f),
                                    color = Color.Black,
                                    fontSize = 11.sp,
                                    fontWeight = felkover,
                                    textAlign = TextAlign.End
                                )
                            }
                        }
                        4 -> {  // 2 OSZLOPOS
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Layout 4 splits the row into two equal halves at 13sp with no
                                // extra indent, the right text aligned to the end.
                                Text(
                                    text = sorsor.oszlop2ac ?: "",
                                    modifier = Modifier
                                        .weight(1f),
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    fontWeight = felkover,
                                )
                                Text(
                                    text = sorsor.oszlop2bc ?: "",
                                    modifier = Modifier.weight(1f),
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    fontWeight = felkover,
                                    textAlign = TextAlign.End
                                )
                            }
                        }
                        5 -> {  // 2 OSZLOPOS, VONALLAL
                            // Layout 5 is the only one whose Row carries per-row start and bottom
                            // padding, so margalso opens a gap between the row and any divider
                            // drawn after it.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = sorsor.margbal.dp,
                                             bottom = sorsor.margalso.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = sorsor.oszlop2ad ?: "",
                                    modifier = Modifier.weight(1f),
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    fontWeight = felkover,
                                )
                                // Weights 1 and 2 give the left text a third of the width and this
                                // text two thirds. The text is left-aligned, unlike the
                                // end-aligned right cell of layouts 2 to 4.
                                Text(
                                    text = sorsor.oszlop2bd ?: "",
                                    modifier = Modifier.weight(2f),
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    fontWeight = felkover,
                                )
                            }
                            if (sorsor.vonal) {
                                adminscreen.napizarasvonal()
                            }
                        }
                        6 -> {  // 3 OSZLOPOS, KÖZÉPEN
                            // Three equal weights give each cell a third of the width, aligned
                            // start, center and end, so the middle value sits centred between the
                            // other two.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = sorsor.oszlop3a ?: "",
                                    modifier = Modifier.weight(1f),
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    fontWeight = felkover,
                                )
                                Text(
                                    text = sorsor.oszlop3b ?: "",
                                    modifier = Modifier.weight(1f),
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    fontWeight = felkover,
                                    textAlign = TextAlign.Center
                                )
                                Text(
                                    text = sorsor.oszlop3c ?: "",
                                    modifier = Modifier.weight(1f),
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    fontWeight = felkover,
                                    textAlign = TextAlign.End
                                )
                            }
                        }
                        7 -> {  // 3 OSZLOPOS, VONALLAL
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = sorsor.oszlop3a2 ?: "",
                                    modifier = Modifier.weight(1f),
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    fontWeight = felkover,
                                )
                                // In layout 7 the middle cell has no textAlign, so it is
                                // start-aligned, which is where it differs from layout 6 besides
                                // the optional divider.
                                Text(
                                    text = sorsor.oszlop3b2 ?: "",
                                    modifier = Modifier.weight(1f),
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    fontWeight = felkover,
                                )
                                Text(
                                    text = sorsor.oszlop3c2 ?: "",
                                    modifier = Modifier.weight(1f),
                                    color = Color.Black,
                                    fontSize = 13.sp,
                                    fontWeight = felkover,
                                    textAlign = TextAlign.End
                                )
                            }
                            if (sorsor.vonal) {
                                adminscreen.napizarasvonal()
                            }
                        }
                        else -> {
                            // Any other fajta value draws no text at all, only a 14dp blank Spacer
                            // per row, so a group of three rows becomes 42dp of empty space.
                            Spacer(modifier = Modifier.height(14.dp))
                        }
                    }
                }
            }
        }
    }

}
