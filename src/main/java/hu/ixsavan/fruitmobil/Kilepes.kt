/*
 * Shows a full-width red exit button that asks a yes/no question first and, on a yes, calls
 * App.lepjelmarki with the current activity.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Kilépés a programból megerősítés után; az aktuális képernyő feladatának minden ablaka bezárul.
 */
@Composable
internal fun Kilepes() {
    // The safe cast yields null when the context is not an Activity, which leaves the button
    // disabled.
    val ablak = LocalContext.current as? Activity
    Box(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        FeketeGomb(szoveg = App.szava("Kilépés"), enabled = ablak != null, szelesseg = 0, magassag = 46, piros = true) {
            // Only answer 1 leaves the program; any other answer does nothing here.
            App.uzenet(ablak, App.szava("Biztosan kilép a programból?"), msgtipus.IgenNem) { v ->
                if (v == 1) App.lepjelmarki(ablak)
            }
        }
    }
}
