/*
 * Draws one status row from App state read at composition time: the sync server's online flag
 * picks both the icon and the Online/Offline word, and the two text lines show the terminal name
 * with its id and the version.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Az Egyéb oldal állapotsora: a program verziója, a terminál neve és azonosítója, és hogy a
 * helyi szerver elérhető-e.
 */
@Composable
internal fun Allapotsor() {
    // A missing sync server falls back to 0, and only exactly 1 counts as online, so any other
    // value shows as offline.
    val online = (App.szinkronszerv?.onlinee() ?: 0) == 1
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description because the Online/Offline word below carries the
        // same meaning as text.
        Image(painterResource(if (online) R.drawable.fruiton else R.drawable.fruitoff), null, Modifier.size(36.dp))
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(App.gepnev() + " (" + App.szava("Terminál") + " " + App.gepid + ")", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Both the label and the Online/Offline word go through App.szava, like every other
            // caption here.
            Text(App.szava("Verzió") + ": " + App.verzio + " · " + App.szava(if (online) "Online" else "Offline"), color = Color(0xFFCCCCCC), fontSize = 13.sp)
        }
    }
}
