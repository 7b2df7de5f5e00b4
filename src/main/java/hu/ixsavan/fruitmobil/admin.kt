/*
 * Runs the administration screen as one activity whose Compose UI switches between pages through
 * the `oldal` state, while the page methods load their data into snapshot lists that the
 * composables read. Work that touches the cash register, or that writes several rows, goes through
 * `hatter`, which sets `folyamatban` for the wait overlay and clears it on the UI thread when the
 * work ends. Workdays and shifts are both rows of the `munkanap` table: tipus 1 is a day, and
 * tipus 2 is a shift pointing at its day through munkanap_id. Opening, closing and a per-terminal
 * countdown close all rewrite those rows and then reload them. Closing open tables chains payment
 * screens: `zarandok` holds the queue, and `onResume` moves it along after each payment returns.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Egy nyitott (még nem fizetett) asztalrendelés a munkanap zárása előtt. */
class nyitottasztallista(
    val asztalrendelesid: Long,
    val asztal_id: Long,
    val asztalnev: String,
    val kezdoido: String,
    val usernev: String,
    val osszeg: Double,
)

/**
 * Adminisztráció: munkanap és műszakok, napi zárás kimutatás, számlák (másolat, stornó),
 * kifizetések, felhasználók és a nyitott asztalok zárása.
 */
class admin : FruitForm() {

    /**
     * `aktiv` is set in onCreate and onResume, and onDestroy clears it only if it still points at
     * the instance being destroyed.
     */
    companion object {
        /** Az éppen nyitott admin ablak. */
        @Volatile
        var aktiv: admin? = null

        /**
         * Starts the screen with an explicit Intent from the given activity, so the caller's back
         * stack returns to it on finish.
         */
        fun megnyit(ablak: Activity) {
            ablak.startActivity(Intent(ablak, admin::class.java))
        }

        /**
         * Patterns are tried in this order against the normalised text, and a pattern only wins if
         * it consumes the whole string.
         */
        private val datumformak = listOf(
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"
        )

        /**
         * Adatbázisból jött dátum-idő szöveg értelmezése (sqlite és mysql alak: "2024-05-01 08:30:00",
         * "2024.05.01 08:30:00", "2024-05-01T08:30:00.0"); értelmezhetetlen szövegnél null.
         */
        fun datumparse(szoveg: String): Date? {
            // The ISO separator becomes a space, so "2024-05-01T08:30:00.0" goes on as "2024-05-01
            // 08:30:00.0". Every 'T' in the text is replaced, not only the separator.
            var s = szoveg.trim().replace('T', ' ')
            // A blank or whitespace-only input ends here with null, before any splitting.
            if (s == "") return null
            // a dátumrész pontjai kötőjelre, a másodperc törtrésze le
            val szokoz = s.indexOf(' ')
            // The split happens at the first space. Input without a time part keeps the whole
            // string as the date part and an empty time part.
            val datumresz = if (szokoz == -1) s else s.substring(0, szokoz)
            var idoresz = if (szokoz == -1) "" else s.substring(szokoz + 1).trim()
            // Fractional seconds are cut at the first dot of the time part: "08:30:00.0" becomes
            // "08:30:00".
            val tort = idoresz.indexOf('.')
            if (tort != -1) idoresz = idoresz.substring(0, tort)
            // Dotted dates lose a trailing dot and then use dashes: "2024.05.01. 08:30:00" becomes
            // "2024-05-01 08:30:00". A date-only input gets no trailing space.
            s = datumresz.trimEnd('.').replace('.', '-') + (if (idoresz == "") "" else " $idoresz")
            for (forma in datumformak) {
                try {
                    // A fresh formatter is built for each attempt because SimpleDateFormat keeps
                    // internal state and is not thread-safe. Locale.US keeps the digits and
                    // parsing independent of the device locale.
                    val f = SimpleDateFormat(forma, Locale.US)
                    // Non-lenient parsing rejects out-of-range fields such as month 13 or day 32
                    // instead of rolling them into the next month.
                    f.isLenient = false
                    val pos = java.text.ParsePosition(0)
                    // The ParsePosition overload returns null on failure instead of throwing, and
                    // it leaves the index where parsing stopped.
                    val d = f.parse(s, pos)
                    // The full-length check stops "yyyy-MM-dd" from accepting "2024-05-01 08:30"
                    // by ignoring the trailing time.
                    if (d != null && pos.index == s.length) return d
                } catch (_: Exception) { }
            }
            // Reached only when no pattern parsed the entire normalised text.
            return null
        }

        /**
         * SQL fragment spliced into the closing UPDATE. It maps syncfel 1 to 2 and 3 to 4, and
         * leaves 2, 4 and NULL as they are. Any other value becomes NULL, because the CASE has no
         * ELSE branch.
         */
        private const val syncfelcase =
            " syncfel =  CASE WHEN syncfel = 2 THEN 2 WHEN syncfel is null  THEN  null WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

        /** A távoli műszakzárás visszaszámlálása másodpercben. */
        private const val tavolizarasmp = 5
    }

    /** A nyitóoldal egy csoportja (fejléc és a hozzá tartozó oldalak). */
    class csoporttype(val nev: String, val elemek: List<oldalelem>)

    /** A nyitóoldal egy eleme: felirat, cél oldal, és hogy a felhasználó megnyithatja-e. */
    class oldalelem(val nev: String, val oldal: Int, val jog: Boolean)

    /** A napi zárás kimutatás egy azonos elrendezésű (fajta) sorcsoportja. */
    class napizarascsoport(val fajta: Int, val sorok: List<adminlisttype>)

    /** A számlák oldal egy sora. */
    private class szamlalistasor(
        val szamlakid: Long, val asztalrendelesid: Long, val osszeg: Double, val datum: String,
        val asztalnev: String, val usernev: String, val stornozott: Boolean,
    )

    // ===================== oldalak =====================
    private val OLDAL_NYITO = 0
    /**
     * Page numbers shared by `oldal`, `oldalvalt`, the header title and the `when` in `felulet`.
     * Page 0 is the start page and the target of every back step.
     */
    private val OLDAL_MUNKANAP = 1
    private val OLDAL_NAPIZARAS = 2
    private val OLDAL_SZAMLAK = 3
    private val OLDAL_KIFIZETESEK = 4
    private val OLDAL_FELHASZNALOK = 5
    private val OLDAL_ASZTALZARAS = 6

    /**
     * Observable state, so changing it recomposes `felulet` and swaps the page body. `oldalvalt`
     * sets it and also loads that page's data, while back handling only resets it.
     */
    private var oldal by mutableIntStateOf(OLDAL_NYITO)
    /**
     * True while a `hatter` job runs. It blocks back and idle exit, disables the header's back
     * button and shows the wait overlay.
     */
    private var folyamatban by mutableStateOf(false)

    // ===================== munkanap =====================
    private var munkanapszoveg by mutableStateOf("")
    /**
     * Filled by `munkanapoldalfeltolt` from the opening time of the current shift row, or a "no
     * open shift" text.
     */
    private var muszakszoveg by mutableStateOf("")
    /**
     * Derived from App.aktmunkanap being not -1. While true, the rate fields are read-only.
     */
    private var vanmunkanap by mutableStateOf(false)
    /**
     * Derived from App.aktmuszak being not -1. It enables shift closing and disables shift opening
     * on the workday page.
     */
    private var vanmuszak by mutableStateOf(false)
    /**
     * Rates per payment method other than the base currency. Index i here lines up with index i in
     * `arfolyamszoveg`, so both are always rebuilt together.
     */
    private val arfolyamlista = mutableStateListOf<arfolyamtype>()
    /** Az árfolyam mezők szövege, az arfolyamlista sorrendjében. */
    val arfolyamszoveg = mutableStateListOf<String>()
    /** A terminálok kártya sorai: a nyitott munkanap műszakjai. */
    val munkanapalsolista = mutableStateListOf<munkanapalsotype>()
    /**
     * `visszaszamlalo` changes rows of `munkanapalsolista` in place, which the list itself does
     * not report. Incrementing this counter changes the `key` around the terminal rows and forces
     * them to rebuild.
     */
    private var gepekfrissites by mutableIntStateOf(0)
    /**
     * Bound to the main looper, so the countdown runs on the UI thread and may touch Compose state
     * directly. Its callbacks are removed in onDestroy.
     */
    private val idozito = Handler(Looper.getMainLooper())

    /**
     * Raw text of the float-cash dialog. It is cleared each time the dialog opens and parsed in
     * `valto_ok`.
     */
    var valtoertek by mutableStateOf("")
    /**
     * Shows the float-cash dialog. Back and Cancel set it to false, and OK clears it only after
     * the amount parses.
     */
    var valtoablak by mutableStateOf(false)

    // ===================== naptár =====================
    private val naptar = datumvalaszto()
    /** A nyitott hónapválasztó naptára; null, ha zárva van. */
    var honapvalaszto by mutableStateOf<datumvalaszto?>(null)
    /**
     * Year shown while the month grid is open. The arrows move it between years present in the
     * calendar's month list.
     */
    var honapvalasztoev by mutableIntStateOf(0)
    /** A kimutatáshoz kijelölt munkanapok (időszak). */
    private val kijeloltnapok = mutableStateListOf<munkanaptipus>()

    // ===================== napi zárás =====================
    private var napizaraslista: List<adminlisttype> = emptyList()
    /**
     * Display groups built from `napizaraslista` on a background thread. `napizaraslista` is kept
     * alongside them because printing needs the original rows.
     */
    private val napizarascsoportok = mutableStateListOf<napizarascsoport>()
    /**
     * Opening dates of the queried days, joined by commas. The card title shows it only when it is
     * not empty.
     */
    private var napizarasfejlec by mutableStateOf("")
    /** 0: nincs szűrés, 1: dolgozó, 2: terminál. */
    private var szuromod by mutableIntStateOf(0)
    /**
     * Id of the worker or terminal in the filter. It is -1 with no filter and is spliced into the
     * report SQL as a number.
     */
    private var szuroid by mutableStateOf(-1L)
    /**
     * Label of the chosen filter item, shown under the filter buttons.
     */
    private var szuronev by mutableStateOf("")

    // ===================== számlák, kifizetések =====================
    private val szamlalista = mutableStateListOf<szamlalistasor>()
    /**
     * Index into `szamlalista`, or -1 for no selection. Every reload resets it, so a stale index
     * never points at a different invoice.
     */
    private var kijeloltszamla by mutableIntStateOf(-1)
    /**
     * Each payout row maps column name to text, exactly as the data source query returned it.
     */
    private val kifizeteslista = mutableStateListOf<Map<String, String>>()
    /**
     * Index into `kifizeteslista`, or -1 for no selection. Tapping the selected row again clears
     * it.
     */
    private var kijeloltkifizetes by mutableIntStateOf(-1)

