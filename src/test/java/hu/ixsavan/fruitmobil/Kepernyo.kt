/*
 * Lets tests read and tap Compose screens in every open window. It finds the window roots in
 * Android's hidden WindowManagerGlobal list, collects the Compose roots (ViewRootForTest) inside
 * them and walks their unmerged semantics trees. szovegek, kattint and beir rebuild that tree on
 * each call, so dialogs and new activities are seen as soon as they are attached. Every tap or
 * input ends with var_, which advances the main looper, measures and lays out each Compose root,
 * then drains the looper again, so the next read sees the recomposed screen.
 */
package hu.ixsavan.fruitmobil

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Reads and taps the Compose screens of every window (activities and dialogs) under Robolectric. */
object Kepernyo {
    /**
     * Advances the main looper's clock by ms, then lays out every Compose root; the default of 300
     * ms is what each tap and each input waits.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun var_(ms: Long = 300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // No frame lays out the Compose views here by itself after a change of state.
        val gyk = mutableListOf<ViewRootForTest>()
        ablakok().forEach { gyokerek(it, gyk) }
        gyk.forEach { it.measureAndLayoutForTest() }
        // This second idle runs whatever the layout pass posted before the caller reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ablakok(): List<View> {
        // WindowManagerGlobal is not in the public SDK, so its singleton and its mViews list of
        // window root views are reached by reflection.
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val peldany = wmg.getMethod("getInstance").invoke(null)
        val mezo = wmg.getDeclaredField("mViews").apply { isAccessible = true }
        // The list is copied, so windows added or removed while a caller walks it do not change
        // the walk.
        @Suppress("UNCHECKED_CAST")
        return ArrayList(mezo.get(peldany) as List<View>)
    }

    /**
     * Depth-first over the view tree; a Compose root is both collected and descended into, so
     * roots nested inside it are found too.
     */
    private fun gyokerek(v: View, ki: MutableList<ViewRootForTest>) {
        if (v is ViewRootForTest) ki.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) gyokerek(v.getChildAt(i), ki)
    }

    private fun csomopontok(): List<SemanticsNode> = gyokerpar().map { it.second }

    /**
     * Pairs each node with its root, so a tap goes to the view whose coordinates the node's bounds
     * use; the order is window order, then pre-order within each root, and first and last in
     * kattint mean this order.
     */
    private fun gyokerpar(): List<Pair<ViewRootForTest, SemanticsNode>> {
        val gyk = mutableListOf<ViewRootForTest>()
        ablakok().forEach { gyokerek(it, gyk) }
        val ki = mutableListOf<Pair<ViewRootForTest, SemanticsNode>>()
        fun bejar(g: ViewRootForTest, n: SemanticsNode) { ki.add(g to n); n.children.forEach { bejar(g, it) } }
        gyk.forEach { bejar(it, it.semanticsOwner.unmergedRootSemanticsNode) }
        return ki
    }

    /**
     * Joins a node's Text entries and its EditableText with spaces; a node with neither gives an
     * empty string, which szovegek drops.
     */
    private fun szoveg(n: SemanticsNode): String =
        ((n.config.getOrNull(SemanticsProperties.Text) ?: emptyList<AnnotatedString>()).map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    /** Every text shown now, in drawing order, with the texts of plain Android views. */
    fun szovegek(): List<String> {
        // Compose texts come first, then the shown, non-blank TextViews of each window.
        val ki = csomopontok().map { szoveg(it) }.filter { it.isNotBlank() }.toMutableList()
        fun nezet(v: View) {
            if (v is android.widget.TextView && v.isShown && v.text.isNotBlank()) ki.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) nezet(v.getChildAt(i))
        }
        ablakok().forEach { nezet(it) }
        return ki
    }

    /** Taps, with a finger down and up in its middle, the last-drawn (first-drawn when [elso]) node whose text contains [mit] (is [mit] when [pontos]). */
    fun kattint(mit: String, pontos: Boolean = false, elso: Boolean = false) {
        // With pontos false, kattint("Kp") matches any node whose text contains Kp, so the last
        // such node in tree order is tapped.
        val illik = { it: Pair<ViewRootForTest, SemanticsNode> -> szoveg(it.second).let { s -> if (pontos) s == mit else s.contains(mit) } }
        val (gyoker, talalt) = (if (elso) gyokerpar().firstOrNull(illik) else gyokerpar().lastOrNull(illik))
            ?: throw AssertionError("Nincs ilyen szöveg: $mit; látható: ${szovegek()}")
        // boundsInRoot is relative to the Compose root, the same space as its view's touch
        // coordinates, so the centre is sent unchanged.
        erint(gyoker.view, talalt.boundsInRoot.center.x, talalt.boundsInRoot.center.y)
        var_()
    }

    private fun erint(v: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Down and up share downTime t; the 50 ms of looper time between them makes a short press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        var_(50)
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Types into the [sorszam]-th editable field. */
    fun beir(sorszam: Int, szoveg: String) {
        // Editable fields are the nodes offering SetText, in tree order; an index past the last
        // one throws.
        val mezok = csomopontok().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        // The text replaces the field's content in one semantics action, not key by key.
        mezok[sorszam].config[SemanticsActions.SetText].action?.invoke(AnnotatedString(szoveg))
        var_()
    }
}
