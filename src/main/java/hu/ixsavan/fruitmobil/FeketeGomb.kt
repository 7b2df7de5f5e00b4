/*
 * Builds the app's shared Compose controls: buttons with their own pressed-state backgrounds,
 * labelled text fields, checkboxes and yes/no toggles, single- and multi-choice dropdowns, dimmed
 * popups, and a colour picker that saves twelve colours to settings and to a database table. Most
 * click handlers run through vedett, which catches any Exception and passes its message and stack
 * trace to globals.hiba; kisgomb also goes through egykatt, which runs the handler only when
 * kattintasvedo.mehet() returns true. The dropdowns keep an open flag in local state and compose
 * the popup window only while it is true. teljeskepernyosablak creates a ComponentDialog when it
 * enters composition and dismisses it in onDispose, so clearing that flag closes the window.
 * Images come from kepfesto, which uses a cached bitmap when kepcache has one.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import hu.ixsavan.fruitmobil.R
import kotlin.Pair
import kotlin.math.roundToInt
import kotlin.text.replace
import kotlin.text.split
import kotlin.text.trim
import kotlinx.coroutines.launch

/**
 * A többválasztós lenyíló ablakának tartalma: a választható elemek listája,
 * alatta az Ok és a Mégsem gomb.
 */
private fun lenyilotobbBoxContent(
    lista: List<Pair<Long, String>>,
    valasztott: SnapshotStateList<Long>,
    utolso: MutableState<Long>,
    nyitva: MutableState<Boolean>,
    valaszt: (List<Long>, Long) -> Unit
): @Composable BoxWithConstraintsScope.() -> Unit = {
    val magassag = minOf(lista.size.dp * 45 + 76.dp, maxHeight - 40.dp)
    val keret =
        Modifier.width(300.dp).height(magassag).clip(RoundedCornerShape(5.dp))
            .background(Color(190, 190, 190))
            .border(2.dp, Color.Black, RoundedCornerShape(5.dp))
            .nemvillanokatt()

    Column(modifier = keret, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // weight(1f) gives the list whatever height is left after the two separator lines and the
        // 68dp button row, so long lists scroll. The panel height above is min(count × 45dp +
        // 76dp, maxHeight − 40dp), and 45dp is the height of one FruitGrid5sor row. For example, 4
        // items give 256dp, but in a 200dp-high container the panel is 160dp tall.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(start = 2.dp, top = 2.dp, end = 2.dp)) {
            // Each row reads its selected state from the snapshot list, so adding or removing an
            // id recomposes only the rows that read it.
            items(lista.size) { i ->
                val (valor, szoveg) = lista[i]
                val kivalasztott = valasztott.contains(valor)
                // The lambda is remembered per list, value and utolso, so the row keeps the same
                // click handler across recompositions. A tap toggles membership and always records
                // the id as the last one touched, even when the tap deselects it.
                val onClick = remember(valasztott, valor, utolso) {
                    {
                        if (valasztott.contains(valor)) valasztott.remove(valor) else valasztott.add(valor)
                        utolso.value = valor
                    }
                }
                // Selected rows draw the active background image and white text.
                FruitGrid5sor(szoveg, kivalasztott, katt = onClick)
            }
        }

        // A black 1dp line and a white 1dp line stacked between the list and the buttons.
        Box(Modifier.fillMaxWidth().padding(horizontal = 2.dp).height(1.dp).background(Color.Black))
        Box(Modifier.fillMaxWidth().padding(horizontal = 2.dp).height(1.dp).background(Color.White))
        Row(modifier = Modifier.fillMaxWidth().height(68.dp)
            .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
            // Ok is enabled only while at least one id is selected. It closes the panel first,
            // then reports the ids in list order, not in tap order, together with the last toggled
            // id. For example, with list ids [3, 7, 9] and taps on 9 and then on 3, it calls
            // valaszt([3, 9], 3). An exception thrown by valaszt is caught by vedett.
            kisgomb(App.szava("Ok"), 130, enabled = valasztott.isNotEmpty()) {
                nyitva.value = false
                vedett { valaszt(lista.map { it.first }.filter { valasztott.contains(it) }, utolso.value) }
            }
            // Mégsem only closes the panel. The working selection lives in state that is recreated
            // on the next opening, so the changes are discarded.
            val megsemGomb = remember(nyitva) { { nyitva.value = false } }
            kisgomb(App.szava("Mégsem"), 130, katt = megsemGomb)
        }
    }
}

/**
 * Grey two-tone fill with a hard step at the midpoint, because the 0.49 and 0.50 stops jump
 * between colours. checkbox2 uses it as the base of both halves.
 */
private val szurkefel = Brush.verticalGradient(
    0.00f to Color(0xFF777777),
    0.49f to Color(0xFF494949),
    0.50f to Color(0xFF3C3C3C),
    1.00f to Color(0xFF303030)
)

/**
 * Orange two-tone fill, faded in over the "Nem" half of checkbox2 while the value is false.
 */
private val nemfel = Brush.verticalGradient(
    0.00f to Color(0xFFE39671),
    0.49f to Color(0xFFCE470C),
    0.50f to Color(0xFF96330F),
    1.00f to Color(0xFF5E2413)
)

/**
 * Blue two-tone fill, faded in over the "Igen" half of checkbox2 while the value is true.
 */
private val igenfel = Brush.verticalGradient(
    0.00f to Color(0xFF7196E3),
    0.49f to Color(0xFF0C47CE),
    0.50f to Color(0xFF0F3396),
    1.00f to Color(0xFF13245E)
)