    // ===================== felhasználók, szűrőlista =====================
    /** A listázott elemek (felhasználók vagy terminálok): azonosító és név. */
    private val fhlista = mutableStateListOf<Pair<Long, String>>()
    /** Tiltott (valid = 0) felhasználók. */
    val fhtiltott = HashSet<Long>()
    /** Felhasználónkénti kép sorszám (user.kep). */
    val fhkepek = HashMap<Long, Int>()
    /** Felhasználónkénti jogszint név. */
    val fhjogszintnev = HashMap<Long, String>()
    /**
     * Login name and last login time per user id, shown only in the detail card of the users page.
     */
    private val fhadatok = HashMap<Long, Pair<String, String>>()
    /** 0: felhasználók oldal, 1: dolgozó szűrő, 2: terminál szűrő. */
    private var listamod by mutableIntStateOf(0)
    /**
     * Shows the worker or terminal picker popup. Back closes it before changing the page.
     */
    private var szurolistanyitva by mutableStateOf(false)
    /**
     * Search text shared by the users page and the picker popup. Every entry to either one clears
     * it.
     */
    private var kereso by mutableStateOf("")
    /**
     * Index into `fhlista`, not into the filtered list, because `latszolista` keeps the original
     * indices.
     */
    private var kijeloltuser by mutableIntStateOf(-1)

