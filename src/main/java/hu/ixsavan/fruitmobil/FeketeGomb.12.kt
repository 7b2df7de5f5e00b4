package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.Canvas
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

@Composable
fun lenyilotobb(
    lista: List<Pair<Long, String>>,
    kijeloltek: List<Long>,
    modifier: Modifier,
    enabled: Boolean = true,
    valaszt: (List<Long>, Long) -> Unit
) {
    // A nyitás/csukás állapotát SAJÁT állapotváltozóban tartjuk.
    var nyilt by remember { mutableStateOf(false) }
    Box(
        modifier =
            modifier
                .height(56.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        val nyilobukas = remember { MutableInteractionSource() }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color.White)
                    .border(1.dp, Color.Black, RoundedCornerShape(5.dp))
                    .clickable(interactionSource = nyilobukas, indication = null, enabled = enabled) { nyilt = true }
                    .padding(start = 5.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Names appear in lista order, not selection order; selected ids missing from lista
            // are not shown.
            Text(
                text = lista.filter { it.first in kijeloltek }.joinToString(", ") { it.second },
                modifier = Modifier.weight(1f),
                color = if (enabled) fruitszin.sotetszurke else Color(0xFFB2B2C0),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Canvas(modifier = Modifier.size(20.dp, 10.dp)) {
                val belsohasab =
                    Path().apply {
                        // Downward triangle: top edge full width, tip at bottom centre, e.g. 20×10
                        // dp.
                        moveTo(0f, 0f)
                        lineTo(size.width, 0f)
                        lineTo(size.width / 2, size.height)
                        close()
                    }
                drawPath(belsohasab, if (enabled) Color.Black else Color(0xFFB2B2C0))
            }
        }
    }
    // A legördülő lista csak ilyenkor létezik a képernyőn
    if (nyilt) {
        // Remembered inside the open branch, so the working selection is rebuilt from kijeloltek
        // on every opening and thrown away on close; toggles not confirmed with OK are lost.
        val szerholvan = remember { mutableStateListOf<Long>().apply { addAll(kijeloltek) } }
        // Minden megnyitáskor a korábban kijelöltek közül az UTOLSÓ töltődik előre
        var elonezetkezdet by
            remember {
                // With nothing selected this starts at -1, and that -1 reaches valaszt if OK is
                // tapped before any row.
                mutableStateOf(kijeloltek.lastOrNull() ?: -1L)
            }
        teljeskepernyosablak(bezar = { nyilt = false }) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize().nemvillanokatt { nyilt = false },
                contentAlignment = Alignment.Center,
                propagateMinConstraints = false
            ) {
            val doboz =
                Modifier
                    .padding(10.dp)
                    .shadow(5.dp, RoundedCornerShape(10.dp))
                    .background(Color.White, RoundedCornerShape(10.dp))
                    .clip(RoundedCornerShape(10.dp))
                    .nemvillanokatt {}
            Column(modifier = doboz) {
                // Egy sor érintése ki- vagy bekapcsolja a kijelölést, és azt jegyzi meg utolsóként
                lista.forEach { (azonosito, nev) ->
                    Text(
                        nev,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    if (azonosito in szerholvan) {
                                        szerholvan.remove(azonosito)
                                    } else {
                                        szerholvan.add(azonosito)
                                    }
                                    // Recorded even when the tap removes the id, so the second
                                    // argument to valaszt can name an id that is no longer in the
                                    // list.
                                    elonezetkezdet = azonosito
                                }.padding(10.dp),
                        fontWeight = if (azonosito in szerholvan) FontWeight.Bold else FontWeight.Normal
                    )
                }
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(ujpiros, RoundedCornerShape(10.dp))
                            .clip(RoundedCornerShape(10.dp))
                            .clickable {
                                // Passes the state list itself; no copy is made here.
                                valaszt(szerholvan, elonezetkezdet)
                                nyilt = false
                            }.padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        stringResource(R.string.ok),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                    )
                }
            }
            }
        }
    }
}

/**
 * composed gives each use site its own remembered interaction source.
 */
fun Modifier.nemvillanokatt(katt: () -> Unit): Modifier =
    composed {
        // No ripple is drawn on tap.
        clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = katt
        )
    }

@Composable
fun teljeskepernyosablak(
    bezar: () -> Unit,
    tartalom: @Composable () -> Unit
) {
    Popup(alignment = Alignment.TopEnd, properties = PopupProperties(focusable = false), onDismissRequest = bezar) {
        tartalom()
    }
}
