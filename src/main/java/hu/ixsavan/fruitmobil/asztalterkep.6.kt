package hu.ixsavan.fruitmobil

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

class asztalterkep : FruitForm() {

    // Draws the table map surface: top bar, floor and menu rows or the search row,
    // the table list or the edit panel, the extra panel and the floor edit popup.
    @Composable
    private fun asztalterkepfelulet() {
        // Refreshes the clock line and online state every second, table status every 5 seconds.
        LaunchedEffect(Unit) {
            // Built once and reused on every tick; only this coroutine uses it.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            var i = 0
            // The loop ends only when the effect is cancelled at the delay, as the surface leaves
            // composition.
            while (true) {
                tora = format.format(Date()) + "\n" + App.helyszinnev + " / T" + App.gepid + " / " + globals.username
                // A null sync service counts as offline.
                online = App.szinkronszerv?.onlinee() == 1
                // The status refresh first runs on the fifth pass, about four seconds after the
                // surface appears, not at once.
                if (++i % 5 == 0) {
                    asztalstatus()
                }
                delay(1000L)
            }
        }
        // Read so that the surface recomposes when it changes.
        valtozas
        // Each back press closes only the topmost open layer: the extra panel, then the floor
        // popup, then edit mode.
        BackHandler(extraborform != null || emeletablak || szerkesztes) {
            if (extraborform != null) {
                extraborform = null
            } else if (emeletablak) {
                emeletablak = false
            } else {
                asztalterkepszerkesztes_Click()
            }
        }
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF333333))
                    .then(if (szerkesztes) Modifier.imePadding() else Modifier)
            ) {
                felsosav()
                Spacer(Modifier.height(2.dp))
                if (!kereses) {
                    emeletsor()
                    // The map and the list split the space 40:50; in search mode the list takes
                    // all of it.
                    Box(modifier = Modifier.fillMaxWidth().weight(40f)) {
                        terkeplapozo()
                    }
                    menusor()
                } else {
                    keresosor()
                }
                if (szerkesztes) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(50f)
                            .background(Color(0xFFCBCCCC))
                    ) {
                        asztalterkepszerkesztespanel()
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxWidth().weight(50f)) {
                        // Tables are listed three per row.
                        val list = listaasztalok().chunked(3)
                        // Seven tables give rows of 3, 3 and 1.
                        items(list.size) { index ->
                            Row(modifier = Modifier.fillMaxWidth()) {
                                for (asztal in list[index]) {
                                    BasicText(asztal.toString())
                                }
                            }
                        }
                    }
                }
            }
            // Drawn after the column so it covers it; the floor popup sits above both.
            extraborform?.felulet()
            popupanim(emeletablak) {
                emeletszerkesztesablak()
            }
        }
    }

}