    // ===================== nyitott asztalok =====================
    private val nyitottasztalok = mutableStateListOf<nyitottasztallista>()
    /**
     * Table order ids still waiting to be paid and closed, taken from the front one by one.
     */
    private val zarandok = ArrayList<Long>()
    /**
     * Plain field rather than Compose state. It tells onResume that this screen is coming back
     * from a payment it opened.
     */
    private var fizetesfolyamatban = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the UI is built, so code using `admin.aktiv` finds this instance from
        // the first frame.
        aktiv = this
        // Records this screen in the app's current-stack marker.
        globals.aktstack = "admin"
        // The UI reads the same state fields that the following load fills, so the first frame may
        // show empty values until they arrive.
        setContent { felulet() }
        // Loads the workday page data synchronously so the terminal list and its countdown timer
        // are ready.
        munkanapoldalfeltolt()
    }

    override fun onResume() {
        super.onResume()
        // Re-registered on every resume, because another admin instance may have taken `aktiv` in
        // between.
        aktiv = this
        // Only a return from a payment opened by `kovetkezozaras` triggers this refresh. Ordinary
        // resumes leave the state alone.
        if (fizetesfolyamatban) {
            // visszatérés a fizetésből: sikeres fizetés után jön a következő zárandó asztal
            fizetesfolyamatban = false
            // A non-zero `fizetes.fizetesvege` counts as a completed payment and opens the next
            // queued table. Otherwise the rest of the queue is dropped.
            if (fizetes.fizetesvege != 0 && zarandok.isNotEmpty()) kovetkezozaras()
            else zarandok.clear()
            // After each payment, the app-level workday ids, the open table list and the workday
            // page are all refreshed.
            App.munkanapfeltolt()
            nyitottasztalfeltolt()
            munkanapoldalfeltolt()
        }
    }

    override fun onDestroy() {
        // Passing null removes every pending post, including the `visszaszamlalo` tick, so no
        // countdown runs after the screen is gone.
        idozito.removeCallbacksAndMessages(null)
        // The identity check keeps a newer instance registered when an older one is destroyed
        // late.
        if (aktiv === this) aktiv = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While a job runs, back does nothing, so the screen cannot close under a running database
        // or cash register operation.
        if (folyamatban) return
        // Back closes the innermost layer first: the cash dialog, then the picker popup, then the
        // current page, and only then the activity.
        if (valtoablak) { valtoablak = false; return }
        if (szurolistanyitva) { szurolistanyitva = false; return }
        if (oldal != OLDAL_NYITO) { oldal = OLDAL_NYITO; return }
        finish()
    }

    /**
     * Idle timeout may close the screen only when no background job is running.
     */
    override fun tetlenkilephet(): Boolean = !folyamatban

    override fun tetlenkilepes() {
        finish()
    }

    /**
     * Plain informational message with no reply handler.
     */
    private fun uzenet(szoveg: String) = App.uzenet(this, szoveg, null)

    /** Háttérszálon futtat, a várakozó réteg alatt; hibánál naplóz és üzen. */
    private fun hatter(munka: () -> Unit) {
        // Set on the calling thread, which is the UI thread for every caller here, before the
        // worker starts.
        folyamatban = true
        // Each job gets its own named thread, and no ordering between two jobs is enforced beyond
        // the overlay blocking new clicks.
        Thread({
            // An exception in the job is logged with its stack trace and shown to the user only as
            // a generic error text.
            try { munka() } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
                runOnUiThread { uzenet(App.szava("Hiba történt!")) }
            }
            // Runs after both success and failure, and also after an early `return@hatter` inside
            // the job, so the overlay always clears.
            runOnUiThread { folyamatban = false }
        }, "admin").start()
    }

    /** 0: nincs pénztárgép, 1: Prior Cash (3, 6, 11), 2: e-Prior Cash (14, 15). */
    private fun penztar(): Int {
        // With no settings loaded, the code treats the device as having no cash register.
        val b = App.beallitasok ?: return 0
        // An empty cash register port setting disables the register whatever its type.
        if (b.ertek("vonalkodpenztarport") == "") return 0
        // Type codes "3", "6" and "11" select family 1, and "14" and "15" select family 2. Every
        // other code, including an empty one, gives 0.
        return when (b.ertek("penztartipus")) {
            "3", "6", "11" -> 1
            "14", "15" -> 2
            else -> 0
        }
    }

    /**
     * The page is set before its data loads, so it shows its old or empty contents until the load
     * finishes.
     */
    private fun oldalvalt(uj: Int) {
        oldal = uj
        when (uj) {
            OLDAL_MUNKANAP -> munkanapoldalfeltolt()
            // These three pages share the calendar, so they all reload the workday list. Invoices
            // and payouts load their rows from a LaunchedEffect once a day is known.
            OLDAL_NAPIZARAS, OLDAL_SZAMLAK, OLDAL_KIFIZETESEK -> naptarfeltolt()
            // The users page always opens in user mode with no search and no selection, even if
            // the filter popup used terminal mode before.
            OLDAL_FELHASZNALOK -> { listamod = 0; kereso = ""; kijeloltuser = -1; userfeltolt() }
            OLDAL_ASZTALZARAS -> nyitottasztalfeltolt()
        }
    }

    /**
     * Rebuilt on every composition of the start page, so a change in `jogos` shows on the next
     * redraw. The workday page is always allowed, and the others depend on their rights being 1.
     */
    private fun csoportok(): List<csoporttype> = listOf(
        csoporttype(App.szava("Munkanap"), listOf(
            oldalelem(App.szava("Munkanap és műszak"), OLDAL_MUNKANAP, true),
            oldalelem(App.szava("Nyitott asztalok zárása"), OLDAL_ASZTALZARAS, jogos.munkanapzar == 1),
        )),
        csoporttype(App.szava("Jelentések"), listOf(
            oldalelem(App.szava("Napi zárás"), OLDAL_NAPIZARAS, jogos.jelentesek == 1),
            oldalelem(App.szava("Számlák"), OLDAL_SZAMLAK, jogos.szamlamasolat == 1 || jogos.szamlastorno == 1),
            oldalelem(App.szava("Kifizetések"), OLDAL_KIFIZETESEK, jogos.kifizetes == 1),
        )),
        csoporttype(App.szava("Felhasználók"), listOf(
            oldalelem(App.szava("Felhasználók"), OLDAL_FELHASZNALOK, jogos.felhasznalok == 1),
        )),
    )

    // =====================================================================================
    // Munkanap és műszak
    // =====================================================================================

    /** A munkanap oldal adatai: állapot, árfolyamok, terminálok. */
    private fun munkanapoldalfeltolt() {
        // Errors in this block are only logged, and `munkanapfeltolt` below still runs, so the
        // terminal card refreshes even when the status texts fail.
        try {
            // Refreshes App.aktmunkanap and App.aktmuszak first, so both flags and texts reflect
            // the database and not stale values.
            App.munkanapfeltolt()
            val db = adatbazis.kapcsolat()
            vanmunkanap = App.aktmunkanap != -1L
            vanmuszak = App.aktmuszak != -1L
            munkanapszoveg = if (vanmunkanap) {
                // The day and the shift are both rows of the munkanap table, so the same query
                // reads either one's opening time by id.
                val nyitas = adatbazis.ExecuteScalar(db, "SELECT nyitas_ido FROM munkanap WHERE munkanapid = ?", App.aktmunkanap) ?: ""
                App.szava("Nyitott munkanap") + ": " + nyitas
            } else App.szava("Nincs nyitott munkanap!")
            muszakszoveg = if (vanmuszak) {
                // Uses the same query with the shift id. A missing row gives an empty time after
                // the label.
                val nyitas = adatbazis.ExecuteScalar(db, "SELECT nyitas_ido FROM munkanap WHERE munkanapid = ?", App.aktmuszak) ?: ""
                App.szava("Nyitott műszak") + ": " + nyitas
            } else App.szava("Nincs nyitott műszak!")

            // árfolyamok: nyitott munkanapnál annak árfolyamai, egyébként a legutóbbiak
            val ujarf = ArrayList<arfolyamtype>()
            // `akt` is the rate stored for the open day, and `utolso` is the rate from the newest
            // day with one. Method 0 and the base currency are left out.
            adatbazis.ExecuteReader(db,
                "SELECT f.fizetoeszkozid, f.hosszunev, " +
                "(SELECT ma.arfolyam FROM munkanap_arfolyam ma WHERE ma.fizetoeszkoz_id = f.fizetoeszkozid AND ma.munkanap_id = ?) AS akt, " +
                "(SELECT ma.arfolyam FROM munkanap_arfolyam ma WHERE ma.fizetoeszkoz_id = f.fizetoeszkozid ORDER BY ma.munkanap_id DESC LIMIT 1) AS utolso " +
                "FROM fizetoeszkoz f WHERE f.fizetoeszkozid <> 0 AND IFNULL(f.rovidnev, '') <> ? ORDER BY f.fizetoeszkozid",
                App.aktmunkanap, App.alappenznem.trim()).use { c ->
                while (c.moveToNext()) {
                    val a = arfolyamtype()
                    a.fizetoeszkozid = globals.ertekl(c, "fizetoeszkozid")
                    a.hosszunev = App.ekezetconvert(adatbazis.mezo(c, "hosszunev"))
                    // A missing rate stays null here and becomes an empty field below.
                    a.arfolyam = (if (vanmunkanap) App.ertekd(c, "akt") else App.ertekd(c, "utolso"))
                    ujarf.add(a)
                }
            }
            // The new rates replace the old list in one step, after the cursor is fully read.
            arfolyamlista.clear(); arfolyamlista.addAll(ujarf)
            arfolyamszoveg.clear()
            // The text list is rebuilt from the same `ujarf` in the same order, so field i edits
            // rate i.
            arfolyamszoveg.addAll(ujarf.map { a -> a.arfolyam?.let { hu.ixsavan.fruitmobil.tableload.Math.ToString(it) } ?: "" })
        } catch (e: Exception) {
            // Logged only. The flags and texts may keep values from an earlier load if the failure
            // came after they were set.
            globals.hiba(e.message + globals.stacktrace(e))
        }
        munkanapfeltolt()
    }

    /**
     * A terminálok kártya újratöltése a nyitott munkanap műszakjaiból. A zárandóra jelölt
     * (kellzarni) nyitott műszakok visszaszámlálása tovább fut, lejártakor a műszak zárul.
     */
    fun munkanapfeltolt() {
        // Countdown state survives reloads only through this map. It holds the seconds left of
        // each row marked `kellzarni`, keyed by munkanapid.
        val jeloltek = HashMap<Long?, Int>()
        // Read from the old list before it is replaced below.
        for (r in munkanapalsolista) if (r.kellzarni == 1) jeloltek[r.munkanapid] = r.szamolvissza
        val uj = ArrayList<munkanapalsotype>()
        try {
            // With no open workday the terminal card becomes empty and any countdown stops.
            if (App.aktmunkanap != -1L) {
                // Only shift rows (tipus 2) of the open day are listed, ordered by terminal and
                // then by opening time.
                adatbazis.ExecuteReader(adatbazis.kapcsolat(),
                    "SELECT m.munkanapid, m.gep_id, IFNULL(m.status, 0) AS status, m.nyitas_ido, m.zaras_ido, " +
                    "user.nev AS usernev, helyszin.helyszinnev AS helyszinnev FROM munkanap m " +
                    "LEFT JOIN user ON user.userid = m.user_id LEFT JOIN helyszin ON helyszin.helyszinid = m.pult_id " +
                    "WHERE m.tipus = 2 AND m.munkanap_id = ? ORDER BY m.gep_id, m.nyitas_ido",
                    App.aktmunkanap).use { c ->
                    while (c.moveToNext()) {
                        val r = munkanapalsotype()
                        r.munkanapid = globals.ertekl(c, "munkanapid")
                        r.gepid = globals.ertekl(c, "gep_id")
                        // A NULL status reads as 0 through IFNULL, so a shift with no status
                        // counts as open.
                        r.status = globals.ertekl(c, "status").toInt()
                        r.usernev = App.ekezetconvert(adatbazis.mezo(c, "usernev"))
                        r.helyszinnev = App.ekezetconvert(adatbazis.mezo(c, "helyszinnev"))
                        r.nyitas_ido = adatbazis.mezo(c, "nyitas_ido")
                        // Records whether an opening time exists, for the terminal row to use.
                        r.nyitas_idov = r.nyitas_ido != ""
                        val regi = jeloltek[r.munkanapid]
                        // The mark carries over only while the shift is still open. A shift closed
                        // in the meantime loses its mark and countdown.
                        if (r.status == 0 && regi != null) {
                            r.kellzarni = 1
                            // The remaining seconds continue. A row whose countdown had already
                            // reached 0 but is still open restarts at `tavolizarasmp`, so 3 stays
                            // 3 and 0 becomes 5.
                            r.szamolvissza = if (regi > 0) regi else tavolizarasmp
                        }
                        r.statusv = true
                        // A pending close outranks the plain status. An open shift that is marked
                        // shows the orange "closing" text instead of green "open".
                        when {
                            r.kellzarni == 1 -> {
                                r.vanemuszakszoev = App.szava("Műszak zárás folyamatban")
                                r.statusszin = 0xFFE65100
                            }
                            r.status == 0 -> {
                                r.vanemuszakszoev = App.szava("Nyitott műszak")
                                r.statusszin = 0xFF2E7D32
                            }
                            else -> {
                                // Closed shifts show their closing time after the label. A NULL
                                // time gives only a trailing space.
                                r.vanemuszakszoev = App.szava("Zárt műszak") + " " + adatbazis.mezo(c, "zaras_ido")
                                r.statusszin = 0xFF777777
                            }
                        }
                        // The close button needs an open shift and the shift-close right. It is
                        // enabled for other terminals' shifts too.
                        r.muszzarenabled = r.status == 0 && jogos.muszakzar == 1
                        uj.add(r)
                    }
                }
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
        // The list is replaced even after a read error, so a failed load shows an empty or partial
        // card.
        munkanapalsolista.clear()
        munkanapalsolista.addAll(uj)
        // Bumped on every reload so the terminal rows rebuild even when the new list looks equal
        // to the old one.
        gepekfrissites++
        idozito.removeCallbacks(visszaszamlalo)
        // The timer starts only if some row still has seconds left. Unmarked rows keep
        // `szamolvissza` 0 from construction and never start it.
        if (uj.any { it.szamolvissza > 0 }) idozito.postDelayed(visszaszamlalo, 1000L)
    }

    /**
     * Each tick runs one second after the last one on the main looper and counts every marked row
     * down by one.
     */
    private val visszaszamlalo: Runnable = object : Runnable {
        override fun run() {
            var lejart = false
            // Rows already at 0 are skipped, so a row is closed at most once per countdown.
            for (r in munkanapalsolista) if (r.kellzarni == 1 && r.szamolvissza > 0) {
                r.szamolvissza--
                if (r.szamolvissza == 0) lejart = true
            }
            // When any row hits 0, closing takes over. It reloads the list through
            // `munkanapfeltolt`, which reposts the timer for rows that still have time. For
            // example, rows at 5 and 2: after two ticks the second closes and the first continues
            // from 3.
            if (lejart) tavolimuszakzaras()
            else {
                // No row expired, so only the display counter changes and the tick is reposted
                // while any countdown remains.
                gepekfrissites++
                if (munkanapalsolista.any { it.szamolvissza > 0 }) idozito.postDelayed(this, 1000L)
            }
        }
    }

    /** A lejárt visszaszámlálású, zárandóra jelölt műszakok zárása. */
    private fun tavolimuszakzaras() {
        // Runs on the UI thread from the Handler. The database writes are synchronous.
        try {
            // Only marked rows whose countdown reached exactly 0 are closed. Rows still counting
            // are left for later ticks.
            for (r in munkanapalsolista) if (r.kellzarni == 1 && r.szamolvissza == 0) {
                // A row with a null id is skipped for the write but is still unmarked on the next
                // line.
                r.munkanapid?.let { muszakzarasdb(it) }
                // Clearing the mark stops `munkanapfeltolt` from carrying it into the reloaded
                // list, where it would restart at 5 seconds.
                r.kellzarni = 0
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
        // The full reload picks up the new closed status and restarts the timer for any remaining
        // countdowns.
        munkanapoldalfeltolt()
    }

    /** Egy műszak (vagy munkanap) sor zárása a helyi adatbázisban. */
    private fun muszakzarasdb(munkanapid: Long) {
        // Closes by id alone, so it serves both shift rows and the workday row. The closing user
        // is the logged-in user, not the shift's owner. `syncfelcase` adjusts the sync flag in the
        // same statement.
        adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(),
            "UPDATE munkanap SET status = 1, zaras_ido = ?, zaro_user_id = ?, $syncfelcase WHERE munkanapid = ?",
            globals.curtime(), globals.userid, munkanapid)
    }

    /** A terminálok kártya "Műszak zárás" gombja. */
    fun gepekkartya_muszzaras(r: munkanapalsotype) {
        // The right is checked on tap even though the button is also disabled without it.
        if (jogos.muszakzar == 0) { uzenet(App.szava("Nincs jogosultsága!")); return }
        // a saját műszak zárása a pénztárgép zárásával együtt
        if (r.gepid == App.gepid) { muszakzar_Click(); return }
        // Other terminals need a yes/no confirmation. Only reply 1 (yes) marks the row through
        // `KellzarniAction`.
        App.uzenet(this, App.szava("Biztosan zárja a terminál műszakját?") + " (T" + r.gepid + ")", msgtipus.IgenNem) { v ->
            if (v == 1) KellzarniAction(this, r)()
        }
    }

    fun muszaknyit_Click() {
        // The database is checked again on tap, because another terminal may have opened a shift
        // since the page loaded.
        App.munkanapfeltolt()
        // The page is refreshed after the warning so the buttons reflect the shift that already
        // exists.
        if (App.aktmuszak != -1L) { uzenet(App.szava("Már van nyitott műszak!")); munkanapoldalfeltolt(); return }
        // Clears the amount before showing the dialog, so an earlier entry never reappears.
        valtoertek = ""
        valtoablak = true
    }

    /** A váltópénz ablak OK gombja: munkanap (ha kell) és műszak nyitás, pénztárgép napnyitás. */
    fun valto_ok() {
        // A decimal comma is accepted: "12,5" becomes 12.5. Empty or non-numeric text gives null.
        val valto = valtoertek.trim().replace(',', '.').toDoubleOrNull()
        // On a bad amount the dialog stays open, because `valtoablak` is cleared only after this
        // check.
        if (valto == null || valto < 0.0) { uzenet(App.szava("Hibás összeg!")); return }
        valtoablak = false
        // Rates are copied on the UI thread before the job starts, so later edits cannot change
        // what is written.
        val arfolyamok = arfolyamlista.map { Pair(it.fizetoeszkozid, it.arfolyam) }
        hatter {
            var hibauzenet: String? = null
            // Checked again inside the job, so two quick confirmations cannot both open a shift.
            App.munkanapfeltolt()
            if (App.aktmuszak != -1L) hibauzenet = App.szava("Már van nyitott műszak!")
            else {
                val db = adatbazis.kapcsolat()
                val most = globals.curtime()
                // The new day, its rates and the shift are written in one transaction. A thrown
                // check leaves endTransaction without success, which rolls back every insert.
                db.beginTransaction()
                try {
                    var napid = App.aktmunkanap
                    if (napid == -1L) {
                        // New ids are the current maximum plus one. A negative maximum aborts the
                        // transaction through the exception, which `hatter` logs and reports.
                        val maxnap = globals.maxid("munkanap", db)
                        if (maxnap < 0) throw IllegalStateException("munkanap id")
                        napid = maxnap + 1
                        // A workday row is created only when no day is open. It is tipus 1 with no
                        // parent, opened by this user at this terminal and location.
                        adatbazis.ExecuteNonQuery(db,
                            "INSERT INTO munkanap (munkanapid, status, tipus, user_id, nyitas_ido, pult_id, gep_id) VALUES (?, 0, 1, ?, ?, ?, ?)",
                            napid, globals.userid, most, App.helyszin, App.gepid)
                        // Rate ids continue from the table's maximum. With maximum 40 and three
                        // methods, one of them with no rate, the new ids are 41 and 42.
                        var arfid = globals.maxid("munkanap_arfolyam", db)
                        if (arfid < 0) throw IllegalStateException("munkanap_arfolyam id")
                        for ((fizetoeszkozid, arfolyam) in arfolyamok) {
                            // Methods without a rate get no row, so the day has no stored rate for
                            // them.
                            if (arfolyam == null) continue
                            arfid++
                            adatbazis.ExecuteNonQuery(db,
                                "INSERT INTO munkanap_arfolyam (munkanaparfolyamid, munkanap_id, fizetoeszkoz_id, arfolyam) VALUES (?, ?, ?, ?)",
                                arfid, napid, fizetoeszkozid, arfolyam)
                        }
                    }
                    // Read after the day insert, so a new day and its shift get consecutive ids:
                    // maximum 17 gives day 18 and shift 19.
                    val muszakid = globals.maxid("munkanap", db) + 1
                    if (muszakid <= 0) throw IllegalStateException("munkanap id")
                    // The shift row is tipus 2 under the day `napid` and stores the float amount
                    // in osszeg.
                    adatbazis.ExecuteNonQuery(db,
                        "INSERT INTO munkanap (munkanapid, munkanap_id, status, tipus, user_id, nyitas_ido, pult_id, gep_id, osszeg) VALUES (?, ?, 0, 2, ?, ?, ?, ?, ?)",
                        muszakid, napid, globals.userid, most, App.helyszin, App.gepid, valto)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                // Reloaded after the commit so `penztar` and the UI see the new shift.
                App.munkanapfeltolt()
                // a pénztárgép napnyitása a váltópénzzel és a nap euró árfolyamával
                when (penztar()) {
                    // The register day opens after the database commit. If the App euro rate is
                    // null, 0.0 is passed.
                    1 -> priorcash.napnyitas(valto, App.euroar ?: 0.0)
                    2 -> epriorcash.napnyitas(valto, App.euroar ?: 0.0)
                }
            }
            // Runs whether or not a shift was opened, so the page always shows the current state.
            runOnUiThread {
                munkanapoldalfeltolt()
                hibauzenet?.let { uzenet(it) }
            }
        }
    }

    fun muszakzar_Click() {
        if (jogos.muszakzar == 0) { uzenet(App.szava("Nincs jogosultsága!")); return }
        // Re-read from the database, because the page may show a shift that another terminal
        // already closed.
        App.munkanapfeltolt()
        if (App.aktmuszak == -1L) { uzenet(App.szava("Nincs nyitott műszak!")); munkanapoldalfeltolt(); return }
        // Only reply 1 (yes) starts closing.
        App.uzenet(this, App.szava("Biztosan zárja a műszakot?"), msgtipus.IgenNem) { v ->
            if (v == 1) muszakzaras()
        }
    }

    /** Pénztárgép Z riport, majd a saját műszak zárása; az utolsó műszak után a munkanap zárása kérdés. */
    private fun muszakzaras() {
        // The ids are captured on the UI thread at confirmation, so the job closes the shift the
        // user confirmed even if App state changes meanwhile.
        val muszak = App.aktmuszak
        val nap = App.aktmunkanap
        hatter {
            val p = penztar()
            // The register's daily close must return 1. With no register the step counts as done.
            val zrendben = when (p) {
                1 -> priorcash.napzaras() == 1
                2 -> epriorcash.napzaras() == 1
                else -> true
            }
            // sikertelen pénztárgép zárásnál a műszak nyitva marad (a hibát a pénztárgép már jelezte)
            if (!zrendben) return@hatter
            muszakzarasdb(muszak)
            App.munkanapfeltolt()
            // Counts shifts of the same day that are still open, with NULL status counting as
            // open, after this one is closed.
            val nyitottmaradt = adatbazis.ExecuteScalarLong(adatbazis.kapcsolat(),
                "SELECT COUNT(*) FROM munkanap WHERE tipus = 2 AND IFNULL(status, 0) = 0 AND munkanap_id = ?", nap)
            runOnUiThread {
                munkanapoldalfeltolt()
                // The day-close question appears only after the last open shift is closed and only
                // with the day-close right. Otherwise a plain confirmation is shown.
                if (nyitottmaradt == 0L && jogos.munkanapzar == 1) {
                    App.uzenet(this, App.szava("Nincs több nyitott műszak. Zárja a munkanapot is?"), msgtipus.IgenNem) { v ->
                        if (v == 1) munkanapzaras()
                    }
                } else uzenet(App.szava("A műszak lezárva."))
            }
        }
    }

    /** A munkanap zárása; nyitott műszak vagy nyitott asztal mellett nem zár. */
    private fun munkanapzaras() {
        // Checked before the job starts, so a user without the right never reaches the database
        // checks.
        if (jogos.munkanapzar == 0) { uzenet(App.szava("Nincs jogosultsága!")); return }
        hatter {
            // The open day is read inside the job, so the value is current when the closing
            // decision is made.
            App.munkanapfeltolt()
            val nap = App.aktmunkanap
            if (nap == -1L) { runOnUiThread { uzenet(App.szava("Nincs nyitott munkanap!")) }; return@hatter }
            val nyitottmuszak = adatbazis.ExecuteScalarLong(adatbazis.kapcsolat(),
                "SELECT COUNT(*) FROM munkanap WHERE tipus = 2 AND IFNULL(status, 0) = 0 AND munkanap_id = ?", nap)
            // Any open shift of the day blocks the close. The user is told, and nothing is
            // written.
            if (nyitottmuszak > 0L) { runOnUiThread { uzenet(App.szava("Van még nyitott műszak!")) }; return@hatter }
            // Can throw on data source failure, which `hatter` then logs and reports.
            val asztalok = nyitottasztallekerdez()
            if (asztalok.isNotEmpty()) {
                // Instead of closing, the screen moves to the open tables page and fills it with
                // the list already fetched, so no second query runs.
                runOnUiThread {
                    nyitottasztalok.clear()
                    nyitottasztalok.addAll(asztalok)
                    oldal = OLDAL_ASZTALZARAS
                    uzenet(App.szava("Nyitott asztalok vannak! Zárja le őket a munkanap zárása előtt."))
                }
                return@hatter
            }
            // The day row is closed by its id with the same UPDATE used for shifts.
            muszakzarasdb(nap)
            App.munkanapfeltolt()
            runOnUiThread {
                munkanapoldalfeltolt()
                uzenet(App.szava("A munkanap lezárva."))
            }
        }
    }

    /** Munkaidő napló bejegyzés (Checkin, Checkout, Check10) a fruitlog táblába. */
    private fun munkaidonaplo(tipus: String, szoveg: String) {
        try {
            // A new log entry carries only the type and the user id. The insert call gets the
            // local connection.
            val log = fruitlogtype()
            log.tipus = tipus
            log.hivatkozas_id = globals.userid
            App.fruigloginsert(log, adatbazis.kapcsolat())
            // The message shows the log entry's date as it stands after the insert call.
            uzenet(App.szava(szoveg) + "\n" + globals.username + " " + log.datum)
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Checkin, Checkout and Check10 differ only in the log type and the confirmation text.
     */
    fun checkin_Click() = munkaidonaplo(logtipusok.Checkin, "Munkakezdés rögzítve.")

    fun checkout_Click() = munkaidonaplo(logtipusok.Checkout, "Munka befejezése rögzítve.")

    fun tizperc_Click() = munkaidonaplo(logtipusok.Check10, "10 perc szünet rögzítve.")

    fun kasszanyit_Click() {
        // Opening the cash drawer is supported only for register family 1. The button is disabled
        // for the others.
        if (penztar() != 1) { uzenet(App.szava("Nincs beállítva pénztárgép!")); return }
        hatter { priorcash.kasszanyitas() }
    }

    fun reportx_Click() {
        // The X report works with both register families. Each call runs in `hatter` so the
        // overlay covers the register I/O.
        when (penztar()) {
            1 -> hatter { priorcash.xreport() }
            2 -> hatter { epriorcash.xreport() }
            else -> uzenet(App.szava("Nincs beállítva pénztárgép!"))
        }
    }

    // =====================================================================================
    // Naptár és napi zárás
    // =====================================================================================

    private fun naptarfeltolt() {
        // Captured before the thread starts, so the highlight below uses the day that was open
        // when loading began.
        val aktnap = App.aktmunkanap
        // Runs on a plain thread without the wait overlay, so the page stays usable while the
        // calendar loads.
        Thread({
            var lista: List<munkanaptipus>? = null
            try {
                val f = adatforras.megnyit()
                // The data source is closed even when reading the workday list throws.
                try { lista = datumvalaszto.munkanapok(f) } finally { f.close() }
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
            runOnUiThread {
                // On failure the calendar keeps its previous contents.
                val l = lista ?: return@runOnUiThread
                naptar.betolt(l)
                // With an open workday, the calendar is also told about it after loading.
                if (aktnap != -1L) naptar.munkanapfrissit(aktnap)
                // Days picked for the period that no longer exist in the reloaded list are
                // dropped, so the report never queries a vanished id.
                kijeloltnapok.removeAll { k -> l.none { it.munkanapid == k.munkanapid } }
            }
        }, "naptar").start()
    }

    /** A kimutatás napjai: a kijelölt időszak, vagy ha üres, a naptárban kiválasztott nap. */
    private fun kimutatasnapok(): List<munkanaptipus> =
        if (kijeloltnapok.isNotEmpty()) kijeloltnapok.toList() else listOfNotNull(naptar.getmunkanap())

    /**
     * Requires a non-empty list. `napizarasfeltolt` checks this before calling.
     */
    private fun napizarasparamok(napok: List<munkanaptipus>): napizarasparam {
        val p = napizarasparam()
        // The joined text loses its first character and then serves as the SQL IN list for the day
        // ids.
        p.idoszak = napok.sortedWith(MunkanapvalasztOkComparator<munkanaptipus>())
            .joinToString("", transform = MunkanapvalasztOkJoin).substring(1)
        // Single-day settings are filled only when exactly one day is queried. A multi-day period
        // has no closing time.
        p.vanmunkanap = napok.size == 1
        p.zaras_ido = if (napok.size == 1) napok[0].zaras_ido else null
        p.viptranszuro = "vip_tranzakcio.vt_munkanap_id IN (" + p.idoszak + ")"
        // Each fragment names the filtered column in the form one part of the report query
        // expects: qualified by table, bare, or under its rendeles_ prefix.
        when (szuromod) {
            1 -> {
                p.szuro = " AND rendeles_szamlak.user_id = $szuroid"
                p.szuro2 = " AND user_id = $szuroid"
                p.szuro3 = " AND rendeles_user_id = $szuroid"
                p.viptranszuro += " AND vip_tranzakcio.user_id = $szuroid"
                p.szurofejlec = App.szava("Dolgozó") + ": " + szuronev
            }
            2 -> {
                p.szuro = " AND rendeles_szamlak.gep_id = $szuroid"
                // In this fragment the terminal id is written as a quoted SQL literal. The other
                // three compare it as a number.
                p.szuro2 = " AND gep_id = '$szuroid'"
                p.szuro3 = " AND gep_id = $szuroid"
                p.viptranszuro += " AND vip_tranzakcio.gep_id = $szuroid"
                // The terminal header shows the id, while the worker header shows the name.
                p.szurofejlec = App.szava("Terminál") + ": " + szuroid
            }
        }
        return p
    }

    private fun napizarasfeltolt() {
        val napok = kimutatasnapok()
        // Without a day there is nothing to query, so only a hint is shown and no job starts.
        if (napok.isEmpty()) { uzenet(App.szava("Válasszon munkanapot!")); return }
        val p = napizarasparamok(napok)
        hatter {
            val f = adatforras.megnyit()
            // The data source is closed even if the query throws. The exception then reaches
            // `hatter`.
            val lista = try { f.kotegben(NapizarasFeltoltForras(p)) } finally { f.close() }
            // Grouping runs on the background thread too, so only the finished lists are handed to
            // the UI thread.
            val csoportok = napizarascsoportosit(lista)
            runOnUiThread {
                napizaraslista = lista
                // The header shows the date part of each opening time in day order: "2024-05-01
                // 08:30:00" becomes "2024-05-01".
                napizarasfejlec = napok.sortedWith(MunkanapvalasztOkComparator<munkanaptipus>())
                    .joinToString(", ") { it.nyitas_ido.take(10) }
                napizarascsoportok.clear()
                napizarascsoportok.addAll(csoportok)
            }
        }
    }

    /** A sor elrendezése a kitöltött oszlopai szerint (a zárószalag nyomtatás sorrendjében). */
    private fun napizarasfajta(r: adminlisttype): Int = when {
        // The first filled column family decides the layout, checked in this order. A row with
        // both a single column and two columns counts as 1.
        r.oszlop1 != null -> 1
        r.oszlop2a != null || r.oszlop2b != null -> 2
        r.oszlop2ab != null || r.oszlop2bb != null -> 3
        r.oszlop2ac != null || r.oszlop2bc != null -> 4
        r.oszlop2ad != null || r.oszlop2bd != null -> 5
        r.oszlop3a != null || r.oszlop3b != null || r.oszlop3c != null -> 6
        r.oszlop3a2 != null || r.oszlop3b2 != null || r.oszlop3c2 != null -> 7
        // A row with no text but a line or bold flag is laid out like a single-column row.
        r.vonal || r.felkover -> 1
        else -> 0
    }

    /**
     * Az egymás utáni azonos fajtájú és margójú sorok egy csoportba kerülnek. A 2 oszlopos sor
     * értékét, ha más változatú oszlopban van (oszlop2bb, oszlop2bc), a nyomtatással egyezően
     * a második oszlopban mutatja.
     */
    private fun napizarascsoportosit(lista: List<adminlisttype>): List<napizarascsoport> {
        // `aktfajta` and `aktmargo` start at -1, so the first row always opens a new group.
        val eredmeny = ArrayList<napizarascsoport>()
        var aktfajta = -1
        var aktmargo = -1
        var sorok = ArrayList<adminlisttype>()
        for (eredeti in lista) {
            val fajta = napizarasfajta(eredeti)
            var r = eredeti
            // Two-column rows whose right value sits in a variant column get a copy with that
            // value moved to `oszlop2b`. `oszlop2bc` is preferred over `oszlop2bb`, and the
            // original row is left unchanged.
            if (fajta == 2 && r.oszlop2b == null) {
                // The copy carries only the flags, both columns and the margins. The other fields
                // of the original are not copied.
                r = adminlisttype().apply {
                    felkover = eredeti.felkover; vonal = eredeti.vonal
                    oszlop2a = eredeti.oszlop2a; oszlop2b = eredeti.oszlop2bc ?: eredeti.oszlop2bb
                    margbal = eredeti.margbal; margalso = eredeti.margalso
                }
            }
            // A change of layout or of left margin closes the current group. For example, layouts
            // 2, 2, 6, 2 with equal margins give three groups: two rows, one row and one row.
            if (fajta != aktfajta || r.margbal != aktmargo) {
                if (sorok.isNotEmpty()) eredmeny.add(napizarascsoport(aktfajta, sorok))
                sorok = ArrayList()
                aktfajta = fajta
                aktmargo = r.margbal
            }
            sorok.add(r)
        }
        // Closes the last group. An empty input gives an empty result.
        if (sorok.isNotEmpty()) eredmeny.add(napizarascsoport(aktfajta, sorok))
        return eredmeny
    }

    /** A kimutatás elválasztó vonala. */
    @Composable
    fun napizarasvonal() {
        // A 1 dp dark rule with 2 dp above and below, used between rows of every list on this
        // screen.
        Box(Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 2.dp).height(1.dp).background(Color(0xFF333333)))
    }

    /** A kimutatás nyomtatása a pénztárgép szalagjára. */
    private fun napizarasnyomtatas() {
        // Prints the rows of the last query, which may belong to other days than the ones now
        // selected in the calendar.
        val lista = napizaraslista
        // Nothing is printed before a query. The print button is also disabled then.
        if (lista.isEmpty()) return
        when (penztar()) {
            1 -> hatter { priorcash.zaroszalagnyomtatas(lista) }
            // Family 2 receives a mutable copy, so the stored list is not handed over itself.
            2 -> hatter { epriorcash.zaroszalagnyomtatas(lista.toMutableList()) }
            else -> uzenet(App.szava("Nincs beállítva pénztárgép!"))
        }
    }

    // =====================================================================================
    // Számlák
    // =====================================================================================

    private fun szamlafeltolt(munkanapid: Long?) {
        // The selection is reset at once, before the rows arrive, so the buttons disable during
        // reload.
        kijeloltszamla = -1
        // With no day chosen in the calendar, the list is emptied and nothing is queried.
        if (munkanapid == null) { szamlalista.clear(); return }
        // Loads on a plain thread without the wait overlay and replaces the list on the UI thread
        // when done.
        Thread({
            val uj = ArrayList<szamlalistasor>()
            try {
                val f = adatforras.megnyit()
                try {
                    // munkanapid a naptárból jövő szám
                    for (m in f.query("SELECT rendeles_szamlak.szamlakid, rendeles_szamlak.sz_asztal_rendeles_id, " +
                            "rendeles_szamlak.szamla_vegosszeg, rendeles_szamlak.datum, rendeles_szamlak.sstorno_id, " +
                            "asztal.nev AS asztalnev, asztal_rendeles.virt_nev AS virt_nev, user.nev AS usernev " +
                            "FROM rendeles_szamlak " +
                            "LEFT JOIN asztal_rendeles ON asztal_rendeles.asztalrendelesid = rendeles_szamlak.sz_asztal_rendeles_id " +
                            "LEFT JOIN asztal ON asztal.asztalid = asztal_rendeles.asztal_id " +
                            "LEFT JOIN user ON user.userid = rendeles_szamlak.user_id " +
                            "WHERE rendeles_szamlak.munkanap_id = " + munkanapid +
                            " ORDER BY rendeles_szamlak.datum DESC, rendeles_szamlak.szamlakid DESC")) {
                        // Tables without a name (virtual tables) show the order's `virt_nev`
                        // instead.
                        val asztalnev = if (m.s("asztalnev") != "") m.s("asztalnev") else m.s("virt_nev")
                        // An invoice counts as voided whenever its `sstorno_id` text is not empty.
                        uj.add(szamlalistasor(m.d("szamlakid").toLong(), m.d("sz_asztal_rendeles_id").toLong(),
                            m.d("szamla_vegosszeg"), m.s("datum"), App.ekezetconvert(asztalnev),
                            App.ekezetconvert(m.s("usernev")), m.s("sstorno_id") != ""))
                    }
                } finally { f.close() }
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
            // Runs after a failure too, so a failed load leaves an empty list.
            runOnUiThread { szamlalista.clear(); szamlalista.addAll(uj) }
        }, "szamlak").start()
    }

    private fun szamlamasolat_Click() {
        // Does nothing without a valid selection. An index of -1 or an out-of-range index returns
        // null.
        val sz = szamlalista.getOrNull(kijeloltszamla) ?: return
        if (jogos.szamlamasolat == 0) { uzenet(App.szava("Nincs jogosultsága!")); return }
        hatter { szamlanyomtatass(sz.asztalnev, sz.szamlakid, sz.asztalrendelesid, 1, null) }
    }

    private fun szamlastorno_Click(mod: Int) {
        val sz = szamlalista.getOrNull(kijeloltszamla) ?: return
        // Re-ringing the items (mode 2) also needs the separate storno-and-re-ring right.
        if (jogos.szamlastorno == 0 || (mod == 2 && jogos.szamlastornofelutes == 0)) {
            uzenet(App.szava("Nincs jogosultsága!")); return
        }
        val kerdes = if (mod == 1) App.szava("Biztosan stornózza a számlát?")
            else App.szava("Biztosan stornózza a számlát, és újra felüti a tételeit?")
        // The confirmation shows the invoice total with the base currency. Which handler receives
        // the answer depends on the mode.
        App.uzenet(this, kerdes + "\n" + globals.szamformaz(sz.osszeg) + App.alappenznem, msgtipus.IgenNem,
            if (mod == 1) SzamlastornoIgenMod1(this) else SzamlastornoIgenMod2(this))
    }

    /** A kijelölt számla stornója: 1 csak stornó, 2 stornó és a tételek újrafelütése. */
    fun szamlastorno_vegrehajt(mod: Int) {
        // Re-read from the selection when called, so it acts on whatever row is selected at that
        // moment.
        val sz = szamlalista.getOrNull(kijeloltszamla) ?: return
        // Captured before the job, so the list reloads the day that was shown when voiding
        // started.
        val munkanapid = naptar.aktmunkanapid
        hatter {
            val munka = szamlastornomunka(this, sz.asztalrendelesid, sz.szamlakid)
            // A non-null result is a message explaining why voiding is refused. Nothing is
            // executed then.
            val hiba = munka.ellenoriz()
            if (hiba != null) {
                runOnUiThread { uzenet(hiba) }
                return@hatter
            }
            // Any non-empty result text is shown to the user after the job ends.
            val eredmeny = munka.vegrehajt(mod)
            runOnUiThread {
                if (eredmeny != null && eredmeny != "") uzenet(eredmeny)
                // Reloading also clears the selection, so the voided invoice is not selected again
                // by accident.
                szamlafeltolt(munkanapid)
            }
        }
    }

    // =====================================================================================
    // Kifizetések
    // =====================================================================================

    private fun kifizetesfeltolt(munkanapid: Long?) {
        // Same flow as the invoice loader: the selection resets, a null day clears the list, and a
        // plain thread queries.
        kijeloltkifizetes = -1
        if (munkanapid == null) { kifizeteslista.clear(); return }
        Thread({
            var uj: List<Map<String, String>> = emptyList()
            try {
                val f = adatforras.megnyit()
                try {
                    // munkanapid a naptárból jövő szám
                    uj = f.query("SELECT kifizetesek.kifizetesid, kifizetesek.datum, kifizetesek.osszeg, kifizetesek.jogcim, " +
                            "kifizetesek.kifizeto, kifizetesek.atvevo, kifizetesek.megjegyzes, kifizetesek.gep_id, user.nev AS usernev " +
                            "FROM kifizetesek LEFT JOIN user ON user.userid = kifizetesek.user_id " +
                            "WHERE kifizetesek.munkanap_id = " + munkanapid)
                        .sortedWith(AdminKifizetesekfeltoltComparator<Map<String, String>>())
                } finally { f.close() }
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
            // On failure the empty default replaces the list.
            runOnUiThread { kifizeteslista.clear(); kifizeteslista.addAll(uj) }
        }, "kifizetesek").start()
    }

    /** A kifizetés sor kijelölése (újabb koppintásra a kijelölés megszűnik). */
    fun kifizeteslista_valt(i: Int) {
        // Tapping the selected row clears the selection, and tapping any other row moves it there.
        kijeloltkifizetes = if (kijeloltkifizetes == i) -1 else i
    }

    // =====================================================================================
    // Felhasználók és szűrőlista
    // =====================================================================================

    private fun userfeltolt() {
        // Runs synchronously on the UI thread. The side maps are cleared first, so they only ever
        // hold the users of this load.
        val uj = ArrayList<Pair<Long, String>>()
        // The side maps are plain hash maps, not snapshot state, so the UI sees their new contents
        // only through the `fhlista` change below.
        fhtiltott.clear(); fhkepek.clear(); fhjogszintnev.clear(); fhadatok.clear()
        try {
            adatbazis.ExecuteReader(adatbazis.kapcsolat(),
                "SELECT user.userid, user.nev, IFNULL(user.valid, 1) AS valid, IFNULL(user.kep, 1) AS kep, " +
                "jog_szintek.nev AS jognev, user.login, user.utlsobelepesideje FROM user " +
                "LEFT JOIN jog_szintek ON jog_szintek.jogszintekid = user.jog_szint_id").use { c ->
                while (c.moveToNext()) {
                    // The four side maps are keyed by user id, so a row looks up its details by id
                    // rather than by list position.
                    val id = globals.ertekl(c, "userid")
                    uj.add(Pair(id, App.ekezetconvert(adatbazis.mezo(c, "nev"))))
                    // A NULL valid counts as active through IFNULL. Only an explicit 0 marks a
                    // user as banned.
                    if (globals.ertekl(c, "valid") == 0L) fhtiltott.add(id)
                    // A NULL picture number reads as 1 through IFNULL.
                    fhkepek[id] = globals.ertekl(c, "kep").toInt()
                    fhjogszintnev[id] = App.ekezetconvert(adatbazis.mezo(c, "jognev"))
                    fhadatok[id] = Pair(App.ekezetconvert(adatbazis.mezo(c, "login")), adatbazis.mezo(c, "utlsobelepesideje"))
                }
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
        // `fhlista` is replaced even after a read error, so a failed load shows an empty or
        // partial list.
        fhlista.clear()
        // Sorted by `UserfeltoltComparator`, so list indices follow that order and not the
        // database order.
        fhlista.addAll(uj.sortedWith(UserfeltoltComparator<Pair<Long, String>>()))
    }

    /**
     * Terminals are the distinct terminal ids that have ever had a shift. The ids are read from
     * shift rows only.
     */
    private fun terminalfeltolt() {
        val uj = ArrayList<Pair<Long, String>>()
        try {
            adatbazis.ExecuteReader(adatbazis.kapcsolat(),
                "SELECT DISTINCT gep_id FROM munkanap WHERE tipus = 2 AND gep_id IS NOT NULL ORDER BY gep_id").use { c ->
                while (c.moveToNext()) {
                    val id = globals.ertekl(c, "gep_id")
                    // The label is the translated word for terminal followed by the id, for
                    // example "Terminál 3".
                    uj.add(Pair(id, App.szava("Terminál") + " " + id))
                }
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
        // Replaces the user list with terminals. The users page reloads users on entry, through
        // `oldalvalt`, to undo this.
        fhlista.clear()
        fhlista.addAll(uj)
    }

    /** A napi zárás szűrőlistájának megnyitása (1: dolgozók, 2: terminálok). */
    private fun szurolistanyit(mod: Int) {
        // The list is reloaded before the popup opens, so it never shows the other mode's items.
        kereso = ""
        if (mod == 1) userfeltolt() else terminalfeltolt()
        listamod = mod
        szurolistanyitva = true
    }

    /** A felhasználó kép sorszámához tartozó kép. */
    fun userkep(i: Int): Int = when (i) {
        // Picture numbers 2 to 6 map to their drawables. Any other number, including 1, 0 or
        // negatives, falls back to `kep1`.
        2 -> R.drawable.kep2
        3 -> R.drawable.kep3
        4 -> R.drawable.kep4
        5 -> R.drawable.kep5
        6 -> R.drawable.kep6
        else -> R.drawable.kep1
    }

    /** Koppintás a lista i. elemére: a felhasználók oldalon kijelöl, a szűrőlistában szűrőt állít. */
    fun userlist_valt(i: Int) {
        // `i` is an index into the full `fhlista`. An out-of-range index is ignored.
        val elem = fhlista.getOrNull(i) ?: return
        // On the users page a tap only selects the user for the detail card.
        if (listamod == 0) {
            kijeloltuser = i
            return
        }
        // In the picker popup, mode 1 or 2 becomes the report filter mode with the tapped id and
        // name, and the popup closes.
        szuromod = listamod
        szuroid = elem.first
        szuronev = elem.second
        szurolistanyitva = false
    }

    // =====================================================================================
    // Nyitott asztalok zárása
    // =====================================================================================

    /**
     * A nyitott (status NULL vagy 1), nem stornózott asztalrendelések a még nem fizetett tételeik
     * összegével; online szervernél a szerverről.
     */
    private fun nyitottasztallekerdez(): List<nyitottasztallista> {
        // Unlike the other loaders, this one lets exceptions through to its callers, which log
        // them or pass them to `hatter`.
        val uj = ArrayList<nyitottasztallista>()
        val f = adatforras.megnyit()
        // The data source is closed even when the query throws.
        val sorok = try {
            // An order is open when its status is NULL or 1 and it has no storno id. The orders
            // are sorted by start time.
            f.kotegben(MunkanapzarasSorok(
                "SELECT ar.asztalrendelesid, IFNULL(ar.asztal_id, 0) AS asztal_id, asztal.nev AS asztalnev, ar.virt_nev, " +
                "ar.kezdoido, user.nev AS usernev, " +
                "(SELECT SUM((r.termek_ar + IFNULL(r.modosito_osszeg, 0)) * r.termek_db) FROM rendeles r " +
                "WHERE r.asztal_rendeles_id = ar.asztalrendelesid AND r.storno_id IS NULL AND r.fizetve IS NULL " +
                "AND (r.menu_id IS NULL OR r.menu_id = r.rendelesid)) AS osszeg " +
                "FROM asztal_rendeles ar LEFT JOIN asztal ON asztal.asztalid = ar.asztal_id " +
                "LEFT JOIN user ON user.userid = ar.rendeles_user_id " +
                "WHERE (ar.status IS NULL OR ar.status = 1) AND ar.astorno_id IS NULL ORDER BY ar.kezdoido"))
        } finally { f.close() }
        for (m in sorok) {
            // Tables without a name show the order's virtual name.
            val nev = m.s("asztalnev").ifEmpty { m.s("virt_nev") }
            // A table order without a table reads as table id 0 through IFNULL.
            uj.add(nyitottasztallista(m.d("asztalrendelesid").toLong(), m.d("asztal_id").toLong(),
                App.ekezetconvert(nev), m.s("kezdoido"), App.ekezetconvert(m.s("usernev")), m.d("osszeg")))
        }
        return uj
    }

    private fun nyitottasztalfeltolt() {
        Thread({
            // Null marks a failed load, and the UI then keeps the previous list.
            var uj: List<nyitottasztallista>? = null
            // Errors are logged only. There is no message to the user here.
            try { uj = nyitottasztallekerdez() } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
            runOnUiThread {
                val l = uj ?: return@runOnUiThread
                nyitottasztalok.clear()
                nyitottasztalok.addAll(l)
            }
        }, "nyitottasztalok").start()
    }

    /**
     * A megadott nyitott asztalrendelések zárásának indítása: sorban megnyitja a fizetést;
     * sikeres fizetés után jön a következő, megszakításnál a sor leáll.
     */
    fun nyitottzaras_indit(ids: List<Long>) {
        // Checked on tap although the buttons are also disabled without the right.
        if (jogos.munkanapzar == 0) { uzenet(App.szava("Nincs jogosultsága!")); return }
        // A new request replaces any queue left from an earlier run.
        zarandok.clear()
        zarandok.addAll(ids)
        kovetkezozaras()
    }

    private fun kovetkezozaras() {
        // Ids that are no longer in the open table list are dropped without a payment screen.
        while (zarandok.isNotEmpty()) {
            val id = zarandok.removeAt(0)
            val ny = nyitottasztalok.firstOrNull { it.asztalrendelesid == id } ?: continue
            // Set before opening the payment screen, so the next onResume knows it is coming back
            // from that payment.
            fizetesfolyamatban = true
            // Only one payment screen is opened per call. The rest of the queue waits for
            // onResume.
            fizetes.megnyit(this, ny.asztalrendelesid, ny.asztal_id, ny.asztalnev, 1000)
            return
        }
    }

    // =====================================================================================
    // Felület
    // =====================================================================================

    @Composable
    private fun felulet() {
        // The Box stacks its children, so the popups and the wait overlay declared after the
        // Column draw over the page.
        Box(Modifier.fillMaxSize().background(Color(0xFFF2F2F2))) {
            Column(Modifier.fillMaxSize()) {
                fejlec()
                // The page body takes all height left under the header.
                Box(Modifier.fillMaxWidth().weight(1f).padding(10.dp)) {
                    when (oldal) {
                        OLDAL_MUNKANAP -> munkanapoldal()
                        OLDAL_NAPIZARAS -> napizarasoldal()
                        OLDAL_SZAMLAK -> szamlaoldal()
                        OLDAL_KIFIZETESEK -> kifizetesekoldal()
                        OLDAL_FELHASZNALOK -> felhasznalooldal()
                        OLDAL_ASZTALZARAS -> asztalzarasoldal()
                        else -> nyitooldal()
                    }
                }
            }
            // The layers are drawn in this order, so the wait overlay, drawn last, covers both
            // popups as well.
            if (szurolistanyitva) szurolistapanel()
            if (valtoablak) valtoablakpanel()
            keremvarjon(folyamatban)
        }
    }

    @Composable
    private fun fejlec() {
        Row(
            Modifier.fillMaxWidth().height(60.dp).background(Color(0xFF303030)).padding(start = 10.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Disabled while a job runs. It mirrors back handling, but skips the popups because
            // the button cannot be reached while they cover the screen.
            FeketeGomb(App.szava("Vissza"), !folyamatban, 120, 44) {
                if (oldal != OLDAL_NYITO) oldal = OLDAL_NYITO else finish()
            }
            Text(
                App.szava("Adminisztráció") + when (oldal) {
                    OLDAL_MUNKANAP -> " · " + App.szava("Munkanap és műszak")
                    OLDAL_NAPIZARAS -> " · " + App.szava("Napi zárás")
                    OLDAL_SZAMLAK -> " · " + App.szava("Számlák")
                    OLDAL_KIFIZETESEK -> " · " + App.szava("Kifizetések")
                    OLDAL_FELHASZNALOK -> " · " + App.szava("Felhasználók")
                    OLDAL_ASZTALZARAS -> " · " + App.szava("Nyitott asztalok zárása")
                    else -> ""
                },
                modifier = Modifier.weight(1f).padding(start = 16.dp),
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Shows the logged-in user's name at the right end of the header.
            Text(globals.username, color = Color(0xFFCBCCCC), fontSize = 14.sp)
        }
    }

    @Composable
    private fun nyitooldal() {
        // Each group becomes a header item followed by one button item per entry, all in one lazy
        // list.
        val csoportok = csoportok()
        LazyColumn(Modifier.fillMaxSize().padding(start = 40.dp, end = 40.dp)) {
            for (cs in csoportok) {
                item { with(NyitooldalCsoport(cs)) { Content() } }
                for (e in cs.elemek) {
                    item {
                        Box(Modifier.padding(bottom = 6.dp)) {
                            // A button without the right is shown disabled rather than hidden.
                            FeketeGomb(e.nev, e.jog, 0, 50) { oldalvalt(e.oldal) }
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun kartya(modifier: Modifier, tartalom: @Composable ColumnScope.() -> Unit) {
        // Shared white card with rounded corners. The clip comes before the background, so the
        // white fill follows the rounded shape.
        Column(modifier.clip(RoundedCornerShape(8.dp)).background(Color.White).padding(12.dp)) { tartalom() }
    }

    @Composable
    private fun cimke(szoveg: String) {
        // Bold card heading with a small gap below.
        Text(szoveg, color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 6.dp))
    }

    @Composable
    private fun munkanapoldal() {
        // Read during composition, so the cash register buttons follow the current settings on
        // each redraw.
        val p = penztar()
        Row(Modifier.fillMaxSize()) {
            kartya(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                cimke(munkanapszoveg)
                // Green while a shift is open, red otherwise.
                Text(muszakszoveg, color = if (vanmuszak) Color(0xFF2E7D32) else Color(0xFFB00020), fontSize = 15.sp)
                Spacer(Modifier.height(10.dp))
                // The rates section appears only when some payment method other than the base
                // currency exists.
                if (arfolyamlista.isNotEmpty()) {
                    cimke(App.szava("Árfolyamok"))
                    // Field i shows text i. `getOrElse` covers a moment when the two lists differ
                    // in size.
                    arfolyamlista.forEachIndexed { i, arf ->
                        bevitelimezo(arf.hosszunev, arfolyamszoveg.getOrElse(i) { "" },
                            Modifier.fillMaxWidth().padding(bottom = 6.dp), tipus = KeyboardType.Decimal,
                            enabled = !vanmunkanap, valtozas = MunkanapoldalArfolyamValtozas(i, this@admin, arf))
                    }
                    Spacer(Modifier.height(10.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Opening is enabled only without an open shift. Closing needs an open shift
                    // and the close right.
                    FeketeGomb(App.szava("Műszak nyitás"), !vanmuszak, 180, zold = true, katt = MunkanapoldalMuszaknyitClick(this@admin))
                    FeketeGomb(App.szava("Műszak zárás"), vanmuszak && jogos.muszakzar == 1, 180, piros = true, katt = MunkanapoldalMuszakzarClick(this@admin))
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Check-in, check-out and break are always enabled, with no right check.
                    FeketeGomb(App.szava("Check-in"), true, 120, katt = MunkanapoldalCheckinClick(this@admin))
                    FeketeGomb(App.szava("Check-out"), true, 120, katt = MunkanapoldalCheckoutClick(this@admin))
                    FeketeGomb(App.szava("10 perc"), true, 120, katt = MunkanapoldalTizpercClick(this@admin))
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The cash drawer button needs register family 1, and the X report accepts
                    // either family.
                    FeketeGomb(App.szava("Kassza nyitás"), p == 1, 180, katt = MunkanapoldalKasszanyitClick(this@admin))
                    FeketeGomb(App.szava("X riport"), p != 0, 180, katt = MunkanapoldalReportxClick(this@admin))
                }
            }
            Spacer(Modifier.width(10.dp))
            kartya(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                cimke(App.szava("Terminálok"))
                // The empty text shows alongside the keyed block, which then renders no rows.
                if (munkanapalsolista.isEmpty()) Text(App.szava("Nincs műszak."), color = Color.Gray, fontSize = 14.sp)
                // A new counter value recreates the terminal rows, which picks up the in-place
                // countdown changes.
                key(gepekfrissites) {
                    // A copy of the list is passed, so the rows render a fixed snapshot until the
                    // next bump.
                    AdminGepekSorok(munkanapalsolista.toList(), this@admin)()
                }
            }
        }
    }

    @Composable
    private fun valtoablakpanel() {
        // Decimal keyboard. Typing writes `valtoertek`, OK runs `valto_ok`, and Cancel only hides
        // the dialog.
        inputbox(App.szava("Váltópénz"), valtoertek, false,
            valtozas = ValtoablakpanelErtek(this), ok = ValtoablakpanelOk(this),
            megsem = ValtoablakpanelMegsem(this), tipus = KeyboardType.Decimal)
    }

    /**
     * Month names are passed through App.szava when displayed. Index 0 is January.
     */
    private val honapnevek = listOf("Január", "Február", "Március", "Április", "Május", "Június",
        "Július", "Augusztus", "Szeptember", "Október", "November", "December")

    /** Hónap és nap választó a munkanapok alapján (Naptar* kezelők). */
    @Composable
    private fun naptarpanel(v: datumvalaszto) {
        // The month grid is open only when the shared `honapvalaszto` points at this calendar
        // instance.
        val valasztonyitva = honapvalaszto === v
        // Years present in the month list, with duplicates removed and sorted, used by the arrows
        // in year mode.
        val evek = v.honaplist.map { it.first }.distinct().sorted()
        val h = v.honaplist.getOrNull(v.akthoidx)
        // In year mode the arrows allow moving to any earlier or later year that exists. In month
        // mode they step through the list. For example, with months (2023,12), (2024,1), (2024,3)
        // and index 1, both arrows are enabled.
        val vissza = if (valasztonyitva) evek.any { it < honapvalasztoev } else v.akthoidx > 0
        val elore = if (valasztonyitva) evek.any { it > honapvalasztoev } else v.akthoidx < v.honaplist.size - 1
        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
                FeketeGomb("<", vissza, 44, 40, katt = NaptarVisszaLepes(vissza, valasztonyitva, this@admin, evek, v))
                // The title shows the year while the grid is open, and otherwise "year. month
                // name". It is empty when the index is out of range.
                Text(
                    if (valasztonyitva) honapvalasztoev.toString()
                    else if (h != null) h.first.toString() + ". " + App.szava(honapnevek[h.second - 1]) else "",
                    modifier = Modifier.weight(1f).nemvillanokatt(NaptarHonapvalasztoValasztas(valasztonyitva, this@admin, h, v)),
                    textAlign = TextAlign.Center, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333)
                )
                FeketeGomb(">", elore, 44, 40, katt = NaptarElore(elore, valasztonyitva, this@admin, evek, v))
            }
            Spacer(Modifier.height(6.dp))
            if (valasztonyitva) {
                // The grid has four rows of three months: row 2, column 1 gives month 8.
                for (sor in 0 until 4) {
                    Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        for (o in 0 until 3) {
                            val ho = sor * 3 + o + 1
                            // A month with no workday has index -1, so its button is disabled and
                            // never marked active.
                            val idx = v.honaplist.indexOf(Pair(honapvalasztoev, ho))
                            Box(Modifier.weight(1f)) {
                                FeketeGomb(App.szava(honapnevek[ho - 1]), idx != -1, 0, 40, betumeret = 13,
                                    aktiv = idx == v.akthoidx && idx != -1,
                                    katt = NaptarHonapValasztas(v, idx, this@admin))
                            }
                        }
                    }
                }
            } else if (h != null) {
                // Day numbers that have a workday. Only these day buttons are enabled.
                val napok = v.munkanaplist.map { it.valodinap }.toSet()
                val cal = Calendar.getInstance()
                cal.clear()
                cal.set(h.first, h.second - 1, 1)
                // Calendar counts Sunday as 1 and Saturday as 7. Adding 5 mod 7 gives Monday 0 and
                // Sunday 6, which is the number of blank cells before day 1.
                val elsonap = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 // hétfő = 0
                // The actual length of the shown month, so February gets 28 or 29.
                val napszam = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
                Row(Modifier.fillMaxWidth()) {
                    for (n in listOf("H", "K", "Sze", "Cs", "P", "Szo", "V"))
                        Text(App.szava(n), Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 12.sp, color = Color.Gray)
                }
                // Blank lead cells plus days, rounded up to whole weeks: a 31-day month starting
                // on Wednesday has 2 + 31 = 33 cells and 5 rows.
                val cellak = elsonap + napszam
                for (sor in 0 until (cellak + 6) / 7) {
                    Row(Modifier.fillMaxWidth().padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        for (o in 0 until 7) {
                            // In the first row, the column equal to `elsonap` gets day 1. Cells
                            // before the first day and after the last one get numbers outside the
                            // month.
                            val nap = sor * 7 + o - elsonap + 1
                            Box(Modifier.weight(1f).height(38.dp)) {
                                // Cells outside 1 to napszam stay empty boxes, which keeps the
                                // grid aligned.
                                if (nap in 1..napszam) {
                                    // The selected day is marked active, and days without a
                                    // workday are disabled.
                                    FeketeGomb(nap.toString(), nap in napok, 0, 38, betumeret = 14,
                                        aktiv = nap == v.aktnap, katt = NaptarNapValasztas(v, nap))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun napizarasoldal() {
        Row(Modifier.fillMaxSize()) {
            kartya(Modifier.width(340.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
                naptarpanel(naptar)
                Spacer(Modifier.height(8.dp))
                val aktnap = naptar.getmunkanap()
                // A day can be added once, only with the period right and a day selected in the
                // calendar.
                val hozzaadhato = aktnap != null && jogos.idoszak == 1 && kijeloltnapok.none { it.munkanapid == aktnap.munkanapid }
                // A disabled button still receives a no-op handler instead of the add action.
                FeketeGomb(App.szava("Hozzáadás az időszakhoz"), hozzaadhato, 0, 44, betumeret = 14,
                    katt = if (hozzaadhato) ({ if (aktnap != null) kijeloltnapok.add(aktnap) }) else MunkanapvalasztasgombClick)
                // Iterates a copy, because the remove icon changes `kijeloltnapok` while the rows
                // are being built.
                for (m in kijeloltnapok.toList()) {
                    Row(Modifier.fillMaxWidth().height(36.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(m.nyitas_ido, Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF333333))
                        Image(painterResource(R.drawable.bezarx), contentDescription = null,
                            modifier = Modifier.size(24.dp).nemvillanokatt(MunkanapsorIkonkattClick { kijeloltnapok.remove(m) }),
                            colorFilter = ColorFilter.tint(Color(0xFF73736F)))
                    }
                }
                Spacer(Modifier.height(8.dp))
                cimke(App.szava("Szűrés"))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // "All" clears the filter mode, id and name together, so the next query runs
                    // without filter.
                    FeketeGomb(App.szava("Összes"), true, 96, 44, betumeret = 14, aktiv = szuromod == 0) { szuromod = 0; szuroid = -1; szuronev = "" }
                    // Worker and terminal open the picker popup. The filter changes only when an
                    // item in it is tapped.
                    FeketeGomb(App.szava("Dolgozó"), true, 96, 44, betumeret = 14, aktiv = szuromod == 1) { szurolistanyit(1) }
                    FeketeGomb(App.szava("Terminál"), true, 96, 44, betumeret = 14, aktiv = szuromod == 2) { szurolistanyit(2) }
                }
                if (szuromod != 0) Text(szuronev, fontSize = 14.sp, color = Color(0xFF333333), modifier = Modifier.padding(top = 4.dp))
                Spacer(Modifier.height(10.dp))
                // Starts the report query for the period or the selected day.
                FeketeGomb(App.szava("Lekérdezés"), true, 0, 50, kek = true) { napizarasfeltolt() }
                Spacer(Modifier.height(6.dp))
                // Printing needs a loaded report and a configured cash register.
                FeketeGomb(App.szava("Nyomtatás pénztárgépen"), napizarascsoportok.isNotEmpty() && penztar() != 0, 0, 50) { napizarasnyomtatas() }
            }
            Spacer(Modifier.width(10.dp))
            kartya(Modifier.weight(1f).fillMaxHeight()) {
                // The report header appears only after a query has filled it.
                if (napizarasfejlec != "") cimke(napizarasfejlec)
                LazyColumn(Modifier.fillMaxSize()) {
                    // The groups are passed as a copy, so later reloads do not change the list
                    // while it renders.
                    NapizarasdocItems(napizarascsoportok.toList(), this@admin)(this)
                }
            }
        }
    }

    @Composable
    private fun szamlaoldal() {
        // The id of the selected calendar day, or null when none is selected.
        val aktid = naptar.aktmunkanapid
        // Reloads invoices when the page first composes and whenever the selected day id changes.
        LaunchedEffect(aktid) { szamlafeltolt(aktid) }
        Row(Modifier.fillMaxSize()) {
            kartya(Modifier.width(340.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
                naptarpanel(naptar)
                Spacer(Modifier.height(10.dp))
                // The invoice buttons need a selection that is still inside the list.
                val van = kijeloltszamla in szamlalista.indices
                FeketeGomb(App.szava("Számla másolat"), van && jogos.szamlamasolat == 1, 0, 50) { szamlamasolat_Click() }
                Spacer(Modifier.height(6.dp))
                FeketeGomb(App.szava("Stornó"), van && jogos.szamlastorno == 1, 0, 50, piros = true) { szamlastorno_Click(1) }
                Spacer(Modifier.height(6.dp))
                FeketeGomb(App.szava("Stornó és újrafelütés"), van && jogos.szamlastorno == 1 && jogos.szamlastornofelutes == 1,
                    0, 50, piros = true) { szamlastorno_Click(2) }
            }
            Spacer(Modifier.width(10.dp))
            kartya(Modifier.weight(1f).fillMaxHeight()) {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Tapping a row selects it, and tapping the selected row again clears the
                    // selection.
                    itemsIndexed(szamlalista) { i, sz ->
                        Row(
                            Modifier.fillMaxWidth().height(54.dp)
                                .background(if (i == kijeloltszamla) Color(0xFFDDE6F5) else Color.White)
                                .nemvillanokatt { kijeloltszamla = if (kijeloltszamla == i) -1 else i }
                                .padding(start = 8.dp, end = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(sz.asztalnev + " · " + sz.szamlakid, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                                    color = if (sz.stornozott) Color(0xFF999999) else Color.Black, maxLines = 1)
                                Text(sz.datum + " · " + sz.usernev + (if (sz.stornozott) " · " + App.szava("Stornózva") else ""),
                                    fontSize = 12.sp, color = Color(0xFF5F5F5F), maxLines = 1)
                            }
                            // The total is formatted with the app's number format and followed by
                            // the base currency.
                            Text(globals.szamformaz(sz.osszeg) + App.alappenznem, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        }
                        napizarasvonal()
                    }
                    // Shown only when the list is empty, also while a reload is still running.
                    if (szamlalista.isEmpty()) item { Text(App.szava("Nincs számla."), Modifier.padding(16.dp), color = Color.Gray) }
                }
            }
        }
    }

    @Composable
    private fun kifizetesekoldal() {
        // Same reload rule as the invoices page, keyed by the calendar's day id.
        val aktid = naptar.aktmunkanapid
        LaunchedEffect(aktid) { kifizetesfeltolt(aktid) }
        Row(Modifier.fillMaxSize()) {
            kartya(Modifier.width(340.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
                naptarpanel(naptar)
                // The detail block appears only while a row is selected.
                kifizeteslista.getOrNull(kijeloltkifizetes)?.let { k ->
                    Spacer(Modifier.height(10.dp))
                    cimke(App.ekezetconvert(k.s("jogcim")))
                    // Only non-empty fields are listed, each with its translated label.
                    for ((cim, oszlop) in listOf(Pair("Kifizető", "kifizeto"), Pair("Átvevő", "atvevo"),
                            Pair("Megjegyzés", "megjegyzes"), Pair("Terminál", "gep_id"))) {
                        if (k.s(oszlop) != "") Text(App.szava(cim) + ": " + App.ekezetconvert(k.s(oszlop)), fontSize = 14.sp)
                    }
                }
            }
            Spacer(Modifier.width(10.dp))
            kartya(Modifier.weight(1f).fillMaxHeight()) {
                LazyColumn(Modifier.fillMaxSize()) {
                    itemsIndexed(kifizeteslista) { i, k ->
                        Row(
                            Modifier.fillMaxWidth().height(54.dp)
                                .background(if (i == kijeloltkifizetes) Color(0xFFDDE6F5) else Color.White)
                                .nemvillanokatt(AdminKifizetesekoldalClick(this@admin, i))
                                .padding(start = 8.dp, end = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                // A payout without a title shows the generic translated word
                                // instead.
                                Text(App.ekezetconvert(k.s("jogcim")).ifEmpty { App.szava("Kifizetés") }, fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(k.s("datum") + " · " + App.ekezetconvert(k.s("usernev")), fontSize = 12.sp,
                                    color = Color(0xFF5F5F5F), maxLines = 1)
                            }
                            Text(globals.szamformaz(k.d("osszeg")) + App.alappenznem, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        }
                        napizarasvonal()
                    }
                    if (kifizeteslista.isEmpty()) item { Text(App.szava("Nincs kifizetés."), Modifier.padding(16.dp), color = Color.Gray) }
                }
            }
        }
    }

    /** A lista (felhasználók vagy terminálok) a keresőszöveggel szűrve. */
    private fun latszolista(): List<IndexedValue<Pair<Long, String>>> {
        // Accents are replaced and the text lowercased on both sides, so the search ignores
        // accents and case.
        val k = globals.ekezetcsere(kereso.trim()).lowercase()
        // An empty search keeps every item. `withIndex` keeps each item's position in `fhlista`,
        // which is what `userlist_valt` expects.
        return fhlista.withIndex().filter { k == "" || globals.ekezetcsere(it.value.second).lowercase().contains(k) }
    }

    @Composable
    private fun felhasznalooldal() {
        // One physical pixel in dp for the current density, passed to the list rows.
        val egypixel = with(LocalDensity.current) { 1.toDp() }
        val latszo = latszolista()
        Row(Modifier.fillMaxSize()) {
            kartya(Modifier.weight(1f).fillMaxHeight()) {
                bevitelimezo(App.szava("Keresés"), kereso, Modifier.fillMaxWidth().padding(bottom = 6.dp)) { kereso = it }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Builds the user rows inside this LazyColumn's scope from the filtered,
                    // indexed list.
                    UserListContent(latszo, egypixel, true, this@admin)(this)
                }
            }
            Spacer(Modifier.width(10.dp))
            kartya(Modifier.weight(1f).fillMaxHeight()) {
                // No detail is shown until a user is selected. An index left from a different list
                // returns null.
                val u = fhlista.getOrNull(kijeloltuser)
                if (u != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A missing picture number falls back to 1.
                        Image(kepfesto(userkep(fhkepek[u.first] ?: 1)), contentDescription = null, modifier = Modifier.size(64.dp))
                        Spacer(Modifier.width(12.dp))
                        Text(u.second, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(10.dp))
                    val adat = fhadatok[u.first]
                    // A missing level name shows as empty text after the label.
                    Text(App.szava("Jogszint") + ": " + (fhjogszintnev[u.first] ?: ""), fontSize = 15.sp)
                    // Login name and last login appear only when the user's details were loaded.
                    if (adat != null) {
                        Text(App.szava("Felhasználónév") + ": " + adat.first, fontSize = 15.sp)
                        Text(App.szava("Utolsó belépés") + ": " + adat.second, fontSize = 15.sp)
                    }
                    // Banned users show "tiltva" in red, and all others show "aktív" in green.
                    Text(App.szava("Állapot") + ": " + (if (fhtiltott.contains(u.first)) App.szava("tiltva") else App.szava("aktív")),
                        fontSize = 15.sp, color = if (fhtiltott.contains(u.first)) Color(0xFFB00020) else Color(0xFF2E7D32))
                }
            }
        }
    }

    @Composable
    private fun szurolistapanel() {
        val egypixel = with(LocalDensity.current) { 1.toDp() }
        val latszo = latszolista()
        // Popup with a fixed size and the same search and list as the users page.
        felugro(520, 560) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                // The title follows the picker mode: worker for 1 and terminal otherwise.
                Text(if (listamod == 1) App.szava("Dolgozó") else App.szava("Terminál"), fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                bevitelimezo(App.szava("Keresés"), kereso, Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 6.dp)) { kereso = it }
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    UserListContent(latszo, egypixel, listamod == 1, this@admin)(this)
                }
                Spacer(Modifier.height(8.dp))
                // Cancel closes the popup and leaves the current filter unchanged.
                FeketeGomb(App.szava("Mégsem"), true, 0, 50) { szurolistanyitva = false }
            }
        }
    }

    @Composable
    private fun asztalzarasoldal() {
        kartya(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // One row per open table order, showing name, start time, waiter and unpaid total.
                itemsIndexed(nyitottasztalok) { _, ny ->
                    Row(Modifier.fillMaxWidth().height(60.dp).padding(start = 8.dp, end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(ny.asztalnev, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            Text(ny.kezdoido + " · " + ny.usernev, fontSize = 12.sp, color = Color(0xFF5F5F5F), maxLines = 1)
                        }
                        Text(globals.szamformaz(ny.osszeg) + App.alappenznem, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(end = 12.dp))
                        // Closing a single table needs the workday-close right.
                        FeketeGomb(App.szava("Zárás"), jogos.munkanapzar == 1, 120, 44, katt = AsztalZarasAction(this@admin, ny))
                    }
                    napizarasvonal()
                }
                // An empty list shows a placeholder, and it enables the workday close button
                // below.
                if (nyitottasztalok.isEmpty()) item { Text(App.szava("Nincs nyitott asztal."), Modifier.padding(16.dp), color = Color.Gray) }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Ids of every order now listed, in list order. This becomes the payment queue.
                val mind = nyitottasztalok.map { it.asztalrendelesid }
                // "Close all" needs at least one open table and the right. With an empty list it
                // gets a no-op handler.
                FeketeGomb(App.szava("Összes zárása"), mind.isNotEmpty() && jogos.munkanapzar == 1, 220,
                    katt = if (mind.isEmpty()) AsztalzarasoldalNoop else ({ nyitottzaras_indit(mind) }))
                // The workday close is offered only once no table is open, and `munkanapzaras`
                // checks tables and shifts again before writing.
                FeketeGomb(App.szava("Munkanap zárás"), mind.isEmpty() && jogos.munkanapzar == 1, 220, piros = true) { munkanapzaras() }
            }
        }
    }
}
