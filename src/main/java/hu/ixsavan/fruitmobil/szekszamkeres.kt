/*
 * Builds a full-screen Compose panel where the user sets a guest count and picks properties for
 * each guest from groups loaded from the database. tulajdonsagcsoportokbetolt reads the valid
 * groups and their valid properties once, as templates. szekszamkeres copies these templates for
 * each guest through vendegcsoport into an observable list, and adds or trims guests as the count
 * changes. Count edits restart a one-second main-thread timer, so the list is rebuilt only after
 * typing pauses; OK runs any pending rebuild before reporting. Taps on a property go through
 * check3change, and the result reaches the caller through kesz, where siker separates OK (1) from
 * cancel (0).
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.io.use
import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextAlign

/**
 * Returns the groups in query order, each holding its properties in name order. Because the query
 * uses an inner join, a group with no valid property never appears.
 */
fun tulajdonsagcsoportokbetolt(): ArrayList<tulajdonsagcsoporttype> {
    var ret = arrayListOf<tulajdonsagcsoporttype>()
    var sql: String
    // The ordering keeps all rows of one group next to each other, which the change test below
    // relies on. Two groups with the same name still stay apart because of the id tie-break.
    sql =
        "SELECT tulajdonsagcsoport.tcsnev as tcsnev, tulajdonsagcsoport.tcstipus as tcstipus, tulajdonsagcsoport.tulajdonsagcsoportid as tulajdonsagcsoportid, " +
            " tulajdonsag.tulajdonsagid as tulajdonsagid, tulajdonsag.tnev as tnev, IFNULL(tulajdonsag.alaptul, 0) as alaptul " +
            " FROM tulajdonsagcsoport " +
            " JOIN tulajdonsag ON tulajdonsag.tulajdonsagcsoport_id = tulajdonsagcsoport.tulajdonsagcsoportid AND tulajdonsag.tvalid = 1" +
            " WHERE tulajdonsagcsoport.tcsvalid = 1 ORDER BY tulajdonsagcsoport.tcsnev, tulajdonsagcsoport.tulajdonsagcsoportid, tulajdonsag.tnev"
    var idx = 0
    // The -1 start value makes the first row open a group, as long as no group id is -1.
    var aktcs = -1L
    adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql).use {
        while (it.moveToNext()) {
            // új csoport kezdődik, ha a csoportazonosító megváltozik
            if (globals.ertekl(it, "tulajdonsagcsoportid") != aktcs) {
                // idx counts groups starting at 1, so ret[idx - 1] below is always the group
                // opened most recently.
                idx++
                val cs = tulajdonsagcsoporttype()
                cs.tcsnev = App.ekezetconvert(adatbazis.mezo(it, "tcsnev"))
                // Parsing through Double also accepts values such as "2.0". An empty or
                // non-numeric type becomes 1, which check3change treats as multi-select.
                cs.tcstipus = adatbazis.mezo(it, "tcstipus").toDoubleOrNull()?.toInt() ?: 1
                cs.tcsvalid = 1
                cs.tulajdonsagcsoportid = globals.ertekl(it, "tulajdonsagcsoportid")
                cs.idx = idx
                ret.add(cs)
                aktcs = cs.tulajdonsagcsoportid
            }

            val ts = tulajdonsagtype()
            ts.tvalid = 1
            ts.tulajdonsagid = globals.ertekl(it, "tulajdonsagid")
            ts.alaptul = adatbazis.mezo(it, "alaptul").toDoubleOrNull()?.toInt() ?: 0
            // Default properties start out selected.
            ts.csekk = ts.alaptul == 1
            ts.tnev = App.ekezetconvert(adatbazis.mezo(it, "tnev"))
            ret[idx - 1].tulajdonsaglista.add(ts)
        }
    }
    return ret
}

/**
 * Makes an independent copy of a template group for one guest, so toggling one guest's properties
 * never touches the template or other guests. The name is set only when keresesmod is 0: guest 3
 * gets the translated "Vendég" plus " 3", and guest 0 gets the translated "Minden vendég". In
 * every other case vendeg_nev keeps its default.
 */
