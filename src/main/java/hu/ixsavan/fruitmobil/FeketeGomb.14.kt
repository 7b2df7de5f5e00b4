package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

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

    // The list is loaded once and kept across recompositions. Hozzáadás edits only this copy. It
    // is saved only on Ok, so Mégsem discards the replacements.
    val szinek = remember {
        mutableStateListOf<Color>().apply { addAll(tarolt_szinek()) }
    }

    // A kiválasztott tárolt szín indexe, -1 ha az alapszín nincs a tároltak között
    var aktborder by remember { mutableStateOf(szinek.indexOfFirst { egyezik(it, alapszin) }) }
    // Components are rounded to whole 0..255 steps, matching egyezik, so the sliders start on the
    // same values a stored color would load. For example, red 0.5 gives 127.5, which rounds to
    // 128.
    var r by remember { mutableStateOf((alapszin.red * 255).roundToInt().toFloat()) }
    var g by remember { mutableStateOf((alapszin.green * 255).roundToInt().toFloat()) }
    var b by remember { mutableStateOf((alapszin.blue * 255).roundToInt().toFloat()) }

    // Kijelöli a tárolt színt, és betölti a csúszkákba
    fun kijelol(i: Int) {
        // Setting the index moves the black border to the clicked slot. The sliders then take that
        // slot's rounded components.
        aktborder = i
        r = (szinek[i].red * 255).roundToInt().toFloat()
        g = (szinek[i].green * 255).roundToInt().toFloat()
        b = (szinek[i].blue * 255).roundToInt().toFloat()
    }

    // Color(Int, Int, Int) expects 0..255 per component. toInt() loses nothing here because r, g
    // and b only ever hold whole numbers.
    val kevert = Color(r.toInt(), g.toInt(), b.toInt())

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
            // same box.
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
                                // Gives indexes 0..11, e.g. row 1, column 2 gives 8. The stored
                                // list must hold at least 12 colors, or szinek[i] throws.
                                val i = sor * 6 + oszlop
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

                // weight(1f) lets the slider area take the height left after the stored-color
                // grid.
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
                FeketeGomb(App.szava("Ok"), true, 133) {
                    // The whole list is saved before the result is returned, even when no slot was
                    // replaced.
                    taroltszinekment(szinek.toList())
                    // Returns the mixed color, not necessarily a stored one. After a stored color
                    // is picked, the two are the same until a slider moves.
                    ok(kevert)
                }
                FeketeGomb(App.szava("Mégsem"), true, 133) {
                    megsem()
                }
                // A kijelölt tárolt szín helyére teszi a kevert színt
                FeketeGomb(App.szava("Hozzáadás"), aktborder != -1, 133) {
                    // The button is already disabled at -1, but this check keeps szinek[-1] from
                    // being reached.
                    if (aktborder != -1) {
                        // aktborder is not changed, so the border stays on the replaced slot,
                        // which now shows kevert.
                        szinek[aktborder] = kevert
                    }
                }
            }
        }
    }
}
