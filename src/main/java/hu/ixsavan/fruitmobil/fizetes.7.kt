package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class fizetes : FruitForm() {
    private var vipmod: Companion.vipadat? = null

    // Payment screen: clock and online-status loop, bill, grid, totals and the action buttons.
    @Composable private fun felulet() {
        // Reading valtozas ties this composable to its changes.
        val c = valtozas
        // Keyed on Unit, so one loop runs for as long as felulet stays composed and is cancelled
        // when it leaves.
        LaunchedEffect(Unit) {
            val szdb = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            while (true) {
                val s = szdb.format(Date())
                setTora(s)
                // Counts as online only when onlinee() returns exactly 1; a null szinkronszerv
                // reads as offline.
                setOnline(App.szinkronszerv?.onlinee() == 1)
                delay(1000)
            }
        }
        Box(Modifier.fillMaxSize().background(Color(0xFF333333)),contentAlignment = Alignment.TopStart) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                felsosav()
                // weight(1f) gives the bill whatever height the fixed rows leave.
                szamla(Modifier.fillMaxWidth().weight(1f).padding(8.dp, 8.dp, 8.dp, 0.dp))
                Row(Modifier.fillMaxWidth().padding(8.dp, 8.dp, 8.dp, 0.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    racs(Modifier.width(196.dp))
                    osszegek(Modifier.weight(1f).height(286.dp))
                }
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The Box keeps its weight even when the button is hidden, so the Fizet button
                    // keeps its width and position.
                    Box(Modifier.weight(1f),contentAlignment = Alignment.TopStart) { if (jogos.elonyugta != 0 && vipmod == null) FeketeGomb(App.szava("Előnyugta"), !folyamatban, 0, 48, false, 16) { elonyugta_Click() } }
                    Box(Modifier.weight(1.4f),contentAlignment = Alignment.TopStart) { FeketeGomb(App.szava(if (szemelyzetfizet) "Személyzet Fizet" else "Fizet"), nagyfizetenabled && !folyamatban, 0, 48, false, 18, false, true) { nagyfizet_Click() } }
                }
            }
            // Drawn last in the Box, so it covers the whole screen while folyamatban is set.
            keremvarjon(folyamatban)
        }
    }

}