/**
 * Button whose background brush is chosen in this order: disabled, then aktiv, piros, kek, zold,
 * then the default brush when neither szurke nor nyil is set, and grey otherwise. The click fires
 * on press when stilldown is set and on release otherwise. szelesseg ≤ 0 fills the available
 * width. With nyil set, a scaled arrow is drawn instead of the text. The text shrinks by 1sp per
 * layout pass until it fits on at most two lines.
 */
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
    // The pressed look is on while either the interaction source reports a press or the gesture
    // handler below has set its own flag.
    val lebegveLenyomva = allandoPressed || pressed.value
    // The pointerInput blocks restart only when enabled changes, so they read katt through this
    // holder to call the latest lambda rather than the one captured when the block started.
    val currentKatt = rememberUpdatedState(katt)
    // Used only in stilldown mode, so that katt runs in its own coroutine while the press handler
    // goes on to wait for the release.
    val coroutineScope = rememberCoroutineScope()

    val bgBrush = when {
        !enabled -> fruitszin.feketeGombDisabled
        aktiv -> if (lebegveLenyomva) fruitszin.feketeGombAktiv1 else fruitszin.feketeGombAktiv2
        piros -> if (lebegveLenyomva) fruitszin.feketeGombPiros2 else fruitszin.feketeGombPiros1
        kek -> if (lebegveLenyomva) fruitszin.feketeGombKek2 else fruitszin.feketeGombKek1
        zold -> if (lebegveLenyomva) fruitszin.feketeGombZold2 else fruitszin.feketeGombZold1
        !szurke && !nyil -> if (lebegveLenyomva) fruitszin.feketeGombBrush2 else fruitszin.feketeGombBrush1
        else -> if (lebegveLenyomva) fruitszin.feketeGombSzurke2 else fruitszin.feketeGombSzurke1
    }

    // The width is fixed when szelesseg is positive, otherwise the button fills the parent's
    // width. The height is always magassag dp.
    val baseModifier = Modifier
        .then(if (szelesseg > 0) Modifier.width(szelesseg.dp) else Modifier.fillMaxWidth())
        .height(magassag.dp)

    // pointerInput is keyed on enabled, so the detector restarts with the current value whenever
    // enabling changes.
    val actionModifier = if (stilldown) {
        // Fires the click as soon as the button goes down
        Modifier.pointerInput(enabled) {
            detectTapGestures(
                onPress = {
                    if (enabled) {
                        // The pressed look stays on from the moment the finger goes down until it
                        // lifts or the gesture is cancelled.
                        pressed.value = true
                        // katt starts at once on press. It does not wait for the release and runs
                        // whether or not the finger lifts on the button.
                        coroutineScope.launch { currentKatt.value() }
                        // The return value is ignored here, because the click has already fired.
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
                        // when another handler consumes it, and then katt is not called.
                        val elengedve = tryAwaitRelease()
                        pressed.value = false
                        if (elengedve) {
                            // The release path calls katt directly, without vedett.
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
            // The arrow is drawn in a fixed 42 × 24dp area.
            Canvas(modifier = Modifier.size(42.dp, 24.dp)) {
                val base = 42f
                // One scale factor from the width is used for both axes, which keeps the 42:24
                // shape. For example, at a width of 84px, s = 2, so the grid point (21, 6) lands
                // at (42px, 12px).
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

                // The arrow shows the grey text colour while pressed and black otherwise.
                drawPath(
                    path = path,
                    color = if (lebegveLenyomva) fruitszin.feketeGombSzurkeBetu else Color.Black
                )
            }
        } else {
            // Keyed on the text and betumeret, so a new label or base size restarts at the full
            // size instead of keeping a size that was shrunk earlier.
            val startSizeState = remember(szoveg, betumeret) { mutableStateOf(betumeret.toFloat()) }
            var currentSize by startSizeState

            // Grey buttons that are enabled use black text, grey while pressed. Every other
            // combination uses white text.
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
                        // Every line except the last is checked at its end offset. A break between
                        // two non-space characters counts as a bad break unless the first
                        // character is '-'. For example, "Settings" broken as "Sett|ings" is bad,
                        // while "e-|mail" is accepted.
                        val lineEnd = result.getLineEnd(i)
                        if (lineEnd > 0 && lineEnd < szoveg.length) {
                            val lastChar = szoveg[lineEnd - 1]
                            val nextChar = szoveg[lineEnd]
                            if (!lastChar.isWhitespace() && !nextChar.isWhitespace() && lastChar != '-') {
                                hasBadHyphenation = true
                            }
                        }
                    }

                    val overflow = result.hasVisualOverflow || hasBadHyphenation
                    if (overflow && currentSize > 10f) {
                        // Changing currentSize recomposes the Text and triggers a new layout, so
                        // shrinking repeats 1sp per pass until nothing overflows or the size
                        // reaches the 10sp floor. Starting from 18sp, that is at most 8 passes.
                        // The line height follows at 1.1 × the size.
                        currentSize -= 1f
                    }
                }
            )
        }
    }
}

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
    // The keyboard controller may be null, so hiding the keyboard below is a safe call.
    val billentyuzet = LocalSoftwareKeyboardController.current
    val fokusz = LocalFocusManager.current
    // A single-line field forces the row to 56dp high. A multi-line field takes its height from
    // the caller's modifier.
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
        // The label is shown only when it is non-empty.
        if (cimke != "") {
            Text(cimke, fontSize = 16.sp,
                modifier = Modifier.padding(end = 5.dp),
                fontWeight = FontWeight.Bold,
                color = fruitszin.sotetszurke)
        }
        // The field is controlled: it shows only ertek, so typed text appears only if the caller
        // stores the value it receives through valtozas and passes it back. Exceptions in valtozas
        // are caught by vedett.
        BasicTextField(
            value = ertek,      // szöveg
            onValueChange = { vedett { valtozas.invoke(it) } },            // event
            modifier = Modifier
                .weight(1f)
                .then(if (tobbsoros) {
                    Modifier.fillMaxHeight()
                } else {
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
                    ImeAction.Default
                } else {
                    ImeAction.Done
                }),
            keyboardActions = KeyboardActions(onDone = {
                if (kesz != null) {
                    // When kesz is given, it replaces the default Done action, and the keyboard
                    // and focus are then left as they are.
                    kesz.invoke()
                } else {
                    billentyuzet?.hide() // Billentyűzet eltűntetése Done gombnál.
                    // Clearing focus after hiding the keyboard stops the field from taking the
                    // keyboard back.
                    fokusz.clearFocus()
                }
            }),
            singleLine = !tobbsoros,
            visualTransformation = if (jelszo) {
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
                    // The 24dp icon sits at the centre-left with 3dp inset. The text area below is
                    // padded by 30dp so the text starts after the icon.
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
                    // The placeholder is drawn only when the value is empty and a placeholder text
                    // exists. It is centred regardless of the rendez alignment.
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
                    // The start padding is 30dp with an icon and 6dp without one. Multi-line
                    // fields also get 6dp top padding and are anchored top-left, while single-line
                    // fields are vertically centred.
                    Box(
                        modifier =
                            Modifier
                                .fillMaxSize().padding(
                                    start = if (kep != null) {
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
                        // propagateMinConstraints passes this box's minimum size to the inner
                        // field, so the field is at least as wide as the box and a tap anywhere
                        // across the width reaches it.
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

/**
 * Tapping anywhere on the row reports the negated value. A disabled row is drawn at half opacity
 * and still receives taps, but ignores them.
 */
@Composable
fun checkbox(
    szoveg: String,
    ertek: Boolean,
    enabled: Boolean = true,
    valtozas: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .nemvillanokatt { if (enabled) valtozas(!ertek) }
            .alpha(if (enabled) 1f else 0.5f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A 45 × 50dp slot holds a light 29 × 27dp base square, with the checked or unchecked 27dp
        // square drawn over it, offset by 8 × 9dp.
        Box(
            modifier = Modifier.size(45.dp, 50.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Background square of the checkbox
            Box(
                modifier = Modifier
                    .size(29.dp, 27.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(
                                Color(0xFFC0C0C0),
                                Color(0xFFF5F5F5)
                            )
                        )
                    )
            )

            // Crossfades for 100ms between a light gradient square when checked and a dark
            // gradient square when unchecked.
            Crossfade(
                targetState = ertek,
                animationSpec = tween(100),
                label = "pipa",
            ) { bepipal ->
                Box(
                    contentAlignment = Alignment.Center
                ) {
                    if (bepipal) {
                        Box(
                            modifier = Modifier
                                .offset(x = 8.dp, y = 9.dp)
                                .size(27.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(
                                    brush = Brush.verticalGradient(
                                        listOf(
                                            Color(0xFF646464),
                                            Color(0xFFE7E7E7)
                                        )
                                    )
                                )
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .offset(x = 8.dp, y = 9.dp)
                                .size(27.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(
                                    brush = Brush.verticalGradient(
                                        listOf(
                                            Color(0xFF262626),
                                            Color(0xFF212121),
                                            Color(0xFF363636)
                                        )
                                    )
                                )
                        )
                    }
                }
            }
        }

        // weight(1f) lets the label take the rest of the row and wrap onto further lines. The row
        // grows past its 50dp minimum height when it does.
        Text(
            text = szoveg,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 4.dp),
            color = fruitszin.sotetszurke,
            fontSize = 14.sp
        )
    }
}

/**
 * The picture is fruiton when online is true and fruitoff otherwise. It is placed 12dp from the
 * left and felsosav.gombteto from the top inside a 63 × 66dp tap area.
 */
@Composable
fun fruitlogo(
    online: Boolean,
    katt: () -> Unit
) {

    val ftoleres = 12.dp
    val fmeret = Modifier
        .size(63.dp, 66.dp)

    Box(
        modifier = fmeret
            .nemvillanokatt { katt() },
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = kepfesto(
                if (online) R.drawable.fruiton
                else R.drawable.fruitoff
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(start = ftoleres, top = felsosav.gombteto)
                .size(34.dp, 40.dp)
        )
    }
}

// Click handler without the ripple indication
fun Modifier.nemvillanokatt(katt: () -> Unit = {}): Modifier = composed {
    // composed gives every modified element its own interaction source.
    val source = remember { MutableInteractionSource() }
    // No indication is passed, so taps show no ripple. Keying the lambda on katt keeps onClick
    // stable while the same lambda is passed. With the default empty katt, the modifier only
    // swallows taps, which the backdrops in this file rely on.
    this.clickable(interactionSource = source, indication = null, onClick = remember(katt) { { katt() } })
}
/**
 * Runs munka only when kattintasvedo.mehet() returns true, and then through the same exception
 * guard as vedett.
 */
fun egykatt(munka: () -> Unit) { if (kattintasvedo.mehet()) { vedett(munka) } }

fun vedett(munka: () -> Unit) {
    // Only Exception subclasses are caught. After reporting, the call returns normally, so the
    // caller continues as if munka had finished.
    try { munka() } catch (e: Exception) { globals.hiba(e.message + globals.stacktrace(e)) }
}

@Composable
fun keremvarjon(lathato: Boolean) { popupanim(lathato) { Box(Modifier.fillMaxSize().background(Color(0x7F000000)).nemvillanokatt()) {} } }

@Composable
fun popupanim(lathato: Boolean, tartalom: @Composable () -> Unit) {
    // Enter and exit are both 100ms fades, and the content stays composed until the exit fade has
    // finished.
    AnimatedVisibility(
        visible = lathato,
        enter = fadeIn(animationSpec = tween(100)),
        exit = fadeOut(animationSpec = tween(100)),
    ) {tartalom () }
}

@Composable
fun felugro(szelesseg: Int, magassag: Int, tartalom: @Composable BoxScope.() -> Unit) {
    // The backdrop swallows taps but does not close anything, so the caller must remove the popup
    // itself. The panel of szelesseg × magassag dp is centred and uses the framed grey background.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0x7F000000)).nemvillanokatt(),
        contentAlignment = Alignment.Center,
    ) { Box( modifier = Modifier.size(szelesseg.dp, magassag.dp).FruitHatter(3),
        contentAlignment = Alignment.TopStart,
    ) { tartalom() } }
}

// tipus 2: white background, 3: grey background with a black frame, anything else: grey background
fun Modifier.FruitHatter(tipus: Int): Modifier {
    // Every variant clips before it fills, so the background and the border follow the 5dp rounded
    // corners.
    val frm = RoundedCornerShape(5.dp)
    val ret = when (tipus) {
        2 -> clip(frm).background(Color.White)
        3 ->
            clip(frm)
                .background(Color(190, 190, 190))
                .border(2.dp, Color.Black, shape = frm)
        else -> clip(frm).background(Color(190, 190, 190))
    }
    return ret
}

fun Modifier.hullamos(allminusz: Float = 3f): Modifier {
    // Clips to the shape from hullamosalak(allminusz), then fills it with a top-to-bottom gradient
    // from grey 185 to grey 210.
    return clip(hullamosalak(allminusz)).background(
        Brush.verticalGradient(
            listOf(Color(185, 185, 185), Color(210, 210, 210))
        )
    )
}

@Composable
fun FruitGrid5sor(
    szoveg: String,
    kijelolt: Boolean,
    betumeret: Int = 15,
    behuzas: Int = 10,
    felkover: Boolean = true,
    katt: () -> Unit,
    ) {
    // A 45dp row with the plain or active background image stretched to fill it, and one line of
    // text indented by behuzas dp. The text is white when selected and black otherwise.
    Box(modifier = Modifier
        .fillMaxWidth()
        .height(45.dp)
        .nemvillanokatt { katt() },
        contentAlignment = Alignment.CenterStart) {
        Image(painter = kepfesto(if (kijelolt) R.drawable.sorhatter_aktiv else R.drawable.sorhatter),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        Text(szoveg,
            modifier = Modifier.padding(start = behuzas.dp),
            color = if (kijelolt) Color.White else Color.Black,
            fontSize = betumeret.sp, fontWeight = if (felkover) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1
            )
    }
}

/**
 * composed is needed because kepfesto is a composable function and a plain Modifier extension
 * cannot call it. A selected element is painted with the active row image, any other with the
 * plain colour.
 */
fun Modifier.kijelolthatter(kijelolt: Boolean, alap: Color):Modifier = composed{
    if (kijelolt) {
        this.paint(kepfesto(R.drawable.sorhatter_aktiv), contentScale = ContentScale.FillBounds)
    }
    else {
        background(alap)
    }
}

// Uses the cached bitmap when there is one, otherwise loads the drawable resource
@Composable
fun kepfesto(kp: Int) : Painter {
    // The cache is read on every composition. The BitmapPainter is remembered per bitmap object,
    // so an unchanged bitmap reuses the same painter. Without a cached bitmap, the drawable
    // resource is loaded.
    val bitmap = kepcache.bitmap(kp)
    return if(bitmap == null) painterResource(id = kp) else remember(bitmap) { BitmapPainter(bitmap) }
}

@Composable
fun kisgomb(
    szoveg: String,
    szelesseg: Int = 0,
    aktiv: Boolean = false,
    enabled: Boolean = true,
    betumeret: Int = 16,
    katt: () -> Unit
) {
    // The interaction source is also passed to clickable below, so nyomva follows real presses and
    // switches to the "_lent" images while the button is held down.
    val interaction = remember { MutableInteractionSource() }
    val nyomva = interaction.collectIsPressedAsState().value
    // Háttérkép az aktív és a lenyomott állapot szerint
    val kep = if (aktiv) {
        if (nyomva) R.drawable.kiskek_lent else R.drawable.kiskek
    } else {
        if (nyomva) R.drawable.kisszurke_lent else R.drawable.kisszurke
    }
    Box(
        modifier = Modifier
            .then(
                if (szelesseg > 0)
                    Modifier.width(szelesseg.dp)
                else
                    Modifier.fillMaxWidth()
            )
            .height(41.dp)
            .clip(RoundedCornerShape(5.dp))
            .border(1.dp, Color.Black, RoundedCornerShape(5.dp))
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = { egykatt(katt) }
            )
            .alpha(if (enabled) 1f else 0.4f),
        contentAlignment = Alignment.Center
    ) {
        // The background image is stretched to the button's size, with white text centred over it.
        Image(
            painter = kepfesto(kep),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        Text(
            text = szoveg,
            modifier = Modifier.padding(horizontal = 5.dp),
            color = Color.White,
            fontSize = betumeret.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun billentyugomb2(
    szoveg: String,
    szelesseg: Int = 50,
    tipus: Int = 0,
    aktiv: Boolean = false,
    katt: () -> Unit
) {
    val pss = remember { MutableInteractionSource() }
    val lenyomva by pss.collectIsPressedAsState()
    // The drawing and text are black only when the button is neither pressed nor active, and white
    // otherwise.
    val szin = if(!lenyomva && !aktiv) Color.Black else Color.White
    // Remembered per katt, so the same guarded click lambda is reused until katt changes.
    val vedett = remember(katt) {{vedett(katt)}}

    // The height is always 51dp. The width comes from szelesseg, 50 by default.
    val keret = Modifier
        .size(szelesseg.dp, 51.dp)
        .clip(RoundedCornerShape(5.dp))
        .clickable(interactionSource = pss, indication = null, onClick = vedett)

    Box(modifier = keret, contentAlignment = Alignment.Center) {
        // An active key gets a blue vertical gradient, which turns flat blue while pressed. An
        // inactive key uses the normal or the pressed background image.
        if(aktiv) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        if (lenyomva)
                            Brush.linearGradient(listOf(Color(0xFF7CA9FF), Color(0xFF7CA9FF)))
                        else
                            Brush.verticalGradient(listOf(Color(0xFF7CA9FF), Color(0xFF052B6C)))
                    )
            )
        }
        else Image(kepfesto(if(lenyomva) R.drawable.gombhatter_billentyu_lent else R.drawable.gombhatter_billentyu), null,Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds)
        // tipus 1-3: striped pattern, 4: plus sign, 5: minus sign
        if(tipus in 1..5) {
            // The draw lambda is remembered per colour and type, so it is rebuilt only when the
            // key changes colour or pattern.
            val szamozDraw = remember(szin,tipus) {{ i: DrawScope -> with(i) {
                when(tipus) {
                    // Six 3dp lines at y = 10, 16, 22, 28, 34 and 40dp (x × 6 + 10). Even rows
                    // span 10 to 40dp. Odd rows span 10 to 30dp for type 1, 15 to 35dp for type 2
                    // and 20 to 40dp for type 3. For example, x = 1 with type 2 draws from (15,
                    // 16) to (35, 16)dp.
                    1, 2, 3 -> for (x in 0 until 6) {
                        if (x % 2 == 0) i.drawLine(szin, Offset(10.dp.toPx(), ((x * 6 + 10).dp).toPx()), Offset(40.dp.toPx(), ((x * 6 + 10).dp).toPx()), 3.dp.toPx())
                        else i.drawLine(szin, Offset((if (tipus == 1) 10.dp else if (tipus == 2) 15.dp else 20.dp).toPx(), ((x * 6 + 10).dp).toPx()),
                            Offset((if (tipus == 1) 30.dp else if (tipus == 2) 35.dp else 40.dp).toPx(), ((x * 6 + 10).dp).toPx()), 3.dp.toPx())
                    }
                    // A plus sign: two 4dp strokes crossing at (25, 25)dp, each running from 12 to
                    // 38dp.
                    4 -> {
                        i.drawLine(szin, Offset(12.dp.toPx(), 25.dp.toPx()), Offset(38.dp.toPx(), 25.dp.toPx()), 4.dp.toPx())
                        i.drawLine(szin, Offset(25.dp.toPx(), 12.dp.toPx()), Offset(25.dp.toPx(), 38.dp.toPx()), 4.dp.toPx())
                    }
                    // A minus sign: the horizontal stroke of the plus alone.
                    5 -> i.drawLine(szin, Offset(12.dp.toPx(), 25.dp.toPx()), Offset(38.dp.toPx(), 25.dp.toPx()), 4.dp.toPx())
                }
            }}}
            // The canvas is always 50 × 51dp and centred, so the pattern coordinates do not follow
            // a different szelesseg.
            Canvas(modifier = Modifier.size(50.dp, 51.dp), onDraw = szamozDraw)
        }
        // The label is drawn over any pattern, in the same colour.
        if(szoveg != "") Text(szoveg, color = szin, fontSize = 16.sp, fontWeight = FontWeight.Bold,  textAlign = TextAlign.Center)
    }
}

// Logout confirmation: a dimmed backdrop, a dialog panel with the picture,
// the user name, the question and two buttons.
@Composable
fun logout(igen: () -> Unit, nem: () -> Unit) {
  // The context is needed to open the amoba screen from the picture's tap handler.
  val context = LocalContext.current

  // The backdrop swallows taps, so tapping outside the panel does not dismiss the dialog.
  Box(Modifier.fillMaxSize().background(Color(0x88000000)).nemvillanokatt(), Alignment.Center) {
    Box(Modifier.size(342.dp,203.dp).background(Color(0xff000000)), Alignment.TopStart) {
      // A white rounded panel inset by 10dp inside the 342 × 203dp black box, which leaves a 10dp
      // black frame.
      Box(Modifier.fillMaxSize().padding(10.dp).clip(RoundedCornerShape(5.dp)).background(Color.White))
      // Tapping the picture cancels the dialog and opens the amoba screen
      Image(kepfesto(R.drawable.kocsogalmanagy), null, contentScale = ContentScale.FillBounds, modifier = Modifier.offset(35.dp,40.dp).size(40.dp,48.dp).nemvillanokatt {
        // nem runs first. amoba.megnyit is then called only when the context is an Activity, and
        // any exception from either call is reported through globals.hiba.
        try {
          nem()
          (context as? Activity)?.let { amoba.megnyit(it) }
        }
        catch (e:Exception) {globals.hiba(e.message+globals.stacktrace(e))}
      })
      // The user name is limited to one line, 210dp wide.
      Text(globals.username,color = Color(0xff424242), fontWeight = FontWeight.Bold, fontSize = 18.sp, maxLines = 1, modifier = Modifier.offset(107.dp,40.dp).width(210.dp))
      Text(App.szava("Biztosan kijelentkezik?"),color = Color(0xff424242), fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.offset(107.dp,76.dp).width(210.dp))
      Box(Modifier.offset(25.dp,138.dp)) {
        // Each button is 133dp wide and placed by absolute offset inside the panel. Their clicks
        // pass through egykatt.
        kisgomb(App.szava("Igen"),133) { igen() }
      }
      Box(Modifier.offset(184.dp,138.dp)) {
        kisgomb(App.szava("Nem"),133) { nem() }
      }
    }
  }
}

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
    // The dialog is a 500 × 260dp panel on a backdrop that swallows taps, so only the two buttons
    // close it.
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
            // The field has no label and is always enabled. jelszo decides masking, and the
            // keyboard is numeric-password by default.
            bevitelimezo(
                "",
                ertek,
                Modifier.fillMaxWidth(),
                tipus,
                true,
                jelszo,
                valtozas = valtozas
            )
            // The spacer takes the remaining height, which pushes the buttons to the bottom of the
            // panel.
            Spacer(Modifier.weight(1f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                // These buttons fire on release, and Ok and Mégsem are called without the vedett
                // guard.
                FeketeGomb(App.szava("Ok"), enabled = true, szelesseg = 150, katt = { ok() })
                FeketeGomb(App.szava("Mégsem"), enabled = true, szelesseg = 150, katt = { megsem() })
            }
        }
    }
}

@Composable
fun lenyilo(
    lista: List<Pair<Long, String>>,
    aktid: Long?,
    modifier: Modifier,
    enabled: Boolean = true, valaszt: (Long) -> Unit
) {
    // The open flag is local, so the caller only learns of a choice through valaszt.
    var nyitva by remember { mutableStateOf(false) }

    Box(
        modifier = modifier.height(56.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        val source = remember { MutableInteractionSource() }

        // The whole 40dp field opens the list when tapped. When disabled, taps are ignored and the
        // text and triangle turn grey.
        Row(
            modifier = Modifier.fillMaxWidth().height(40.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color.White)
                .border(1.dp, Color.Black, RoundedCornerShape(5.dp))
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = enabled,
                    onClick = { nyitva = true },
                )
                .padding(start = 5.dp, bottom = 0.dp, top = 0.dp, end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows the label of the first item whose id equals aktid, or nothing when aktid is
            // null or not in the list.
            Text(
                text = lista.find { it.first == aktid }?.second ?: "",
                modifier = Modifier.weight(1f),
                color = if(enabled) fruitszin.sotetszurke else Color(0xFFB2B2C0),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )

            // downward-pointing triangle
            Canvas(modifier = Modifier.size(20.dp, 10.dp)) {
                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width, 0f)
                    lineTo(size.width / 2, size.height)
                    close()
                }

                drawPath(path, if(enabled) Color.Black else Color(0xFFB2B2C0))
            }
        }
    }

    // The dropdown window is composed only while open. Setting the flag to false removes it from
    // composition, and its dialog is then dismissed.
    if(nyitva) {
        // Both paths close the window first. ok then reports the chosen id through vedett.
        dropdownwindow(
            lista = lista,
            aktid = aktid,
            megsem = { nyitva = false },
            ok = {
                uj ->
                nyitva = false

                vedett { valaszt(uj) }
            }
        )
    }
}

@Composable
fun lenyilotobb(
    lista: List<Pair<Long, String>>,
    kijeloltek: List<Long>,
    modifier: Modifier,
    enabled: Boolean = true,
    valaszt: (List<Long>, Long) -> Unit
) {
    // A nyitás/csukás állapotát SAJÁT állapotváltozóban tartjuk.
    val nyiltState = remember { mutableStateOf(false) }
    // The delegate and the state object are both kept, because the close callback and the panel
    // content receive nyiltState itself.
    var nyilt by nyiltState
    Box(
        modifier =
            modifier
                .height(56.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        val nyilobukas = remember { MutableInteractionSource() }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color.White)
                    .border(1.dp, Color.Black, RoundedCornerShape(5.dp))
                    .clickable(interactionSource = nyilobukas, indication = null, enabled = enabled) { nyilt = true }
                    .padding(start = 5.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Labels of the selected items are joined with ", " in list order, and overlong text
            // ends in an ellipsis on one line.
            Text(
                text = lista.filter { it.first in kijeloltek }.joinToString(", ", transform = LenyiloTobbSecondText),
                modifier = Modifier.weight(1f),
                color = if (enabled) fruitszin.sotetszurke else Color(0xFFB2B2C0),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Canvas(modifier = Modifier.size(20.dp, 10.dp)) {
                val belsohasab =
                    Path().apply {
                        moveTo(0f, 0f)
                        lineTo(size.width, 0f)
                        lineTo(size.width / 2, size.height)
                        close()
                    }
                drawPath(belsohasab, if (enabled) Color.Black else Color(0xFFB2B2C0))
            }
        }
    }
    // A legördülő lista csak ilyenkor létezik a képernyőn
    if (nyilt) {
        // Remembered inside the if block, so it is recreated as a copy of kijeloltek on every
        // opening. Changes reach the caller only through Ok.
        val szerholvan = remember { mutableStateListOf<Long>().apply { addAll(kijeloltek) } }
        // Minden megnyitáskor a korábban kijelöltek közül az UTOLSÓ töltődik előre
        val elonezetkezdet =
            remember {
                // -1 is used when nothing was selected.
                mutableStateOf(kijeloltek.lastOrNull() ?: -1L)
            }
        // A tap outside the panel closes it; the panel lists the rows (a tap toggles one and
        // records it as the last one), then Ok and Mégsem. Ok passes the selected ids and the
        // last toggled id to valaszt.
        val bezar = remember(nyiltState) { LenyiloTobbCloseCallback(nyiltState) }
        // bezar is also passed as the dialog's cancel action, so cancelling the dialog, for
        // example with the back key, runs the same close path as a tap outside.
        teljeskepernyosablak(bezar = bezar) {
            // Taps on the backdrop call bezar. The panel itself carries a tap-swallowing modifier,
            // so taps inside it do not reach the backdrop.
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize().nemvillanokatt(bezar),
                contentAlignment = Alignment.Center,
                propagateMinConstraints = false,
                content = lenyilotobbBoxContent(lista, szerholvan, elonezetkezdet, nyiltState, valaszt)
            )
        }
    }
}

private fun lenyilotobbLambda58(state: MutableState<Boolean>) = (state as State<Boolean>).value
fun lenyilotobbLambda59(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun lenyilotobbLambda69(state: MutableState<Long>) = (state as State<Long>).value
fun lenyilotobbLambda70(state: MutableState<Long>, value: Long) { state.value = value }
/** Teljes képernyős Compose tartalom: saját ComponentDialog ablakba rajzol */
@Composable
fun teljeskepernyosablak(bezar: () -> Unit, tartalom: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // The dialog is built once, so bezar and the content are read through these holders, and later
    // recompositions still use the newest lambdas.
    val aktbezar = rememberUpdatedState(bezar)
    val akttartalom = rememberUpdatedState(tartalom)
    // Keyed on Unit, so the dialog is created once when the window enters composition and
    // dismissed when it leaves.
    DisposableEffect(Unit) {
        // A Context-burkolókon át az Activity keresése
        var act: Context = ctx
        // Walks the ContextWrapper chain until it reaches an Activity or a context that wraps
        // nothing.
        while (act !is Activity && act is ContextWrapper) act = act.baseContext
        val activity = act as? Activity
        // Without an Activity, or while it is finishing, no dialog is created, and nothing is
        // shown at all.
        val dialog = if (activity != null && !activity.isFinishing) {
            // The dialog uses a translucent, title-less full-screen theme, so the Compose content
            // controls the dimming.
            val d = ComponentDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            // Cancelling the dialog, such as with the back key, calls the latest close callback
            // inside vedett.
            d.setOnCancelListener { vedett { aktbezar.value() } }
            val cv = ComposeView(activity)
            // The content reads the holder when it composes, so it follows the newest lambda
            // passed in.
            cv.setContent { akttartalom.value() }
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the ComposeView fills the dialog in
            // both directions.
            d.setContentView(cv, ViewGroup.LayoutParams(-1, -1))
            // Showing the dialog is left to teljeskepernyosmutat.
            teljeskepernyosmutat(d)
            d
        } else null
        onDispose {
            // Exceptions from dismissing are swallowed, so disposal never fails.
            try { dialog?.dismiss() } catch (_: Exception) { }
        }
    }
}
/** Közös dropdown ablak – listából választás, legalább 10 elemnél keresővel */
@Composable
fun dropdownwindow(lista: List<Pair<Long, String>>, aktid: Long?, megsem: () -> Unit, ok: (Long) -> Unit) {
    // The pre-selected id starts at aktid and survives recompositions of this window.
    val kijelolt = remember { mutableStateOf<Long?>(aktid) }
    val kereso = remember { mutableStateOf("") }
    // The search field exists only for lists of 10 or more items.
    val vankereso = lista.size >= 10
    // A blank query leaves the full list. Otherwise the item texts and the query both pass through
    // globals.ekezetcsere and lowercase, then a substring match is applied. For example, the query
    // " Alma " keeps "Piros alma".
    val szurt = if (vankereso && kereso.value.trim() != "") {
        val nrm = globals.ekezetcsere(kereso.value).lowercase().trim()
        lista.filter { globals.ekezetcsere(it.second).lowercase().contains(nrm) }
    } else lista
    // megsem serves as the dialog's cancel action as well as the backdrop tap.
    teljeskepernyosablak(megsem) {
        BoxWithConstraints(Modifier.fillMaxSize().nemvillanokatt(megsem), contentAlignment = Alignment.Center) {
            // Receives the full and the filtered list together with the search and selection
            // state, and calls ok or megsem.
            DropdownWindowContent(lista, vankereso, kereso, szurt, kijelolt, ok, megsem)
        }
    }
}
fun dropdownwindowLambda75(state: MutableState<Long?>) = (state as State<Long?>).value
fun dropdownwindowLambda78(state: MutableState<String>) = (state as State<String>).value
/** A 12 tárolt szín ("szinek" beállítás), fehérrel kiegészítve */
fun tarolt_szinek(): List<Color> {
    // Missing settings count as an empty text.
    val s = App.beallitasok?.ertek("szinek") ?: ""
    // Line endings are normalised, and each line is read as comma-separated integers, of which the
    // first three give red, green and blue. A line that fails to parse or has fewer than three
    // parts is dropped. For example, "255, 0, 10" gives Color(255, 0, 10). An empty setting yields
    // no colours.
    val res = s.replace("\r", "").split('\n').mapNotNull { sor ->
        try {
            val parts = sor.split(',').map { it.trim().toInt() }
            Color(parts[0], parts[1], parts[2])
        } catch (_: Exception) { null }
    }.toMutableList()
    // The list is padded with white up to 12, and entries beyond the twelfth are dropped, so
    // callers always get exactly 12 colours.
    while (res.size < 12) res.add(Color.White)
    return res.take(12)
}
/** A tárolt színek mentése */
fun taroltszinekment(szinek: List<Color>) {
    try {
        // One "r,g,b" line per colour, the same format tarolt_szinek reads back.
        val s = szinek.joinToString("\n") { szinErtek(it) }
        // The in-memory settings are updated before the database.
        App.beallitasok?.put("szinek", s)
        val db = adatbazis.kapcsolat()
        // Updates the existing "szinek" row first, and inserts a new row with modo "1" only when
        // the update changed no rows. Any failure is reported through globals.hiba.
        if (adatbazis.ExecuteNonQuery(db, "UPDATE settings SET modo = ?, value = ? WHERE var = ?", "1", s, "szinek") == 0) adatbazis.ExecuteNonQuery(db, "INSERT INTO settings (var, value, modo) VALUES (?, ?, ?)", "szinek", s, "1")
    } catch (e: Exception) { globals.hiba(e.message + globals.stacktrace(e)) }
}
/** Egy szín a "szinek" beállítás sorának alakjában: "r,g,b", 0..255 összetevőkkel */
fun szinErtek(szin: Color): String =
    "" + (szin.red * 255).roundToInt() + "," + (szin.green * 255).roundToInt() + "," + (szin.blue * 255).roundToInt()

/**
 * Színválasztó ablak: 12 tárolt szín közül lehet választani, vagy RGB csúszkákkal keverni.
 *
 * @param alapszin A kezdetben beállított szín
 * @param ok       A kevert színnel hívódik az Ok gombra
 * @param megsem   A Mégsem gombra hívódik
 */
@Composable
fun szinvalaszt(alapszin: Color, ok: (Color) -> Unit, megsem: () -> Unit) {
    // Két szín egyezik, ha 0..255 skálán minden összetevőjük azonos
    fun egyezik(egyik: Color, masik: Color): Boolean =
        (egyik.red * 255).roundToInt() == (masik.red * 255).roundToInt() &&
            (egyik.green * 255).roundToInt() == (masik.green * 255).roundToInt() &&
            (egyik.blue * 255).roundToInt() == (masik.blue * 255).roundToInt()

    // Loaded once per dialog, so editing the swatches does not re-read the settings.
    val szinek = remember {
        mutableStateListOf<Color>().apply { addAll(tarolt_szinek()) }
    }

    // A kiválasztott tárolt szín indexe, -1 ha az alapszín nincs a tároltak között
    var aktborder by remember { mutableStateOf(szinek.indexOfFirst { egyezik(it, alapszin) }) }
    // The slider values are whole numbers from 0 to 255 kept as floats. For example, a red channel
    // of 0.5 becomes 128.
    var r by remember { mutableStateOf((alapszin.red * 255).roundToInt().toFloat()) }
    var g by remember { mutableStateOf((alapszin.green * 255).roundToInt().toFloat()) }
    var b by remember { mutableStateOf((alapszin.blue * 255).roundToInt().toFloat()) }

    // Kijelöli a tárolt színt, és betölti a csúszkákba
    fun kijelol(i: Int) {
        // Marks swatch i and copies its channels into the three sliders, so the mixed colour
        // becomes that swatch.
        aktborder = i
        r = (szinek[i].red * 255).roundToInt().toFloat()
        g = (szinek[i].green * 255).roundToInt().toFloat()
        b = (szinek[i].blue * 255).roundToInt().toFloat()
    }

    // The slider values are already whole, so toInt loses nothing.
    val kevert = Color(r.toInt(), g.toInt(), b.toInt())

    // The backdrop swallows taps, so only the buttons close the picker.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x7F000000))
            .nemvillanokatt(),
        contentAlignment = Alignment.TopCenter
    ) {
        Box(
            Modifier
                .padding(top = 150.dp)
                .width(500.dp)
                .height(485.dp)
                .FruitHatter(3)
        ) {
            // The 70dp bottom padding leaves room for the button row aligned to the bottom of the
            // panel.
            Column(
                Modifier
                    .padding(10.dp, 10.dp, 10.dp, 70.dp)
                    .fillMaxSize()
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .FruitHatter(2)
                ) {
                    Text(
                        App.szava("Válasszon színt!"),
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(top = 10.dp),
                        color = Color(0xFF333333),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )

                    // Tárolt színek: 2 sor, soronként 6
                    for (sor in 0 until 2) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp)
                                .height(60.dp)
                        ) {
                            for (oszlop in 0 until 6) {
                                // Row-major index into the 12 swatches. For example, row 1, column
                                // 2 gives index 8.
                                val i = sor * 6 + oszlop
                                // The 3dp border sits between the two paddings, so it frames the
                                // swatch without covering it. It is black only around the marked
                                // swatch.
                                Box(
                                    Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .padding(4.dp)
                                        .border(
                                            3.dp,
                                            if (aktborder == i) Color.Black else Color.Transparent,
                                            RoundedCornerShape(5.dp)
                                        )
                                        .padding(6.dp)
                                        .clip(RoundedCornerShape(5.dp))
                                        .background(szinek[i])
                                        .nemvillanokatt { kijelol(i) }
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }

                Row(
                    Modifier
                        .padding(top = 5.dp)
                        .fillMaxWidth()
                        .weight(1f)
                        .FruitHatter(2)
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        // RGB csúszkák: érték, szín, beállító
                        listOf(
                            Triple(r, Color.Red, { uj: Float -> r = uj }),
                            Triple(g, Color(0xFF00A000), { uj: Float -> g = uj }),
                            Triple(b, Color.Blue, { uj: Float -> b = uj })
                        ).forEach { (ertek, szin, valt) ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Values are rounded on every change, so the channels stay whole.
                                // For example, 127.6 becomes 128.
                                Slider(
                                    value = ertek,
                                    onValueChange = { valt(it.roundToInt().toFloat()) },
                                    modifier = Modifier.weight(1f),
                                    valueRange = 0f..255f,
                                    colors = SliderDefaults.colors(thumbColor = szin, activeTrackColor = szin)
                                )
                                Box(
                                    Modifier
                                        .padding(start = 10.dp)
                                        .width(50.dp)
                                        .height(50.dp)
                                        .border(2.dp, Color.Black, RoundedCornerShape(5.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Shows the channel value as a whole number next to its
                                    // slider.
                                    Text(
                                        ertek.toInt().toString(),
                                        color = Color(0xFF333333),
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }

                    // A kevert szín előnézete
                    Box(
                        Modifier
                            .padding(start = 10.dp)
                            .width(90.dp)
                            .height(120.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(kevert)
                            .border(2.dp, Color.Black, RoundedCornerShape(5.dp))
                    )
                }
            }

            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Ok saves all 12 swatches, even unchanged ones, and then passes the mixed colour
                // to ok.
                FeketeGomb(App.szava("Ok"), true, 133) {
                    taroltszinekment(szinek.toList())
                    ok(kevert)
                }
                // Mégsem discards swatch edits, because they are saved only by Ok.
                FeketeGomb(App.szava("Mégsem"), true, 133) {
                    megsem()
                }
                // A kijelölt tárolt szín helyére teszi a kevert színt
                FeketeGomb(App.szava("Hozzáadás"), aktborder != -1, 133) {
                    // The Hozzáadás button is enabled only while a swatch is marked. It overwrites
                    // that swatch in memory only, and the change is saved when Ok is pressed.
                    if (aktborder != -1) {
                        szinek[aktborder] = kevert
                    }
                }
            }
        }
    }
}

// Two colours match when their 8-bit red, green and blue channels are equal; alpha is ignored.
private fun egyezik(a: Color, b: Color): Boolean =
    Math.round(a.red * 255) == Math.round(b.red * 255) &&
            Math.round(a.green * 255) == Math.round(b.green * 255) &&
            Math.round(a.blue * 255) == Math.round(b.blue * 255)

@Composable
fun billentyuzetle(): KeyboardActions {
    // Read once while composing, so the returned actions act on this composition's focus manager
    // and keyboard.
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // On Done, focus is cleared and the keyboard, if there is a controller, is hidden.
    return KeyboardActions(
        onDone = {
            focusManager.clearFocus()
            keyboardController?.hide()
        }
    )
}

// Selects the colour at the given index and loads its 0..255 channel values into the sliders.
private fun kijelol(szinek: SnapshotStateList<Color>, index: MutableState<Int>, redLevel: MutableState<Float>, greenLevel: MutableState<Float>, blueLevel: MutableState<Float>, searchForIndex: Int) {
    index.value = searchForIndex
    redLevel.value = (szinek[index.value].red * 255).roundToInt().toFloat()
    greenLevel.value = (szinek[index.value].green * 255).roundToInt().toFloat()
    blueLevel.value = (szinek[index.value].blue * 255).roundToInt().toFloat()
}

/**
 * Kétállású kapcsoló címkével: a "Nem" és az "Igen" mező közül az értéknek megfelelő
 * színeződik be animálva. Kattintásra, ha engedélyezett, az érték ellentétére vált.
 */
@Composable
fun checkbox2(szoveg: String, ertek: Boolean, enabled: Boolean = true, magassag: Int = 50, valtozas: (Boolean) -> Unit) {
    // One size value drives the whole switch. With the default 50, each half is 55 × 50dp and the
    // pair is 110dp wide.
    val meret=magassag.toFloat()
    // A tap anywhere on the row reports the negated value when enabled. A disabled row is drawn at
    // half opacity and ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = meret.dp)
            .nemvillanokatt { if (enabled) valtozas(!ertek) }
            .alpha(if (enabled) 1f else 0.5f),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(szoveg, modifier = Modifier
            .weight(1f)
            .padding(top = 2.dp, end = 10.dp, bottom = 2.dp),
            color = Color(0xFF333333), fontSize = 16.sp,
            fontWeight = FontWeight.Bold)
        // Animates from 0 to 1 over 200ms when the value becomes true, and back to 0 when it
        // becomes false.
        val igennem by animateFloatAsState(if (ertek) 1f else 0f, animationSpec = tween(200), label = "igennem")
        Row(
            modifier = Modifier.size((meret*1.1f*2).dp, meret.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(modifier = Modifier.size((meret*1.1f).dp, meret.dp).background(szurkefel), contentAlignment = Alignment.Center) {
                // The orange overlay is fully visible when the value is false and fades out as the
                // animation moves towards 1.
                Box(modifier = Modifier.fillMaxSize().alpha(1f-igennem).background(nemfel))
                Text(App.szava("Nem"),
                    color= Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Box(modifier = Modifier.size((meret*1.1f).dp, meret.dp).background(szurkefel), contentAlignment = Alignment.Center) {
                // The blue overlay mirrors the other one: it fades in as the value turns true.
                Box(modifier = Modifier.fillMaxSize().alpha(igennem).background(igenfel))
                Text(App.szava("Igen"),
                    color= Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
