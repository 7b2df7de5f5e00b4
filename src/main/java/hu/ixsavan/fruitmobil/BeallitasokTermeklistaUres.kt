/*
 * Shows the single centered message for an empty settings product list: a prompt to pick a
 * category or search when neither is set, otherwise a no-results notice, both passed through
 * App.szava.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.BeallitasokTermeklistaUres(beallitasok: beallitasok) {
    Text(
        text = App.szava(
            if ((beallitasok.fokatkijelolt == null && beallitasok.termekkeres.trim() == "")
            ) "Válasszon kategóriát vagy keressen!" else "Nincs találat."
        ),
        modifier = Modifier.let {
            it.fillMaxWidth().padding(20.dp)
        },
        color = Color(0xff5f5f5f),
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )
}
