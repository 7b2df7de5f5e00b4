package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Input dialog that presents a title, an editable field and two buttons inside a popup box.
@Composable
fun inputbox(
    cim: String,
    ertek: String,
    jelszo: Boolean,
    valtozas: (String) -> Unit,
    ok: () -> Unit,
    megsem: () -> Unit,
    tipus: KeyboardType = KeyboardType.NumberPassword
) {
    felugro(500, 260) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                cim,
                color = fruitszin.sotetszurke,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            // inputbox keeps no copy of the text, so edits reach the caller only through valtozas.
            // tipus defaults to NumberPassword, so callers that need letters must pass another
            // KeyboardType.
            bevitelimezo(
                "",
                ertek,
                Modifier.fillMaxWidth(),
                tipus,
                false,
                jelszo,
                valtozas = valtozas
            )
            // Takes up all the height the title and field leave free, which pushes the button row
            // to the bottom of the popup.
            Spacer(Modifier.weight(1f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons share the same width, so the row stays symmetric under the centred
                // column.
                FeketeGomb(App.szava("Ok"), feher = true, meret = 150, katt = { ok() })
                FeketeGomb(App.szava("Mégsem"), feher = true, meret = 150, katt = { megsem() })
            }
        }
    }
}
