package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

class asztalterkep : FruitForm() {

    private var extraborform: extrabor? by mutableStateOf(null)

    /**
     * Kisebb, szürke gombot csinál
     */
    @Composable
    private fun szurkegomb(
        ikon: Int,
        modifier: Modifier = Modifier,
        aktiv: Boolean = true,
        kiemelt: Boolean = false,
        katt: () -> Unit
    ) {
        // kiemelt takes precedence over aktiv for the colour, but a highlighted button with aktiv
        // false still ignores clicks.
        val szin = if (kiemelt)
            fruitszin.feketeGombAktiv2
        else
            SolidColor(Color(if (aktiv) 0xFF73736F else 0xFFACACAC))
        // The click wrapper is remembered with aktiv and katt as keys, so it is rebuilt whenever
        // either changes and never keeps an outdated value.
        Box(
            modifier
                .fillMaxHeight()
                .background(szin)
                // inactive buttons ignore clicks
                .nemvillanokatt(remember(aktiv, katt) { { if (aktiv) katt() } }),
            Alignment.Center
        ) {
            Image(
                painterResource(ikon),
                null,
                Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )
        }
    }

    private fun extraborravalo_Click() {
        try {
            // When the extraborravalo permission is 0, no form is opened.
            if (jogos.extraborravalo == 0)
                return
            // The close callback resets the state to null.
            extraborform = extrabor(this, {
                extraborform = null
            })
        } catch (e: Exception) {
            // If e.message is null, the text starts with "null".
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    private fun beallitasokclick() {
        beallitasok.megnyit(this)
    }

    private fun adminclick() {
        admin.megnyit(this)
    }
}
