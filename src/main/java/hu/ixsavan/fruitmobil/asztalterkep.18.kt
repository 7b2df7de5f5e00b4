package hu.ixsavan.fruitmobil

import androidx.compose.animation.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.util.Locale

class asztalterkep : FruitForm() {

    //Adatstrukturák
    class asztaltypealap (asztalid : Long, nev : String, emelet : Int, posx: Double, posy: Double, meretx : Int, meretz : Int, alakzat : Int) {
        var asztalid : Long = asztalid
        /**
         * Setting a property backed by mutableStateOf triggers recomposition; asztalid, emelet and
         * the plain vars below do not.
         */
        var nev by mutableStateOf(nev)
        var posx by mutableStateOf(posx)
        var posy by mutableStateOf(posy)
        var meretx by mutableStateOf(meretx)
        var meretz by mutableStateOf(meretz)
        var emelet = emelet
        var alakzat by mutableStateOf(alakzat)
        var lathato by mutableStateOf(true)
        var szekszam = 4
        var jogszintek : String = ""
        var atulkeres : Int = 0
        var avip_id : Long? = null
        var kellment : Int = 0
        var nincsszerviz : Int = 0 //1, ha az asztal nincs szervizelve
        var torlendo : Int = 0 //1, ha az asztal törlendő
    }
    class listaasztal (
        val asztalid : Long,
        val nev : String,
        val status : Int,
        val asztalrendelesid : Long?
    )
    class asztaljogosultsagtype (val jogszintekid : Long, val jogszintnev : String){
        var nincsjoga by mutableIntStateOf(0)
        var rendeles by mutableIntStateOf(0)
        var fizetes by mutableIntStateOf(0)
    }
    class emelettype (var emeletid : Int, var emeletnev : String)
    class viptype (val ugyfelid : Long, val nev : String, val pinkod : String)

    private val aktemelet = mutableIntStateOf(1)
    /**
     * These lateinit holders must be assigned before any setter below runs, or the access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var keresoszoveg : MutableState<String>
    private lateinit var tora : MutableState<String>
    private lateinit var valtozas : MutableIntState
    private lateinit var aktszuro : MutableIntState
    /**
     * The setter accepts null, so every reader has to handle the case of no active table.
     */
    private lateinit var aktivasztal : MutableState<asztaltypealap?> //null is lehet!
    private lateinit var asztalnev : MutableState<String>
    private lateinit var szekszam : MutableState<String>
    private lateinit var nincsszerviz : MutableIntState
    private lateinit var vipkereso : MutableState<String>
    private lateinit var vipkijelolt : MutableState<Long?>
    private lateinit var emeletkijelolt : MutableIntState
    private lateinit var emeletnevmezo : MutableState<String>
    private lateinit var extraborform : MutableState<extrabor?>


    @Composable
    internal fun listacella(listaasztal: listaasztal){
        // Remembered per cell, so the flash colour survives recomposition.
        val flashanimacio = remember { Animatable(Color.Transparent) }
        val scope = rememberCoroutineScope()
        val cellabackground : Brush = when (listaasztal.status) {
            // The stops at 0.49 and 0.50 make a hard edge in the middle instead of a smooth blend.
            1 -> Brush.verticalGradient(
                colorStops = arrayOf(
                    0.0f to Color(0xFF78A3FD),
                    0.49f to Color(0xFF2F45BC),
                    0.50f to Color(0xFF13398B),
                    1.0f to Color(0xFF0C2E6D)
                )
            )
            2 -> Brush.verticalGradient(
                colorStops = arrayOf(
                    0.0f to Color(0xFF78FDA3),
                    0.49f to Color(0xFF2FBC45),
                    0.50f to Color(0xFF138B39),
                    1.0f to Color(0xFF0C6D2E)
                )
            )
            else -> SolidColor(Color.White)
        }
        // Only status 0 gets black text; every other status uses white.
        val fordsszoveg : Color = if (listaasztal.status == 0) Color.Black else Color.White
        // The flash background comes after the status background, so it is drawn on top of it.
        Box(modifier = Modifier
            .fillMaxSize()
            .background(cellabackground)
            .background(color = flashanimacio.value)
            .nemvillanokatt {
                // rövid villanás kattintáskor
                scope.launch {
                    // Both calls run in the same coroutine, so the fade back to transparent starts
                    // only after the grey has been reached.
                    flashanimacio.animateTo(Color.LightGray)
                    flashanimacio.animateTo(Color.Transparent)
                }
            }
            .padding(1.dp)
            ,
            contentAlignment = Alignment.Center){
            Text(text = kiemelt(listaasztal.nev,), color = fordsszoveg, fontSize = 12.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 3)
        }
    }

    // A keresett szövegrészt kiemeli a névben (kis- és nagybetűtől függetlenül)
    private fun kiemelt(nev : String): AnnotatedString {
        val keres = getKeresoszoveg().trim()
        // Searching only happens when getKereses() is on and the trimmed search text is not blank;
        // otherwise kezdo is -1 and the name comes back unstyled.
        val kezdo = if (getKereses() && keres != "") nev.lowercase(Locale.ROOT).indexOf(keres.lowercase(Locale.ROOT)) else -1
        if (kezdo < 0) return AnnotatedString(nev)
        return buildAnnotatedString {
            append(nev.substring(0, kezdo))
            withStyle(SpanStyle(color = Color(0xFFFF4081))) {
                // The trimmed length is used, so for nev "Terasz 5" and search text " ras ", kezdo
                // is 2 and only "ras" (positions 2 to 5) is coloured.
                append(nev.substring(kezdo, kezdo + keres.length))
            }
            append(nev.substring(kezdo + keres.length))
        }
    }

    //SETEK
    private fun setAktemelet(ertek : Int){aktemelet.intValue = ertek}
    private fun setKeresoszoveg(ertek : String){keresoszoveg.value = ertek}
    private fun setTora(ertek : String){tora.value = ertek}
    private fun setValtozas(ertek : Int){valtozas.intValue = ertek}
    private fun setAktszuro(ertek : Int){aktszuro.intValue = ertek}
    private fun setAktivasztal(ertek : asztaltypealap?){aktivasztal.value = ertek}
    private fun setAsztalnev(ertek : String){asztalnev.value = ertek}
    private fun setSzekszam(ertek : String){szekszam.value = ertek}
    private fun setNincsszerviz(ertek : Int){nincsszerviz.intValue = ertek}
    private fun setVipkereso(ertek : String){vipkereso.value = ertek}
    private fun setVipkijelolt(ertek : Long?){vipkijelolt.value = ertek}
    private fun setEmeletkijelolt(ertek : Int){emeletkijelolt.intValue = ertek}
    internal fun setEmeletnevmezo(ertek : String){emeletnevmezo.value = ertek}
    private fun setExtraborform(ertek : extrabor?){extraborform.value = ertek}

}