fun vendegcsoport(
    minta: tulajdonsagcsoporttype,
    vendeg: Int,
    keresesmod: Int,
    tulajdonsagcsoportindex: Int,
    alapcsekk: (tulajdonsagtype) -> Boolean
): tulajdonsagcsoporttype {
    var cs = tulajdonsagcsoporttype()
    cs.tcsnev = minta.tcsnev
    cs.tcstipus = minta.tcstipus
    cs.tcsvalid = 1
    cs.tulajdonsagcsoportid = minta.tulajdonsagcsoportid
    cs.idx = tulajdonsagcsoportindex
    cs.vendeg_id = vendeg
    if ((vendeg > 0) && (keresesmod == 0))
        cs.vendeg_nev = App.szava("Vendég") + " " + vendeg
    else if ((vendeg == 0) && (keresesmod == 0))
        cs.vendeg_nev = App.szava("Minden vendég")
    for (i in 0 until minta.tulajdonsaglista.count()) {
        var ts = tulajdonsagtype()
        ts.tvalid = 1
        ts.tulajdonsagid = minta.tulajdonsaglista[i].tulajdonsagid
        ts.alaptul = minta.tulajdonsaglista[i].alaptul
        // alapcsekk runs after alaptul is copied, so a callback such as it.alaptul == 1 sees the
        // template's default flag.
        ts.csekk = alapcsekk(ts)
        ts.tnev = minta.tulajdonsaglista[i].tnev
        cs.tulajdonsaglista.add(ts)
    }
    return cs
}

/**
 * Handles a tap on aktcheck inside group cs. A type 1 group toggles the tapped property. Every
 * other type acts as a single choice: only aktcheck stays selected, and tapping the selected one
 * keeps it selected. When cs has guest id 0, the new states are copied to each property with the
 * same tulajdonsagid in fulllista from index 1 onward, so a choice made for all guests reaches
 * every guest's copy.
 */
fun check3change(cs: tulajdonsagcsoporttype, aktcheck: tulajdonsagtype, fulllista: List<tulajdonsagcsoporttype>) {
    try {
        if (cs.tcstipus == 1) {
            aktcheck.csekk = !aktcheck.csekk
            if (cs.vendeg_id == 0)
                // 1..count-1 is empty for a list of size 0 or 1, and index 0 is never updated by
                // this propagation.
                for (idx in 1..fulllista.count() - 1) {
                    for (tsstest in fulllista[idx].tulajdonsaglista) {
                        if (tsstest.tulajdonsagid == aktcheck.tulajdonsagid)
                            tsstest.csekk = aktcheck.csekk
                    }
                }
        } else {
            // The test uses identity (===), so another guest's copy with the same id is not
            // affected here.
            for (ts in cs.tulajdonsaglista) {
                if (ts.csekk && ts !== aktcheck)
                    ts.csekk = false
                else if (ts === aktcheck)
                    ts.csekk = true
            }
            if (cs.vendeg_id == 0)
                // Every property's state is copied, including deselected ones, so other copies
                // also drop their previous choice.
                for (ts in cs.tulajdonsaglista) {
                    for (idx in 1..fulllista.count() - 1) {
                        for (tsstest in fulllista[idx].tulajdonsaglista) {
                            if (tsstest.tulajdonsagid == ts.tulajdonsagid)
                                tsstest.csekk = ts.csekk
                        }
                    }
                }
        }
    } catch (e: Exception) {
        // Errors are only logged. Any states already changed before the exception stay changed.
        globals.hiba(e.message + globals.stacktrace(e))
    }
}

/**
 * Draws one group as tappable tiles, two per row, with an optional bold guest name above it. Each
 * tile's colour and mark follow ts.csekk. The whole list goes to check3change so that a guest 0
 * choice can spread to the other guests.
 */
