package hu.ixsavan.fruitmobil

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import kotlin.math.roundToInt

// Two colours match when their 8-bit red, green and blue channels are equal; alpha is ignored.
private fun egyezik(a: Color, b: Color): Boolean =
    Math.round(a.red * 255) == Math.round(b.red * 255) &&
            Math.round(a.green * 255) == Math.round(b.green * 255) &&
            Math.round(a.blue * 255) == Math.round(b.blue * 255)

@Composable
fun billentyuzetle(): KeyboardActions {
    // Read during composition because the onDone lambda runs later, outside it.
    val focusManager = LocalFocusManager.current
    // This may be null, so hiding is skipped then.
    val keyboardController = LocalSoftwareKeyboardController.current

    return KeyboardActions(
        onDone = {
            focusManager.clearFocus()
            keyboardController?.hide()
        }
    )
}

// Selects the colour at the given index and loads its 0..255 channel values into the sliders.
private fun kijelol(szinek: SnapshotStateList<Color>, index: MutableState<Int>, redLevel: MutableState<Float>, greenLevel: MutableState<Float>, blueLevel: MutableState<Float>, searchForIndex: Int) {
    // The index is stored before the reads below use it. An index outside szinek throws when read.
    index.value = searchForIndex
    // Channels are 0..1 floats, scaled and rounded to whole slider steps; for example, 0.5 becomes
    // 127.5, which rounds to 128.
    redLevel.value = (szinek[index.value].red * 255).roundToInt().toFloat()
    greenLevel.value = (szinek[index.value].green * 255).roundToInt().toFloat()
    blueLevel.value = (szinek[index.value].blue * 255).roundToInt().toFloat()
}
