/*
 * Draws a fixed-width dropdown panel with an optional search field, a scrollable list of filtered
 * items, a two-line divider and an Ok/Cancel button row. The search text and the selected id live
 * in caller-owned states, so typing and tapping only write those states and recomposition redraws
 * the panel. Ok reports the selected id, and Cancel just calls the caller's handler. Callback
 * objects are remembered by their inputs, so the same instances are reused across recompositions.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The full lista only sets the panel height, while szurt supplies the rows actually shown.
 */
@Composable
internal fun BoxWithConstraintsScope.DropdownWindowContent(
    lista: List<Pair<Long, String>>,
    vankereso: Boolean,
    keresoState: MutableState<String>,
    szurt: List<Pair<Long, String>>,
    kijeloltState: MutableState<Long?>,
    ok: (Long) -> Unit,
    megsem: () -> Unit
) {
    // A panel a teljes listához igazodik, de legfeljebb a rendelkezésre álló magasság 40 dp híján
    val magassag = minOf(
        (lista.size * 45).dp + ((if (vankereso) 58 else 2).dp + 70.dp + 4.dp),
        maxHeight - 40.dp
    )
    // The height uses magassag from above: for example, 10 items with search give 450+58+70+4 =
    // 582 dp, so in a box 500 dp tall the panel is 460 dp and the list scrolls.
    val panel = Modifier
        .width(300.dp)
        .height(magassag)
        .clip(RoundedCornerShape(5.dp))
        .background(Color(190, 190, 190))
        .border(2.dp, Color.Black, RoundedCornerShape(5.dp))
        .nemvillanokatt()
    Column(modifier = panel) {
        if (vankereso) {
            // The callback is remembered per state object, so a new one is built only if the
            // caller passes a different state.
            val keresoCallback = remember(keresoState) { DropdownSearchCallback(keresoState) }
            bevitelimezo(
                "",
                keresoState.value,
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
                helyorzo = App.szava("Keresés"),
                rendez = TextAlign.End,
                kep = R.drawable.szurimage,
                valtozas = keresoCallback
            )
        }
        // weight(1f) lets the list take whatever height the search field, the dividers and the 68
        // dp button row leave over.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(start = 2.dp, top = 2.dp, end = 2.dp),
            content = DropdownListContent(szurt, kijeloltState)
        )
        // A black line followed by a white 1 dp line forms the divider above the buttons.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp)
                .height(1.dp)
                .background(Color.Black)
        )
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp)
                .height(1.dp)
                .background(Color.White)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp)
                .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            // The callback is also keyed on ok, so a new handler from the caller replaces the old
            // callback instance.
            val okCallback = remember(kijeloltState, ok) { DropdownOkCallback(kijeloltState, ok) }
            // The button is enabled only while an id is selected, and its callback reads that id
            // with !!.
            kisgomb(
                App.szava("Ok"),
                130,
                enabled = kijeloltState.value != null,
                katt = okCallback
            )
            val megsemCallback = remember(megsem) { DropdownMegsemCallback(megsem) }
            kisgomb(
                App.szava("Mégsem"),
                130,
                katt = megsemCallback
            )
        }
    }
}
