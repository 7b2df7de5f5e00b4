/*
 * Draws one Compose block per entry of sorok, in list order, for the admin machine list. Each
 * block has a weighted left column with the machine id, the user and location line, and an
 * optional shift status and opening time. A fixed-size shift-close button sits on the right, and
 * its click passes that row back to admin.gepekkartya_muszzaras.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable code calls this object like a function through invoke. The rows are drawn exactly as
 * given, with no sorting or filtering.
 */
internal class AdminGepekSorok(private val sorok: List<munkanapalsotype>, private val admin: admin) {
    @Composable
    operator fun invoke() {
        sorok.forEachIndexed { idx, r ->
            // Elválasztó vonal a sorok között
            if (idx > 0) {
                // The divider is drawn only when idx > 0, so three rows get two 1 dp lines and an
                // empty list draws nothing.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0xFFE5E5E5))
                )
            }

            // weight(1f) gives the left column whatever width the 130 dp button leaves. While
            // szamolvissza is above zero, the button shows that number and stays disabled: 5 shows
            // "5". At 0 it shows the translated label and is enabled only if muszzarenabled is
            // set.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Bal oszlop: gép azonosító + műszak infók
                Column(
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Gép azonosító "T" előtaggal
                    Text(
                        text = "T${r.gepid}",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF333333)
                    )
                    // Felhasználó és helyszín
                    val infos = listOf(r.usernev, r.helyszinnev)
                        .filter { it != "" }
                    // Empty parts are dropped before joining, so "U" with an empty location gives
                    // "U" with no stray separator, and both filled give "U · H".
                    val infosText = infos.joinToString(" · ")
                    // When both parts are empty, no line is emitted, so no blank gap appears.
                    if (infosText != "") {
                        Text(
                            text = infosText,
                            fontSize = 13.sp,
                            color = Color(0xFF333333),
                            maxLines = 1,
                            overflow  = TextOverflow.Ellipsis
                        )
                    }
                    // Műszak státusz szöveg
                    if (r.statusv) {
                        // This line appears only when statusv is set, and its colour comes from
                        // the row's statusszin value.
                        Text(
                            text = r.vanemuszakszoev,
                            fontSize = 13.sp,
                            color = Color(r.statusszin),
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Nyitási idő
                    if (r.nyitas_idov) {
                        Text(
                            text = r.nyitas_ido,
                            fontSize = 13.sp,
                            color = Color(0xFF333333)
                        )
                    }
                }

                // Jobb oldal: műszak zárás gomb, visszaszámlálás közben a hátralévő értékkel
                FeketeGomb(
                    szoveg = if (r.szamolvissza > 0) r.szamolvissza.toString() else App.szava("Műszak zárás"),
                    enabled = r.muszzarenabled && r.szamolvissza == 0,
                    szelesseg = 130,
                    magassag = 46,
                    betumeret = 13,
                    katt = { admin.gepekkartya_muszzaras(r) }
                )
            }
        }
    }
}
