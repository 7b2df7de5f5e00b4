package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val szurkefel = Brush.verticalGradient(
    0.00f to Color(0xFF777777),
    0.49f to Color(0xFF494949),
    0.50f to Color(0xFF3C3C3C),
    1.00f to Color(0xFF303030)
)

private val nemfel = Brush.verticalGradient(
    0.00f to Color(0xFFE39671),
    0.49f to Color(0xFFCE470C),
    0.50f to Color(0xFF96330F),
    1.00f to Color(0xFF5E2413)
)

private val igenfel = Brush.verticalGradient(
    0.00f to Color(0xFF7196E3),
    0.49f to Color(0xFF0C47CE),
    0.50f to Color(0xFF0F3396),
    1.00f to Color(0xFF13245E)
)

@Composable
fun FeketeGomb(
    szoveg: String,
    enabled: Boolean,
    szelesseg: Int,
    magassag: Int = 50,
    aktiv: Boolean = false,
    betumeret: Int = 18,
    stilldown: Boolean = false,
    piros: Boolean = false,
    szurke: Boolean = false,
    nyil: Boolean = false,
    kek: Boolean = false,
    zold: Boolean = false,
    duplavedelem: Boolean = true,
    katt: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val allandoPressed by interactionSource.collectIsPressedAsState()
    val pressed = remember { mutableStateOf(false) }
    val lebegveLenyomva = allandoPressed || pressed.value
    // Lets the long-lived pointerInput blocks call the latest katt.
    val currentKatt = rememberUpdatedState(katt)
    val coroutineScope = rememberCoroutineScope()

    // Order decides precedence: disabled overrides everything, then aktiv, piros, kek and zold.
    // Grey is used only when none of these apply and szurke or nyil is set.
    val bgBrush = when {
        !enabled -> fruitszin.feketeGombDisabled
        aktiv -> if (lebegveLenyomva) fruitszin.feketeGombAktiv1 else fruitszin.feketeGombAktiv2
        piros -> if (lebegveLenyomva) fruitszin.feketeGombPiros2 else fruitszin.feketeGombPiros1
        kek -> if (lebegveLenyomva) fruitszin.feketeGombKek2 else fruitszin.feketeGombKek1
        zold -> if (lebegveLenyomva) fruitszin.feketeGombZold2 else fruitszin.feketeGombZold1
        !szurke && !nyil -> if (lebegveLenyomva) fruitszin.feketeGombBrush2 else fruitszin.feketeGombBrush1
        else -> if (lebegveLenyomva) fruitszin.feketeGombSzurke2 else fruitszin.feketeGombSzurke1
    }

    // A szelesseg of zero or less fills the available width.
    val baseModifier = Modifier
        .then(if (szelesseg > 0) Modifier.width(szelesseg.dp) else Modifier.fillMaxWidth())
        .height(magassag.dp)

    val actionModifier = if (stilldown) {
        // Fires the click as soon as the button goes down
        Modifier.pointerInput(enabled) {
            detectTapGestures(
                onPress = {
                    if (enabled) {
                        pressed.value = true
                        // Launched separately so the detector goes straight on to wait for the
                        // release, and the pressed look lasts as long as the finger is down.
                        coroutineScope.launch { currentKatt.value() }
                        tryAwaitRelease()
                        pressed.value = false
                    }
                }
            )
        }
    } else {
        // Fires the click when the press is released on the button
        Modifier.pointerInput(enabled) {
            detectTapGestures(
                onPress = {
                    if (enabled && !(duplavedelem && pressed.value)) {
                        pressed.value = true
                        // tryAwaitRelease returns false when the gesture is cancelled, for example
                        // by the pointer leaving the button. In that case no click fires.
                        val elengedve = tryAwaitRelease()
                        pressed.value = false
                        if (elengedve) {
                            currentKatt.value()
                        }
                    }
                }
            )
        }
    }

    Box(
        modifier = baseModifier
            .clip(RoundedCornerShape(5.dp))
            .background(bgBrush)
            .border(1.dp, Color.Black, RoundedCornerShape(5.dp))
            .then(actionModifier)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        if (nyil) {
            Canvas(modifier = Modifier.size(42.dp, 24.dp)) {
                val base = 42f
                // The canvas is 42dp wide, so s is pixels per dp; at density 2.75 it is 115.5 / 42
                // = 2.75.
                val s = size.width / base
                val px = { value: Int -> value * s }

                // Left-pointing arrow on a 42 x 24 grid
                val path = Path().apply {
                    moveTo(px(0), px(12))
                    lineTo(px(21), px(0))
                    lineTo(px(21), px(6))
                    lineTo(px(42), px(6))
                    lineTo(px(42), px(18))
                    lineTo(px(21), px(18))
                    lineTo(px(21), px(24))
                    close()
                }

                drawPath(
                    path = path,
                    color = if (lebegveLenyomva) fruitszin.feketeGombSzurkeBetu else Color.Black
                )
            }
        } else {
            // Keyed on szoveg and betumeret, so new text starts again from the full betumeret.
            val startSizeState = remember(szoveg, betumeret) { mutableStateOf(betumeret.toFloat()) }
            var currentSize by startSizeState

            Text(
                text = szoveg,
                color = if (szurke && enabled)
                    (if (lebegveLenyomva) fruitszin.feketeGombSzurkeBetu else Color.Black)
                else Color.White,
                fontSize = currentSize.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = (currentSize * 1.1f).sp,
                softWrap = true,
                maxLines = 2,
                onTextLayout = { result ->
                    // Shrinks the font while the text overflows or a line breaks inside a word
                    var hasBadHyphenation = false
                    for (i in 0 until result.lineCount - 1) {
                        val lineEnd = result.getLineEnd(i)
                        // A break at the very end of the text has no next character to inspect.
                        if (lineEnd > 0 && lineEnd < szoveg.length) {
                            val lastChar = szoveg[lineEnd - 1]
                            val nextChar = szoveg[lineEnd]
                            // A break between two non-space characters splits a word, unless the
                            // line ends in a hyphen.
                            if (!lastChar.isWhitespace() && !nextChar.isWhitespace() && lastChar != '-') {
                                hasBadHyphenation = true
                            }
                        }
                    }

                    val overflow = result.hasVisualOverflow || hasBadHyphenation
                    if (overflow && currentSize > 10f) {
                        // Each step changes state, which triggers a new layout and another check.
                        // It stops once the text fits or reaches 10sp, so 18sp shrinks at most 8
                        // times.
                        currentSize -= 1f
                    }
                }
            )
        }
    }
}
