package hu.ixsavan.fruitmobil

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ComposeView
import kotlin.text.trim
import kotlin.text.split
import kotlin.text.replace

private fun lenyilotobbLambda58(state: MutableState<Boolean>) = (state as State<Boolean>).value
fun lenyilotobbLambda59(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun lenyilotobbLambda69(state: MutableState<Long>) = (state as State<Long>).value
fun lenyilotobbLambda70(state: MutableState<Long>, value: Long) { state.value = value }
/** Teljes képernyős Compose tartalom: saját ComponentDialog ablakba rajzol */
@Composable
fun teljeskepernyosablak(bezar: () -> Unit, tartalom: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // DisposableEffect(Unit) builds the dialog only once, so the updated state makes it call the
    // latest bezar and tartalom after recomposition.
    val aktbezar = rememberUpdatedState(bezar)
    val akttartalom = rememberUpdatedState(tartalom)
    DisposableEffect(Unit) {
        // A Context-burkolókon át az Activity keresése
        var act: Context = ctx
        // LocalContext may be a ContextWrapper chain, so unwrap baseContext until an Activity
        // appears, because the dialog needs the Activity itself.
        while (act !is Activity && act is ContextWrapper) act = act.baseContext
        val activity = act as? Activity
        // With no Activity, or one already finishing, no dialog is shown and bezar is never
        // called.
        val dialog = if (activity != null && !activity.isFinishing) {
            val d = ComponentDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            d.setOnCancelListener { vedett { aktbezar.value() } }
            val cv = ComposeView(activity)
            cv.setContent { akttartalom.value() }
            d.setContentView(cv, ViewGroup.LayoutParams(-1, -1))
            d.teljeskepernyosmutat()
            d
        } else null
        onDispose {
            // Leaving composition dismisses the dialog; any exception from dismiss is ignored.
            try { dialog?.dismiss() } catch (_: Exception) { }
        }
    }
}
/** Közös dropdown ablak – listából választás, legalább 10 elemnél keresővel */
@Composable
fun dropdownwindow(lista: List<Pair<Long, String>>, aktid: Long?, megsem: () -> Unit, ok: (Long) -> Unit) {
    // With no key on remember, a later aktid change does not reset the selection.
    val kijelolt = remember { mutableStateOf<Long?>(aktid) }
    val kereso = remember { mutableStateOf("") }
    val vankereso = lista.size >= 10
    val szurt = if (vankereso && kereso.value.trim() != "") {
        // Query and items go through the same ekezetcsere and lowercase, and a blank query keeps
        // the full list.
        val nrm = globals.ekezetcsere(kereso.value).lowercase().trim()
        lista.filter { globals.ekezetcsere(it.second).lowercase().contains(nrm) }
    } else lista
    teljeskepernyosablak(megsem) {
        BoxWithConstraints(Modifier.fillMaxSize().nemvillanokatt(megsem), contentAlignment = Alignment.Center) {
            dropdownwindowTartalom(lista, vankereso, kereso, szurt, kijelolt, ok, megsem)
        }
    }
}
fun dropdownwindowLambda75(state: MutableState<Long?>) = (state as State<Long?>).value
fun dropdownwindowLambda78(state: MutableState<String>) = (state as State<String>).value
/** A 12 tárolt szín ("szinek" beállítás), fehérrel kiegészítve */
fun tarolt_szinek(): List<Color> {
    val s = App.beallitasok?.ertek("szinek") ?: ""
    val res = s.replace("\r", "").split('\n').mapNotNull { sor ->
        try {
            // A line that lacks three integers fails and is dropped, so "255, 0, 0" gives red,
            // while an empty setting yields twelve whites.
            val parts = sor.split(',').map { it.trim().toInt() }
            Color(parts[0], parts[1], parts[2])
        } catch (_: Exception) { null }
    }.toMutableList()
    // The list is padded with white and then cut to exactly 12 entries.
    while (res.size < 12) res.add(Color.White)
    return res.take(12)
}
/** A tárolt színek mentése */
fun taroltszinekment(szinek: List<Color>) {
    try {
        val s = szinek.joinToString("\n") { szinErtek(it) }
        App.beallitasok?.put("szinek", s)
        val db = adatbazis.kapcsolat()
        // This updates the existing row first and inserts only when no row was changed.
        if (adatbazis.ExecuteNonQuery(db, "UPDATE settings SET modo = ?, value = ? WHERE var = ?", "1", s, "szinek") == 0) adatbazis.ExecuteNonQuery(db, "INSERT INTO settings (var, value, modo) VALUES (?, ?, ?)", "szinek", s, "1")
    } catch (e: Exception) { globals.hiba(e.message + globals.stacktrace(e)) }
}
