package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

//-------------------------------------- mezők
/**
 *  címkés, keretes beviteli mező
 * @param valtozas   a szöveg változásakor hívódik, védett módon
 */
@Composable
fun bevitelimezo(cimke: String, ertek: String, modifier: Modifier, tipus: KeyboardType = KeyboardType.Text,
                 enabled: Boolean = true, jelszo: Boolean = false, helyorzo: String = "",
                 rendez: TextAlign = TextAlign.Center,
                 kep: Int? = null, kesz: (() -> Unit)? = null, tobbsoros: Boolean = false, valtozas: (String) -> Unit) {
    // The controller can be null, hence the safe call when hiding.
    val billentyuzet = LocalSoftwareKeyboardController.current
    val fokusz = LocalFocusManager.current
    // A single-line row gets a fixed 56dp height. A multiline row takes its height from the
    // caller's modifier, so that modifier must bound it.
    val keret: Modifier =
        if (tobbsoros) {
            modifier
        } else {
            modifier.height(56.dp)
        }
    val elrendezes =
        if (tobbsoros) {
            Alignment.Top
        } else {
            Alignment.CenterVertically
        }

    Row(
        modifier = keret,   // külső keret
        verticalAlignment = elrendezes,
        horizontalArrangement = Arrangement.Start
    ) {
        // An empty label drops the Text and its 5dp end padding, so the field starts at the row
        // edge.
        if (cimke != "") {
            Text(cimke, fontSize = 16.sp,
                modifier = Modifier.padding(end = 5.dp),
                fontWeight = FontWeight.Bold,
                color = fruitszin.sotetszurke)
        }
        BasicTextField(
            value = ertek,      // szöveg
            onValueChange = { vedett { valtozas.invoke(it) } },            // event
            modifier = Modifier
                .weight(1f)
                .then(if (tobbsoros) {
                    Modifier.fillMaxHeight()
                } else {
                    // The 40dp field sits vertically centred in the 56dp row.
                    Modifier.height(40.dp)
                })
                .background(Color.White)
                .border(1.dp,Color.Black),       // BEVITEL MEZŐ
            enabled = enabled,
            readOnly = false,
            textStyle =
                TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold, color = fruitszin.sotetszurke, textAlign = rendez),
            keyboardOptions = KeyboardOptions(
                keyboardType = tipus,
                imeAction = if (tobbsoros) {
                    // In multiline mode Enter inserts a newline, so onDone and kesz are not
                    // triggered by the IME.
                    ImeAction.Default
                } else {
                    ImeAction.Done
                }),
            keyboardActions = KeyboardActions(onDone = {
                if (kesz != null) {
                    kesz.invoke()
                } else {
                    billentyuzet?.hide() // Billentyűzet eltűntetése Done gombnál.
                    fokusz.clearFocus()
                }
            }),
            singleLine = !tobbsoros,
            visualTransformation = if (jelszo) {
                // The masking is visual only. ertek and valtozas still carry the plain text.
                PasswordVisualTransformation()
            } else {
                VisualTransformation.None
            },
            // ikon, helyőrző és maga a szövegmező egymásra rétegezve
            decorationBox = { mezo: @Composable () -> Unit ->
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The icon is pinned to the vertical centre even in multiline mode, while the
                    // text starts at the top.
                    if (kep != null) {
                        Image(
                            painter = kepfesto(kep),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 3.dp)
                                .size(24.dp)
                                .align(Alignment.CenterStart)
                        )
                    }
                    // The placeholder is drawn before the field in the same Box, so the field sits
                    // on top of it. It only shows while the value is empty, and it is always
                    // centred, whatever rendez says.
                    if (ertek == "") {
                        if (helyorzo != "") {
                            Text(
                                text = helyorzo,
                                fontSize = 14.sp,
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .align(Alignment.Center),
                                color = Color(0xFFB2B2C0),
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    Box(
                        modifier =
                            Modifier
                                .fillMaxSize().padding(
                                    start = if (kep != null) {
                                        // 30dp leaves room for the icon: 3dp start padding, plus
                                        // the 24dp icon, plus a 3dp gap. Without an icon, only a
                                        // 6dp inset from the border remains.
                                        30.dp
                                    } else {
                                        6.dp
                                    },
                                    top = if (tobbsoros) 6.dp else 0.dp,
                                    end = 6.dp
                                ),
                        contentAlignment = if (tobbsoros) {
                            Alignment.TopStart
                        } else {
                            Alignment.CenterStart
                        }
                    ) {
                        // propagateMinConstraints passes the full width down to the text field.
                        // The field then spans the whole row, so rendez alignment and taps work
                        // across the full width, not just over the typed text.
                        Box(
                            modifier = if (tobbsoros) {
                                Modifier.fillMaxSize()
                            } else {
                                Modifier
                                    .fillMaxWidth()
                                    .wrapContentHeight()
                            },
                            contentAlignment = Alignment.TopStart,
                            propagateMinConstraints = true
                        ) {
                            mezo()
                        }
                    }
                }
            }
        )
    }
}
