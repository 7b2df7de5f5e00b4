/*
 * Shows a modal, full-screen message dialog drawn with Compose inside a ComponentDialog and passes
 * the pressed button to a callback. A shared companion list tracks the open dialogs of each
 * Activity. ShowDialog registers the instance on the UI thread, and valasz closes it, removes it
 * from the list, and runs the main callback and then any callbacks attached by matching repeat
 * requests. A repeat request with the same activity, type and text does not open a second dialog.
 * Button labels are chosen from tipus in init, and the layout measures the text and sizes the
 * dialog around it.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Collections

/**
 * valaszfv receives 1 from the igenszoveg button and 0 from the nemszoveg button or from
 * bezarmind. szelesseg is the dialog width in dp and betumeret the text size in sp. gombcsere
 * swaps the order of the buttons. extra is drawn below the text in an area based on extramagassag.
 */
class msg(private val ablak: Activity, private val uzenet: CharSequence, val tipus: msgtipus,
          private val szelesseg: Int = 410, private val betumeret: Int = 22,
          private val szurkekeret: Boolean = false, private val gombcsere: Boolean = false,
          private val extra: (@Composable () -> Unit)? = null, private val extramagassag: Int = 0,
          private val valaszfv: (Int) -> Unit) {

    companion object {
        /**
         * Iteration happens inside synchronized(nyitott) blocks, because a synchronizedList only
         * makes single calls atomic, and vannyitott and bezarmind can run off the UI thread.
         */
        private val nyitott: MutableList<msg> = Collections.synchronizedList(ArrayList())

        /**
         * Compares the activity with equals, while ShowDialog matches by identity. Answered
         * dialogs are not counted.
         */
        fun vannyitott(ablak: Activity): Boolean =
            synchronized(nyitott) { nyitott.any { it.ablak == ablak && !it.lezarva } }

        fun bezarmind(ablak: Activity) {
            // filter copies the matches under the lock before closing them. valasz removes entries
            // from nyitott, so looping over the live list would change it during iteration.
            synchronized(nyitott) { nyitott.filter { it.ablak == ablak } }
                .forEach { m -> ablak.runOnUiThread { m.valasz(0) } }
        }
    }

    /**
     * Stays null until ShowDialog builds the dialog, so valasz called earlier skips dismiss
     * through the safe call.
     */
    private var d: ComponentDialog? = null
    /**
     * Once true, valasz returns at once, and repeat lookups and vannyitott ignore this instance.
     */
    private var lezarva = false

    /**
     * These are Compose state, so changing a label after the dialog is shown recomposes the
     * buttons. An empty string hides that button.
     */
    var igenszoveg by mutableStateOf("")
    var nemszoveg by mutableStateOf("")
    /**
     * Callbacks from repeat ShowDialog calls. Each one receives the same answer, after valaszfv.
     */
    private val kapcsolt = ArrayList<(Int) -> Unit>()

    /**
     * Ok sets only igenszoveg, which gives one centred button. Types not listed leave both labels
     * empty.
     */
    init {
        when (tipus) {
            msgtipus.Ok -> igenszoveg = App.szava("Ok")
            msgtipus.OkMegsem -> { igenszoveg = App.szava("Ok"); nemszoveg = App.szava("Mégsem") }
            msgtipus.IgenNem -> { igenszoveg = App.szava("Igen"); nemszoveg = App.szava("Mégsem") }
            msgtipus.IgenNemm -> { igenszoveg = App.szava("Igen"); nemszoveg = App.szava("Nem") }
            msgtipus.UjraTovabb -> { igenszoveg = App.szava("Újra"); nemszoveg = App.szava("Tovább") }
            msgtipus.UjraMegsem -> { igenszoveg = App.szava("Újra"); nemszoveg = App.szava("Mégsem") }
            else -> {}
        }
    }

    fun ShowDialog() {
        ablak.runOnUiThread {
            // No dialog is shown for a finishing activity, and valaszfv is not called.
            if (ablak.isFinishing) { globals.hiba("uzenet (nincs ablak): " + uzenet); return@runOnUiThread }
            val s = uzenet.toString()
            val m = synchronized(nyitott) {
                nyitott.firstOrNull { it.ablak === ablak && it.tipus === tipus && !it.lezarva && it.uzenet.toString() == s }
            }
            if (m != null) {
                // azonos tartalmú, még nyitott dialógus → ne duplikáljon, csak a válasz-callback marad
                if (tipus === msgtipus.Ok || tipus === msgtipus.UjraTovabb || tipus === msgtipus.UjraMegsem) m.kapcsolt.add(valaszfv)
                else vedett { valaszfv(0) }
                return@runOnUiThread
            }
            // The translucent theme lets the composable draw its own dimmed backdrop. Because the
            // dialog is not cancelable, it only closes through valasz.
            val d = ComponentDialog(ablak, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            d.setCancelable(false)
            val cv = ComposeView(ablak)
            cv.setContent { felulet() }
            d.setContentView(cv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            this.d = d
            nyitott.add(this)
            teljeskepernyosmutat(d)
        }
    }

    /**
     * Order: mark as closed, leave the list, dismiss, then run the callbacks. A failed dismiss or
     * a failing attached callback is logged, and the remaining callbacks still run.
     */
    fun valasz(v: Int) {
        if (lezarva) return
        lezarva = true
        nyitott.remove(this)
        FruitForm.tevekenyseg()
        try { d?.dismiss() } catch (e: Exception) { globals.hiba(e.message + globals.stacktrace(e)) }
        valaszfv(v)
        for (f in kapcsolt) try { f(v) } catch (e: Exception) { globals.hiba(e.message + globals.stacktrace(e)) }
        kapcsolt.clear()
    }

    @Composable
    private fun felulet() {
        val s = LocalDensity.current
        // a szöveg mért magassága, ehhez igazodik a dialógus mérete
        val magasField = remember { mutableStateOf(0.dp) }
        val msgtext = if (uzenet is AnnotatedString) uzenet else AnnotatedString(uzenet.toString())
        Box(Modifier.fillMaxSize().background(Color(0x7f000000)).nemvillanokatt(), contentAlignment = Alignment.Center) {
            // Example: extramagassag 60 gives 100dp, of which the 10dp padding on each side takes
            // 20dp.
            val extraH = if (extra != null) (extramagassag + 40).dp else 0.dp
            // On the first frame magasField is 0, so the height is 200dp. If onTextLayout then
            // reports 120dp of text, the height becomes 151+120 = 271dp, plus extraH.
            val h = (if (magasField.value > 92.dp) 151.dp + magasField.value else 200.dp) + extraH
            Box(
                if (szurkekeret)
                    Modifier.size(szelesseg.dp, h).FruitHatter(3).padding(10.dp).FruitHatter(2)
                else
                    Modifier.size(szelesseg.dp, h).background(Color.Black).padding(10.dp).clip(RoundedCornerShape(5.dp)).background(Color.White),
                contentAlignment = Alignment.TopStart
            ) {
                Image(painter = painterResource(id = R.drawable.kocsogalmanagy), contentDescription = null,
                    modifier = Modifier.padding(start = 25.dp, top = 30.dp).size(40.dp, 48.dp), contentScale = ContentScale.FillBounds)
                // The text area is at least 92dp tall. Unbounded wrapContentHeight lets the text
                // measure its full height, so onTextLayout reports the true size even while the
                // box is smaller.
                Box(Modifier.padding(start = 97.dp, end = 20.dp, top = 16.dp).fillMaxWidth().height(if (magasField.value > 92.dp) magasField.value else 92.dp), contentAlignment = Alignment.Center) {
                    Text(msgtext, modifier = Modifier.widthIn(max = 278.dp).wrapContentHeight(unbounded = true),
                        color = Color(0xff424242), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, fontSize = betumeret.sp,
                        onTextLayout = { magasField.value = with(s) { it.size.height.toDp() } })
                }
                if (extra != null) {
                    // The extra area starts right below the text area: 16dp plus its height.
                    Box(Modifier.padding(top = 16.dp + if (magasField.value > 92.dp) magasField.value else 92.dp).fillMaxWidth().height(extraH).padding(10.dp), contentAlignment = Alignment.Center) {
                        extra.invoke()
                    }
                }
                // A lone igenszoveg button is centred. With two buttons they sit at opposite ends.
                Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(start = 35.dp, end = 35.dp, bottom = 10.dp),
                    horizontalArrangement = if (nemszoveg == "") Arrangement.Center else Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top) {
                    // Only the on-screen order changes, not the answer each button sends.
                    if (gombcsere) {
                        if (nemszoveg != "") FeketeGomb(nemszoveg!!, true, 133) { valasz(0) }
                        if (igenszoveg != "") FeketeGomb(igenszoveg!!, true, 133) { valasz(1) }
                    } else {
                        if (igenszoveg != "") FeketeGomb(igenszoveg!!, true, 133) { valasz(1) }
                        if (nemszoveg != "") FeketeGomb(nemszoveg!!, true, 133) { valasz(0) }
                    }
                }
            }
        }
    }
}