@Composable
fun tulajdonsagvalasztmobil(
    cs: tulajdonsagcsoporttype,
    fulllista: List<tulajdonsagcsoporttype>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only groups that got a name in vendegcsoport show this line. In this file that is the
        // first group of each guest, so it works as a per-guest heading.
        if (cs.vendeg_nev != "") {
            Text(
                modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
                text = cs.vendeg_nev, color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
        }
        Text(
            modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
            text = cs.tcsnev + ":", color = Color(0xFF555555), fontSize = 13.sp, fontWeight = FontWeight.Bold
        )

        // Sorokba rendezve: max 2 oszlop
        val rows = cs.tulajdonsaglista.chunked(2)
        for (row in rows) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (ts in row) {
                    // Weight 1f makes the two tiles share the row equally, and the minimum height
                    // leaves room for two-line names.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .kijelolthatter(ts.csekk, alap = Color(0xFFF2F2F2))
                            .nemvillanokatt({ check3change(cs, ts, fulllista) })
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        var szov = ts.tnev
                        // Type 2 shows a circle on every tile. Other types show a check mark only
                        // when selected, although check3change treats all of them except type 1 as
                        // single choice.
                        if (cs.tcstipus == 2)
                            szov = if (ts.csekk) "● $szov" else "○ $szov"
                        else
                            szov = if (ts.csekk) "✓ $szov" else szov
                        Text(text = szov,
                            color = if (ts.csekk) Color.White else Color(0xFF333333),
                            fontSize = 14.sp, fontWeight = if (ts.csekk) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                // ha csak 1 elem az utolsó sorban, üres Spacer töltse ki a helyet
                if (row.size < 2) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Holds the state of the guest-count and property dialog, which felulet draws. The seat panel is
 * hidden when asztal_id equals App.gepid * -100. The property panel is hidden when atulkeres is
 * non-zero or when neither the tulkeres nor the tulkeresgyors setting is "1". With both panels
 * hidden, siker is 1 right away. kesz receives this instance on OK and on cancel.
 */
class szekszamkeres(
    private val ablak: Activity,
    var szekszam: Int,
    val atulkeres: Int,
    asztal_id: Long,
    private val maxvendeg: Int,
    private val kesz: (szekszamkeres) -> Unit
) {
    /**
     * 1 means the next digit replaces the shown count instead of being appended. Any count button
     * clears it, so the first digit typed after opening starts a fresh number.
     */
    var felulir  = 1
    /**
     * 1 after OK, or when there is nothing to ask; 0 after cancel.
     */
    var siker    = 0
    /**
     * True while a rebuild is waiting on the timer. igen_Click uses it to run the rebuild before
     * finishing.
     */
    private var timerfut   = false
    /**
     * The guest count that vtulajdonsagok was last built for. -1 means nothing has been built yet,
     * so the first build starts at guest 1.
     */
    private var elozoszekszam = -1

    /**
     * Template groups as loaded; only their per-guest copies are shown.
     */
    val tulajdonsagok = ArrayList<tulajdonsagcsoporttype>()
    /**
     * Per-guest copies, ordered by guest and then by group. Because it is a snapshot state list,
     * adding or removing groups redraws the panel.
     */
    val vtulajdonsagok = mutableStateListOf<tulajdonsagcsoporttype>()

    /**
     * The count as displayed. It is copied into szekszam only on OK.
     */
    var szekszamf:          String  by mutableStateOf("")
    var szekgridlathato:    Boolean by mutableStateOf(true)
    var tulajdonsaggridlathato: Boolean by mutableStateOf(true)

    /**
     * Each read falls back to a fresh default settings object when App.beallitasok is null.
     */
    private val beall get() = App.beallitasok ?: FruitBeallitas()
    /**
     * Posting to the main looper runs the rebuild on the UI thread, the same thread that draws
     * vtulajdonsagok.
     */
    private val idozito = Handler(Looper.getMainLooper())
    private val timer1  = Runnable { timer1_Tick() }

    init {
        try {
            szekszamf = szekszam.toString()
            if (asztal_id == App.gepid * -100) szekgridlathato = false

            // Both settings lead to the same result, and both require atulkeres to be 0.
            if ((beall.ertek("tulkeres") == "1" && atulkeres == 0) ||
                (beall.ertek("tulkeresgyors") == "1" && atulkeres == 0)) {
                tulajdonsagfeltolt()
            } else {
                tulajdonsaggridlathato = false
            }
            if (!tulajdonsaggridlathato && !szekgridlathato) siker = 1
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    private fun tulajdonsagfeltolt() {
        try {
            // Clearing first lets a repeat call reload the templates from scratch.
            tulajdonsagok.clear()
            tulajdonsagok.addAll(tulajdonsagcsoportokbetolt())
            if (tulajdonsagok.isEmpty()) {
                tulajdonsaggridlathato = false
            } else {
                vendegtulajdonsagfeltolt()
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    private fun vendegtulajdonsagfeltolt() {
        try {
            // Falls back to the constructor's szekszam when the text is not a number. A count of 0
            // becomes 1, so at least one guest's properties are listed.
            var aktszekszam = szekszamf.toIntOrNull() ?: szekszam
            if (aktszekszam == 0) aktszekszam = 1
            // New groups continue the numbering after the existing ones, so idx stays unique
            // within the list.
            var rowid = vtulajdonsagok.size

            // Only guests not yet built are added, so existing selections survive. Example:
            // elozoszekszam -1, count 2, 3 templates gives guests 1 to 2 with idx 1 to 6. A later
            // count of 4 adds guests 3 to 4 with idx 7 to 12.
            for (vendeg_id in maxOf(1, elozoszekszam + 1)..aktszekszam) {
                // The group index tc is passed as keresesmod, so only each guest's first group (tc
                // 0) gets the guest name.
                for (tc in tulajdonsagok.indices) {
                    rowid++
                    vtulajdonsagok.add(vendegcsoport(
                        tulajdonsagok[tc], vendeg_id, tc, rowid
                    ) { it.alaptul == 1 })
                }
            }
            // Shrinking only removes groups; for example, going from 4 to 1 leaves guest 1's
            // groups unchanged.
            if (aktszekszam < elozoszekszam) {
                vtulajdonsagok.removeAll { it.vendeg_id > aktszekszam }
            }
            // Recorded even when nothing changed, so the next call compares against this count.
            elozoszekszam = aktszekszam
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Runs after the count has stayed unchanged for a second.
     */
    private fun timer1_Tick() {
        timerfut = false
        if (tulajdonsaggridlathato) vendegtulajdonsagfeltolt()
    }

    /**
     * Removing the pending callback first means a burst of presses triggers a single rebuild, one
     * second after the last press.
     */
    private fun timerujra() {
        idozito.removeCallbacks(timer1)
        timerfut = true
        idozito.postDelayed(timer1, 1000)
    }

    /**
     * Cancels any pending rebuild without running it.
     */
    fun leall() {
        idozito.removeCallbacks(timer1)
        timerfut = false
    }

    /**
     * Example with felulir 0, shown "2" and maxvendeg 20: pressing "5" gives 25, which is
     * rejected, so "2" stays. Pressing "0" on a shown "0" gives "0", because the appended text is
     * parsed back to a number.
     */
    private fun szam1_Click(gomb: String) {
        if (felulir == 1) {
            felulir = 0
            szekszamf = gomb
        } else {
            val ujszam = (szekszamf + gomb).toIntOrNull()
            if (ujszam != null && ujszam <= maxvendeg) szekszamf = ujszam.toString()
        }
        timerujra()
    }

    /**
     * Does nothing beyond restarting the timer when the text is not a number or the next value
     * would exceed maxvendeg.
     */
    private fun szamp_Click() {
        felulir = 0
        szekszamf.toIntOrNull()?.let { szam ->
            if (szam + 1 <= maxvendeg) szekszamf = (szam + 1).toString()
        }
        timerujra()
    }

    /**
     * The count never goes below 0.
     */
    private fun szamm_Click() {
        felulir = 0
        szekszamf.toIntOrNull()?.let { szam ->
            if (szam - 1 >= 0) szekszamf = (szam - 1).toString()
        }
        timerujra()
    }

    /**
     * Cancels a pending rebuild and reports cancel without touching szekszam.
     */
    fun nem_Click() {
        leall()
        siker = 0
        kesz(this)
    }

    /**
     * Returns without any message when the text is not a number. A count of 0 or less is refused
     * only while the seat panel is shown.
     */
    private fun igen_Click() {
        val ujszek = szekszamf.toIntOrNull() ?: return
        if (szekgridlathato && ujszek <= 0) {
            App.uzenet(ablak, App.szava("Kérem adja meg a székszámot!"), null)
            return
        }
        // Runs the pending rebuild now, so the property list matches the final count before kesz
        // reads it.
        if (timerfut) {
            leall()
            if (tulajdonsaggridlathato) vendegtulajdonsagfeltolt()
        }
        szekszam = ujszek
        siker    = 1
        kesz(this)
    }

    /** Fullscreen Compose UI – entire screen replaced by this panel */
    @Composable
    fun felulet(cim: String) {
        // ── Outer full-height column ──────────────────────────────
        Column(
            modifier = Modifier.fillMaxSize()
                .background(Color(0xFF333333))
                .nemvillanokatt(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ── Header bar ───────────────────────────────────────
            Box(
                modifier = Modifier.fillMaxWidth().height(50.dp)
                    .clip(RoundedCornerShape(0.dp, 0.dp, 5.dp, 5.dp))
                    .background(Color(0xFFCBCCCC)),
                contentAlignment = Alignment.Center
            ) {
                // The title stays on one line and is cut off with an ellipsis if too long.
                Text(cim, color = Color.Black, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 10.dp),
                    softWrap = false, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }

            // ── Scrollable content ───────────────────────────────
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f)
                    .verticalScroll(rememberScrollState()).padding(horizontal = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // ── Szék panel ───────────────────────────────────
                if (szekgridlathato) {
                    // Shown only when szekgridlathato is true.
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .padding(top = 10.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color.White)
                            .padding(10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("${App.szava("Vendégek száma")}:", color = Color(0xFF333333),
                            fontSize = 14.sp, fontWeight = FontWeight.Bold)

                        // +/- row
                        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            FeketeGomb("−", true, 60,
                                magassag = 54, betumeret = 26, katt = { szamm_Click() })
                            Box(modifier = Modifier.weight(1f).height(54.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .border(2.dp, Color.Black, RoundedCornerShape(5.dp)),
                                contentAlignment = Alignment.Center) {
                                // Shows the count being edited, not the confirmed szekszam.
                                Text(szekszamf, color = Color.Black, fontSize = 26.sp,
                                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                            }
                            FeketeGomb("+", true, 60,
                                magassag = 54, betumeret = 26, katt = { szamp_Click() })
                        }

                        // Numpad 1-9 + 0
                        listOf(listOf("1","2","3","4","5"), listOf("6","7","8","9","0")).forEach { row ->
                            Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top) {
                                row.forEach { gomb ->
                                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                        FeketeGomb(gomb, true,
                                        katt = { szam1_Click(gomb) }, szelesseg = 0, magassag = 46, betumeret = 20)
                                    }
                                }
                            }
                        }
                    }
                }

                // ── Tulajdonság panel ────────────────────────────
                if (tulajdonsaggridlathato) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .padding(top = 10.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color.White)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("${App.szava("Tulajdonságok")}:", color = Color(0xFF333333),
                            fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // The whole list goes to each group so that check3change can spread guest
                        // 0 choices across all groups.
                        vtulajdonsagok.forEach { csoport ->
                            tulajdonsagvalasztmobil(csoport, vtulajdonsagok)
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                }

                Spacer(Modifier.height(10.dp))
            } // end scrollable column

            // ── Cancel / OK (fixed at bottom) ───────────────────
            Row(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The buttons sit outside the scrolling column, so they stay visible however long
                // the property list grows.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { FeketeGomb(App.szava("Mégsem"), true, katt = { nem_Click() }, szelesseg = 0, magassag = 50)}
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {FeketeGomb(App.szava("Ok"), true, katt = { igen_Click() }, szelesseg = 0, magassag = 50) }
            }
        }
    }
}
