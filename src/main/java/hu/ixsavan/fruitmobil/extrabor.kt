/*
 * Builds a Compose screen that records an extra tip amount in a chosen payment method, bound
 * either to a user or to one of the current work day's bills. Construction loads the payment
 * buttons and the active users synchronously, then fills the bill list on a background thread and
 * posts it back on the UI thread. felulet reads and writes the observable state fields, and the Ok
 * button is enabled by mentheto and calls ok_Click. ok_Click writes the rows in one database
 * transaction, advances the id counters in globals.forgalommezok, starts a sync on a new thread
 * and calls bezar.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.io.use

// Extra borravaló: ugyanaz az összeg két módon is rögzíthető --
//   1) FELHASZNÁLÓHOZ kötve: új (üres) asztal_rendeles + rendeles_szamlak + borravalo
//      + asztal_rendeles_szamlak INSERT-ek (user_id = a választott felhasználó).
//   2) SZÁMLÁHOZ kötve: a kiválasztott számlához egy új borravalo rekord.
class extrabor(private val ablak: FruitForm, private val bezar: () -> Unit) {

    /**
     * One row of the bill list; fizetve is filled with the bill user's converted name, not payment
     * data, and is shown under the date.
     */
    class szamlasor(val szamlakid: Long, val asztalrendelesid: Long, val osszeg: Double, val datum: String, val fizetve: String, val userid: Long)

    // == felulet
    var felhasznalok by mutableStateOf(true)
    /**
     * Holds a userid, with -1 meaning no user is selected; both mentheto and ok_Click refuse to
     * save in user mode while it is -1.
     */
    var userkijelolt by mutableStateOf(-1L)
    /**
     * Pairs of userid and display name, filled once in betolt in name order.
     */
    val userlista = mutableStateListOf<Pair<Long, String>>()
    /**
     * Holds an index into szamlalista, not a bill id, with -1 meaning none; it is range-checked in
     * mentheto and read with getOrNull in ok_Click.
     */
    var szamlakijelolt by mutableStateOf(-1)
    val szamlalista = mutableStateListOf<szamlasor>()
    /**
     * Stays true until the background load posts its result, and the list area shows a spinner
     * meanwhile in bill mode.
     */
    var szamlaktoltes by mutableStateOf(true)
    /**
     * Raw text from the amount field; a comma is accepted as the decimal separator when it is
     * parsed.
     */
    var fizetosszeg by mutableStateOf("")
    /**
     * Payment method buttons in the order given by the gyorsgomb setting.
     */
    val penzgombok = mutableStateListOf<fizetes.penznemtype>()
    /**
     * The fizetoeszkozid of the selected payment button, or -1 when there are no buttons.
     */
    var aktivgomb by mutableStateOf(-1L)

    /**
     * Blocks a second ok_Click while a save is running; it is cleared in both finally blocks and
     * in the catch.
     */
    private var mentesfut = false

    init {
        // Lists are filled during construction, so the first composition already sees the payment
        // buttons and users.
        betolt()
    }

    /**
     * Runs on the constructing thread; any exception is reported through globals.hiba, and the
     * finally block still starts the bill load.
     */
    private fun betolt() {
        try {
            // Without settings no payment methods or users are loaded; the bill list still is.
            val bes = App.beallitasok ?: return
            val db = adatbazis.kapcsolat()

            // === fizetoeszkozok
            val gsl = bes.ertek("gyorsgomb").split(',').map { it.trim() }
            // Eleven fixed slots; setting entries past index 10 are ignored.
            val gombok = arrayOfNulls<fizetes.penznemtype>(11)
            // The LEFT JOIN attaches the exchange rate for the current work day, so methods
            // without a rate for that day come back with a NULL arfolyam.
            adatbazis.ExecuteReader(db, "SELECT fizetoeszkozid, hosszunev, rovidnev, rnev, arfolyam FROM fizetoeszkoz LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.fizetoeszkoz_id = fizetoeszkoz.fizetoeszkozid AND munkanap_id = ?", App.aktmunkanap).use { cg ->
                while (cg.moveToNext()) {
                    val id = adatbazis.mezo(cg, "fizetoeszkozid").toDoubleOrNull()?.toLong() ?: continue
                    val arfolyamColumn = cg.getColumnIndex("arfolyam")
                    // A missing column and a NULL value both count as having no rate.
                    val nullarfolyam = arfolyamColumn < 0 || cg.isNull(arfolyamColumn)
                    // Ids 0 and 1 are kept even without a rate and get 1.0; any other method
                    // without a rate for the day gets no button.
                    if (id != 0L && id != 1L && nullarfolyam) continue
                    // The rate text may use a comma, so "312,5" becomes 312.5; unparsable text
                    // falls back to 1.0.
                    val arfolyam = if (nullarfolyam) 1.0 else cg.getString(arfolyamColumn).replace(',', '.').toDoubleOrNull() ?: 1.0
                    val szam = fizetes.penznemtype(id, App.ekezetconvert(adatbazis.mezo(cg, "hosszunev")), App.ekezetconvert(adatbazis.mezo(cg, "rovidnev")), App.ekezetconvert(adatbazis.mezo(cg, "rnev")), arfolyam, 0)
                    // An id listed at several positions fills each of those slots.
                    for (i in gsl.indices) {
                        if (i < 11 && gsl[i] == id.toString()) gombok[i] = szam
                    }
                }
            }
            // Empty slots are dropped and only the first occurrence of each id is kept; slots [5,
            // null, 0, 5] give the buttons 5 and 0.
            penzgombok.addAll(gombok.filterNotNull().distinctBy { it.fizetoeszkozid })
            // The default selection is id 0 if it has a button, otherwise the first button,
            // otherwise -1, which keeps mentheto false.
            aktivgomb = penzgombok.firstOrNull { it.fizetoeszkozid == 0L }?.fizetoeszkozid ?: penzgombok.firstOrNull()?.fizetoeszkozid ?: -1L

            // === felhasznalok listaja
            adatbazis.ExecuteReader(db, "SELECT userid, nev FROM user WHERE valid = 1 ORDER BY nev").use { cg ->
                while (cg.moveToNext()) {
                    // The id is read as text and parsed through Double, and rows that do not parse
                    // are skipped.
                    val id = adatbazis.mezo(cg, "userid").toDoubleOrNull()?.toLong() ?: continue
                    userlista.add(Pair(id, App.ekezetconvert(adatbazis.mezo(cg, "nev"))))
                }
            }
            // The logged-in user is preselected only if they appear among the valid users.
            userkijelolt = if (userlista.any { it.first == globals.userid }) globals.userid else -1L
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        } finally {
            // === hozzarendelheto szamlak betoltese hatterszalon.
            szamlakfeltolt()
        }
    }

    // Az aktualis munkanap borravalo nelkuli, nem stornozott szamlai
    // (legfeljebb 100, a legujabbal kezdve), hatterszalon betoltve.
    private fun szamlakfeltolt() {
        // The work day is captured before the thread starts, so the query uses the value at the
        // time of the call.
        val aktnapija = App.aktmunkanap
        szamlaktoltes = true
        val uj = Thread({
            val eredmeny = ArrayList<szamlasor>()
            try {
                // A separate data source is opened for this query and closed in the finally block
                // even if reading fails.
                val forras = adatforras.megnyitforgalmi()
                try {
                    val formatter = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US)
                    // Selects the day's bills that have no borravalo row, whose szemelyzet is NULL
                    // or numerically zero, and that have neither storno id, newest first and at
                    // most 100; GROUP BY szamlakid collapses duplicate rows produced by the joins.
                    val SQL = "SELECT user.nev, szamlakid, asztalrendelesid, szamla_vegosszeg, rendeles_szamlak.datum, userid FROM rendeles_szamlak JOIN asztal_rendeles_szamlak ON x_rendeles_szamlak_id = rendeles_szamlak.szamlakid JOIN asztal_rendeles ON x_asztal_rendeles_id = asztalrendelesid JOIN user ON userid = rendeles_szamlak.user_id JOIN helyszin ON helyszinid = rendeles_szamlak.helyszin_id LEFT JOIN vip_ugyfel ON ugyfelid = vip_id LEFT JOIN borravalo ON szamlak_id = szamlakid WHERE rendeles_szamlak.munkanap_id = '" + aktnapija + "' AND borravaloid IS NULL AND (szemelyzet IS NULL OR (szemelyzet + 0) = 0) AND sstorno_id IS NULL AND astorno_id IS NULL GROUP BY szamlakid ORDER BY rendeles_szamlak.datum DESC LIMIT 100"
                    for (m in forras.query(SQL)) {
                        val datumraw = m.s("datum")
                        // If the date cannot be parsed, the raw text is shown instead.
                        val datumdt = admin.datumparse(datumraw)
                        val datum = if (datumdt != null) formatter.format(datumdt) else datumraw
                        eredmeny.add(szamlasor(m.d("szamlakid").toLong(), m.d("asztalrendelesid").toLong(), m.d("szamla_vegosszeg"), datum, App.ekezetconvert(m.s("nev")), m.d("userid").toLong()))
                    }
                } finally {
                    forras.close()
                }
            } catch (e: Exception) {
                // On failure, the rows read so far are still posted below.
                globals.hiba(e.message + globals.stacktrace(e))
            }
            // The state lists are changed only on the UI thread; clear then addAll replaces the
            // contents, and the spinner stops even after an error.
            ablak.runOnUiThread {
                szamlalista.clear()
                szamlalista.addAll(eredmeny)
                szamlaktoltes = false
            }
        }, "extrabor")
        uj.start()
    }

    /**
     * Decides whether Ok is enabled: "12,5" parses to 12.5 and passes, while "", "abc" or "-3"
     * give a value of zero or less and fail. The selected payment button must exist, and the
     * current mode needs a selected user or a valid bill index.
     */
    private fun mentheto(): Boolean {
        val osszeg = fizetosszeg.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
        if (osszeg <= 0.0) return false
        if (penzgombok.none { it.fizetoeszkozid == aktivgomb }) return false
        return if (felhasznalok) userkijelolt != -1L
        else szamlakijelolt in 0 until szamlalista.size
    }

    fun ok_Click() {
        try {
            // A save already in progress makes further clicks do nothing.
            if (mentesfut) return
            val napija = App.aktmunkanap
            // -1 means there is no open work day, so only a message is shown.
            if (napija == -1L) { App.uzenet(ablak as Activity, App.szava("Nincs nyitott munkanap!"), null); return }
            val penznem = penzgombok.firstOrNull { it.fizetoeszkozid == aktivgomb } ?: return
            // The positive-amount rule is applied only in mentheto, which gates the Ok button.
            val osszeg = fizetosszeg.trim().replace(',', '.').toDoubleOrNull() ?: return
            // Holds the last used id of each table, and a null value ends the click without saving
            // or a message.
            val akt = globals.forgalommezok ?: return
            val db = adatbazis.kapcsolat()
            val most = globals.curtime()
            val osszegstr = hu.ixsavan.fruitmobil.tableload.Math.ToString(osszeg)
            if (felhasznalok) {
                // == FELHASZNALOHOZ kotes: uj (ures) asztal_rendeles + rendeles_szamlak + borravalo + asztal_rendeles_szamlak.
                val user = userkijelolt
                if (user == -1L) return
                mentesfut = true
                // Each new id is the table's last used id plus one; if akt.borravalo is 41, the
                // new tip gets 42.
                val rendelesid = akt.asztal_rendeles + 1
                val szamlaid = akt.rendeles_szamlak + 1
                val borravaloid = akt.borravalo + 1
                val x_asztal_rendeles_szamlak = akt.asztal_rendeles_szamlak + 1
                // asztal_id: a gepazonositobol kepzett negativ ertek
                val asztal_id = -100 * App.gepid
                // The inserts and the szinkron update commit together or not at all.
                db.beginTransaction()
                try {
                    // == asztal_rendeles (status = 2)
                    adatbazis.ExecuteNonQuery(db, "INSERT INTO asztal_rendeles (status, zaras_szervizdij, zaras_kedvezmeny, zaras_osszeg, zaras_borravalo, vegeido, asztalrendelesid, szekszam, asztal_id, kezdoido, gep_id, munkanap_id, rendeles_user_id, virt_nev, helyszin_id, szervizdij) VALUES (2, 0, 0, 0, ?, ?, ?, 0, ?, ?, ?, ?, ?, null, ?, 0)", osszegstr, most, rendelesid, asztal_id, most, App.gepid, App.aktmunkanap, user, App.helyszin)
                    // == rendeles_szamlak
                    adatbazis.ExecuteNonQuery(db, "INSERT INTO rendeles_szamlak (szamlakid, sz_asztal_rendeles_id, nyomtatkep, afabontas, vegossz, helyszin_id, gep_id, user_id, asztal_id, datum, munkanap_id, szamla_vegosszeg) VALUES (?, ?, null, null, 0, ?, ?, ?, ?, ?, ?, 0)", szamlaid, rendelesid, App.helyszin, App.gepid, user, asztal_id, most, App.aktmunkanap)
                    // == borravalo
                    adatbazis.ExecuteNonQuery(db, "INSERT INTO borravalo (borravaloid, szamlak_id, borravalo_osszeg, asztal_rendeles_id, gep_id, user_id, penznem) VALUES (?, ?, ?, ?, ?, ?, ?)", borravaloid, szamlaid, osszegstr, rendelesid, App.gepid, user, penznem.fizetoeszkozid)
                    // == asztal_rendeles_szamlak kapcsolotabla
                    adatbazis.ExecuteNonQuery(db, "INSERT INTO asztal_rendeles_szamlak (asztrend_szamlak, x_asztal_rendeles_id, x_rendeles_szamlak_id) VALUES (?, ?, ?)", x_asztal_rendeles_szamlak, rendelesid, szamlaid)
                    // szinkron stores the same last ids inside the transaction, so the table and
                    // the committed rows stay in step.
                    db.execSQL("UPDATE szinkron SET asztal_rendeles = '" + rendelesid + "', rendeles_szamlak = '" + szamlaid + "', borravalo = '" + borravaloid + "', asztal_rendeles_szamlak = '" + x_asztal_rendeles_szamlak + "'")
                    db.setTransactionSuccessful()
                } finally {
                    // endTransaction rolls back when setTransactionSuccessful was not reached, and
                    // mentesfut is cleared either way.
                    db.endTransaction()
                    mentesfut = false
                }
                // The in-memory counters advance only after a commit; an exception skips this line
                // and goes to the catch block.
                akt.asztal_rendeles = rendelesid; akt.rendeles_szamlak = szamlaid; akt.borravalo = borravaloid; akt.asztal_rendeles_szamlak = x_asztal_rendeles_szamlak
            } else {
                // == SZAMLAHOZ kotes: a kivalasztott szamla borravaloja.
                val sel = szamlalista.getOrNull(szamlakijelolt) ?: return
                mentesfut = true
                val borravaloid = akt.borravalo + 1
                db.beginTransaction()
                try {
                    // The tip takes the bill's own order and user, not the user selected in user
                    // mode.
                    adatbazis.ExecuteNonQuery(db, "INSERT INTO borravalo (borravaloid, szamlak_id, borravalo_osszeg, asztal_rendeles_id, gep_id, user_id, penznem) VALUES (?, ?, ?, ?, ?, ?, ?)", borravaloid, sel.szamlakid, osszegstr, sel.asztalrendelesid, App.gepid, sel.userid, penznem.fizetoeszkozid)
                    // Only the borravalo counter moves in this mode.
                    db.execSQL("UPDATE szinkron SET borravalo = '" + borravaloid + "'")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                    mentesfut = false
                }
                akt.borravalo = borravaloid
            }
            // The sync runs on its own thread and is not waited for before the screen closes.
            Thread { App.szinkronszerv?.szinkronazonnal() }.start()
            bezar()
        } catch (e: Exception) {
            // Covers failures before the finally blocks run, such as in beginTransaction, so that
            // later clicks are not blocked.
            mentesfut = false
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Reads the state fields directly, so any change to them recomposes the screen.
     */
    @Composable
    fun felulet() {
        Column(modifier = Modifier.fillMaxSize().background(Color(0xFF333333)).nemvillanokatt(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // == fejlec
            Box(modifier = Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(bottomStart = 5.dp, bottomEnd = 5.dp)).background(Color(0xFFCBCCCC)), contentAlignment = Alignment.TopStart) {
                Text(text = App.szava("Extra borravaló"), modifier = Modifier.align(Alignment.Center), color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The back arrow closes the screen without saving.
                Box(modifier = Modifier.align(Alignment.CenterEnd).padding(5.dp).width(60.dp).fillMaxHeight().clip(RoundedCornerShape(5.dp)).background(Color(0xFF73736F)).nemvillanokatt { bezar() }, contentAlignment = Alignment.Center) {
                    Image(painter = painterResource(id = R.drawable.ic_visszanyil), contentDescription = null, modifier = Modifier.size(24.dp))
                }
            }
            // == mod-valaszto (Felhasznalok / Szamlak)
            Row(modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = 10.dp, end = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Switching mode keeps both selections, and mentheto checks only the one for
                    // the active mode.
                    FeketeGomb(App.szava("Felhasználók"), true, 0, 46, felhasznalok, 15) { felhasznalok = true }
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    FeketeGomb(App.szava("Számlák"), true, 0, 46, !felhasznalok, 15) { felhasznalok = false }
                }
            }
            // == kivalaszto lista
            Box(modifier = Modifier.fillMaxWidth().weight(1f).padding(start = 10.dp, top = 8.dp, end = 10.dp).clip(RoundedCornerShape(5.dp)).background(Color.White)) {
                // Separator height of one physical pixel, converted to dp.
                val egypixel = with(LocalDensity.current) { 1.toDp() }
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    if (felhasznalok) {
                        items(userlista.size) { i ->
                            val user = userlista[i]
                            // Users are matched by id, so the highlight does not depend on list
                            // position.
                            Box(modifier = Modifier.fillMaxWidth().background(if (userkijelolt == user.first) Color(0xFFCBCCCC) else Color.White).nemvillanokatt { userkijelolt = user.first }.padding(10.dp)) {
                                Text(text = user.second, color = Color(0xFF333333), fontSize = 15.sp)
                            }
                            Box(modifier = Modifier.fillMaxWidth().height(egypixel).background(Color(0xFFCBCCCC)))
                        }
                    } else {
                        items(szamlalista.size) { i ->
                            val szamla = szamlalista[i]
                            // Bills are matched by position, so the highlight follows the index
                            // stored in szamlakijelolt.
                            Row(modifier = Modifier.fillMaxWidth().background(if (szamlakijelolt == i) Color(0xFFCBCCCC) else Color.White).nemvillanokatt { szamlakijelolt = i }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(text = szamla.datum, color = Color(0xFF333333), fontSize = 14.sp)
                                    Text(text = szamla.fizetve, color = Color(0xFF666666), fontSize = 12.sp)
                                }
                                Text(text = hu.ixsavan.fruitmobil.tableload.Math.ToString(szamla.osszeg) + " " + App.alappenznem.trim(), color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                            Box(modifier = Modifier.fillMaxWidth().height(egypixel).background(Color(0xFFCBCCCC)))
                        }
                    }
                }
                // The spinner shows only in bill mode while loading, and the empty-list message
                // only after the load has finished.
                if (!felhasznalok && szamlaktoltes) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                } else if (!felhasznalok && szamlalista.isEmpty()) {
                    Text(text = App.szava("Nincs borravaló nélküli számla."), modifier = Modifier.align(Alignment.Center), color = Color(0xFF666666), fontSize = 14.sp)
                }
            }
            // == osszeg + fizeteseszkoz
            Column(modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = 8.dp, end = 10.dp).clip(RoundedCornerShape(5.dp)).background(Color.White).padding(horizontal = 10.dp, vertical = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = App.szava("Összeg") + ":", modifier = Modifier.padding(top = 4.dp, bottom = 2.dp), color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Each keystroke updates fizetosszeg, which recomposes the screen and
                    // re-evaluates the Ok button.
                    bevitelimezo("", fizetosszeg, Modifier.weight(1f).height(50.dp), KeyboardType.Decimal, rendez = TextAlign.Start) { fizetosszeg = it }
                    Text(text = App.alappenznem.trim(), modifier = Modifier.padding(start = 8.dp), color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                Text(text = App.szava("Fizetőeszköz") + ":", modifier = Modifier.padding(top = 8.dp, bottom = 4.dp), color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Three buttons per row; seven buttons give rows of 3, 3 and 1, and the last row
                // gets two empty weighted boxes so button widths stay equal.
                penzgombok.chunked(3).forEach { sor ->
                    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        for (i in 0 until 3) {
                            val pen = sor.getOrNull(i)
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                if (pen != null) {
                                    FeketeGomb(pen.rnev, true, 0, 44, aktivgomb == pen.fizetoeszkozid, 15) { aktivgomb = pen.fizetoeszkozid }
                                }
                            }
                        }
                    }
                }
            }
            // == ok/megsem
            Row(modifier = Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    FeketeGomb(App.szava("Mégsem"), true, 0, 50) { bezar() }
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // mentheto reads state, so the enabled flag is recomputed on every
                    // recomposition.
                    FeketeGomb(App.szava("Ok"), mentheto(), 0, 50) { ok_Click() }
                }
            }
        }
    }
}
