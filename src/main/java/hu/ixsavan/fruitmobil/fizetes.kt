/*
 * Runs the payment screen for one table order, or for settling a VIP customer's open transactions,
 * from loading the bill to storing and printing the receipt. Callers set the companion's hand-off
 * fields through megnyit or megnyitvip, which start the activity. onCreate copies those fields and
 * fills the screen with feltolt or feltoltvip, and the caller reads fizetesvege or
 * vipkiegyenlitesvege after finish. The keypad and payment buttons edit fizeteslist through
 * fizetesgridfrissit, and every change passes through vegosszegkitesz and the fizetesosszeg
 * setter, which keep the payable total, cash rounding, remaining amount and excess in step. Pay
 * runs nagyfizet_Click and simafizet_vege, then fizetes_hatter on a worker thread, which settles
 * VIP balance, card terminal and cash register and writes the receipt, payments and closing in one
 * database transaction before printing.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.fizetestype
import hu.ixsavan.fruitmobil.tableload.globals as TableGlobals
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap
import hu.ixsavan.fruitmobil.tableload.termekgridtype_alap
import hu.ixsavan.fruitmobil.tableload.vivovalasz
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay

/**
 * One activity serves both the table payment and the VIP settlement mode, and the non-null vipmod
 * picks which loader onCreate uses. While a worker thread stores, settles or prints, folyamatban
 * blocks the buttons, back, idle exit and late balance answers, so the screen cannot change under
 * the worker.
 */
class fizetes : FruitForm() {

    /**
     * Static hand-off between the calling screen and the activity. megnyit and megnyitvip write
     * the uj* fields before startActivity, and onCreate reads them, so they must be written before
     * each start. fizetesvege and vipkiegyenlitesvege carry the result back the same way.
     */
    companion object {
        /**
         * Result code the caller reads after the screen closes. megnyit sets 0. A full payment or
         * a plain advance receipt sets 1. A partial payment, a split advance receipt, or a table
         * with asztal_id below -99 sets 2. Idle exit, or a payment with the fizkilep setting 1,
         * sets 3.
         */
        @Volatile
        @JvmField
        var fizetesvege: Int = 0
        private var ujasztalrendelesid: Long = -1
        private var ujasztal_id: Long = 0
        private var ujasztalnev: String = ""
        private var ujminkor: Int = 1000
        /**
         * Null means every item starts active; megnyit always overwrites it, so a guest selection
         * from an earlier call is not carried over, while megnyitvip leaves it untouched.
         */
        private var ujvendegtetelek: Set<Long>? = null
        private var ujvip: Companion.vipadat? = null

        /**
         * megnyitvip sets this false, and vipfizet_vege sets it true once the settlement succeeded
         * or reported a change, so the caller knows whether to refresh its data.
         */
        @Volatile
        @JvmField
        var vipkiegyenlitesvege: Boolean = false

        /**
         * Customer id, display name and the open transactions to settle; vipkiegyenlites turns the
         * transactions into bill rows, the payable sum and the VAT breakdown.
         */
        class vipadat(val ugyfelid: Long, val nev: String, val tranzakciok: List<viptransdatavisszatype> )

        /**
         * Opens VIP settlement mode. The table hand-off fields and fizetesvege are left as they
         * are. onCreate still copies the table fields, but a non-null ujvip makes it load
         * feltoltvip instead of feltolt.
         */
        fun megnyitvip(ablak: Activity, ugyfelid: Long, nev: String, tranzakciok: List<viptransdatavisszatype>) {
            ujvip = vipadat(ugyfelid, nev, tranzakciok)
            vipkiegyenlitesvege = false
            ablak.startActivity(Intent(ablak, fizetes::class.java))
        }

        /**
         * Opens the payment screen for one table order. Clearing ujvip selects table mode.
         * Resetting fizetesvege to 0 keeps a result left from an earlier run from being read as
         * this one's.
         */
        fun megnyit(
            ablak: Activity,
            asztalrendelesid: Long,
            asztal_id: Long,
            asztalnev: String,
            minkor: Int,
            vendegtetelek: Set<Long>? = null
        ) {
            ujvendegtetelek = vendegtetelek
            ujvip = null
            ujasztalrendelesid = asztalrendelesid
            ujasztal_id = asztal_id
            ujasztalnev = asztalnev
            ujminkor = minkor
            fizetesvege = 0
            ablak.startActivity(Intent(ablak, fizetes::class.java))
        }

        /**
         * Service charge of one item line. The base is the modified price times quantity, rounded
         * with form.kerek. In reverse mode (forditottszerviz not 0, unless it is 2 and
         * aktivelvitel is 1) the charge is the rounded price-with-service minus the base;
         * otherwise it is the plain percentage of the base, left unrounded. With App.alappenzkerek
         * 0, for 455 x 3 at 10%: reverse gives round(1501.5) - 1365 = 137, plain gives 136.5.
         * szamlalistafeltolt repeats the same rules for the on-screen total.
         */
        private fun szerviz(t: termekgridtyp_alap, form: fizetes): Double {
            var szervizd =
                hu.ixsavan.fruitmobil.tableload.Math.Round(
                    (t.termekarmod * t.termekdarab),
                    App.alappenzkerek,
                    form.kerek
                )
            if (form.b.forditottszerviz != 0 && !(form.b.forditottszerviz == 2 && form.aktivelvitel == 1)) {
                szervizd =
                    hu.ixsavan.fruitmobil.tableload.Math.Round(
                        (t.termekarmod * t.termekdarab) * (1 + (form.aktszerviz) / 100),
                        App.alappenzkerek,
                        form.kerek
                    ) - szervizd
            } else {
                szervizd = szervizd * (form.aktszerviz) / 100
            }
            return szervizd
        }


        /**
         * Shows an error raised on the worker thread, running it on the UI thread. With ujratolt
         * true, feltolt then rebuilds the bill from the database. That replaces the item objects
         * whose service shares the worker has already rewritten.
         */
        private fun hibauzenet(form: fizetes, szoveg: String, ujratolt: Boolean = false) {
            form.runOnUiThread(Runnable {
                App.uzenet(
                    form,
                    szoveg,
                    null
                )
                if (ujratolt) form.feltolt()
            })
        }
    }

    /**
     * One line of the totals footer built by vegosszegkitesz: label, formatted amount and bold
     * flag. Only the rounding line has kerekites = 1, with its numeric amount in fizetendoosszege.
     * nagyfizet_vege, vipfizet_vege and elonyugta_Click look that line up to get the cash rounding
     * back.
     */
    class fizetendotype(
        val fizetendonev: String,
        val fizetendoosszeg: String,
        val felkover: Boolean, val fizetendoosszege: Double = 0.0, val kerekites: Int = 0
    )

    /**
     * One tappable bill row: a main item with its menu elements and linked items. aktiv is Compose
     * state, so toggling it in tetel_Click redraws the row. Only active rows go into fizetgrid and
     * the total.
     */
    class szamlatetel(
        val t: termekgridtyp_alap,
        val menutetelek: List<termekgridtyp_alap>,
        val kapcsoltak: List<termekgridtyp_alap> = listOf()
    ) {
        var aktiv by mutableStateOf(true)
    }

    /**
     * A payment method placed on a keypad button, with the current workday's rate to the base
     * currency (1.0 when it has none). tamogatott is computed once by tamogatott() when
     * penzgombfeltolt builds the object.
     */
    class penznemtype(
        val fizetoeszkozid: Long,
        val hosszunev: String,
        val rovidnev: String,
        val rnev: String,
        val arfolyam: Double,
        val alappenznem: Int,
        val tamogatott: Boolean = true
    )

    /**
     * Rounding mode passed to the Math.Round calls that build item, discount and service totals,
     * so the screen, the stored rows and the printed receipt all round the same way.
     */
    private val kerek = MidpointRounding.AwayFromZero

    /**
     * SQL fragment reused in every UPDATE that marks a row for sync. 1 becomes 2, 3 becomes 4, 2
     * and 4 stay, and NULL stays NULL. Any other value becomes NULL, because a CASE with no ELSE
     * yields NULL.
     */
    private val syncfelcase =
        " syncfel =  CASE WHEN syncfel = 2 THEN 2 WHEN syncfel is null  THEN  null WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

    /**
     * Per-instance copies of the hand-off fields, read from the companion in onCreate before
     * anything is loaded.
     */
    private var asztalrendelesid: Long = -1
    private var asztal_id: Long = 0
    private var asztalnev: String = ""
    private var minkor: Int = 1000
    // A rendeléshez rendelt VIP ügyfél azonosítója, -1 ha nincs
    private var vip_id: Long = -1

    // 1 - személyzeti VIP ügyfél, 0 - egyéb VIP ügyfél, -1 - nincs VIP ügyfél
    private var viptipus: Long = -1

    // Ha nem null, csak ezek az azonosítójú tételek legyenek aktívak
    private var vendegtetelek: Set<Long>? = null

    /** VIP kiegyenlítési mód: ha nem null, az asztal helyett VIP számlán fizetünk */
    private var vipmod: Companion.vipadat? = null
    /**
     * Clock text in the header, refreshed every second by the loop in felulet.
     */
    private var tora by mutableStateOf<String>("")

    /**
     * True when the sync service answers onlinee() with 1; picks the header icon.
     */
    private var online by mutableStateOf<Boolean>(false)
    /**
     * 1 when at least one bill row is deselected, set by szamlalistafeltolt. It makes
     * fizetes_hatter move the paid items to a new order and makes simafizet_vege report 2.
     */
    private var reszfizetes: Int = 0
    /** A fizetendő összeg. */
    private var fizetendoosszeg: Double = 0.toDouble()
    /**
     * Payable amount after cash rounding, set by vegosszegkitesz (and reset to 0 in
     * szamlalistafeltolt). Coverage, the open amount and the VIP row are measured against this,
     * while fizetendoosszeg stays the unrounded bill.
     */
    private var fizetendoosszeg_total: Double = 0.toDouble()
    /**
     * 1 when the kiosk already took payment for the order. In that case vipsorfrissit does nothing
     * and fizetes_hatter does not call the card terminal.
     */
    private var fizetve: Int = 0
    /**
     * Spendable VIP money from the last balance query: money plus limit (leemeet).
     */
    private var vippenz: Double = 0.toDouble()
    /**
     * The method with id 2, remembered by penzgombfeltolt even when no button shows it, so
     * vipsorfrissit can build the VIP row from it.
     */
    private var vippenznem: penznemtype? = null
    /**
     * Points from the last balance query. It stays null until vipegyenleglekeres answers, which
     * keeps vipsorfrissit idle.
     */
    private var vippont: Double? = null
    /**
     * Sum of the payment rows in the base currency, each row's rate times amount rounded
     * separately before adding.
     */
    private var fizetesosszege: Double = 0.toDouble()
    /**
     * Cash rounding taken from the footer when Pay is pressed; simafizet_vege requires paid >=
     * fizetendoosszeg + this.
     */
    private var kerekitesvissza: Double = 0.toDouble()
    /**
     * Service percentage of the order, used as 1 + aktszerviz / 100, so 10.0 means 10%.
     */
    private var aktszerviz: Double = 0.toDouble()
    /**
     * Rounded service total of the active items from szamlalistafeltolt; vipsorfrissit counts it
     * as payable by points.
     */
    private var szervizdijosszeg: Double = 0.toDouble()

    // 1 vagy 2: automatikus VIP fizetés (egyenleglekérés betöltéskor)
    private var auto_vip_fizet: Int =
        0

    /**
     * Read from the order in feltolt; the value 1 switches off the reverse service formula when
     * forditottszerviz is 2.
     */
    private var aktivelvitel: Int = 0

    /**
     * Bill rows for VIP settlement mode, filled by vipkiegyenlites.szamlasorok; empty in table
     * mode.
     */
    private val vipsorok = mutableStateListOf<vipszamlasor>()
    /**
     * VAT breakdown of the settled transactions, handed to the VIP settlement receipt print.
     */
    private var vipafalist = listOf<afabonttype>()
    /**
     * Bill rows built by feltolt. Items are grouped here for display and flattened into fizetgrid
     * for the totals.
     */
    private val tetelek = mutableStateListOf<szamlatetel>()
    /**
     * Flat item list of the active rows (main item, menu elements, linked items). The totals, the
     * service split, the receipt rows and the advance receipt all work on it.
     */
    private var fizetgrid = listOf<termekgridtyp_alap>()

    // 11 pénznem gomb helye, kezdetben mind üres
    /** A fizetési gombokhoz rendelt pénznemek (11 gomb, üres gomb: null) */
    private val penzgombok = mutableStateListOf<penznemtype?>().apply { repeat(11) { add(null) } }

    /**
     * Index into penzgombok, or -1 when no button is active. A new payment row takes this button's
     * method, and cash rounding depends on it.
     */
    var aktivgomb by mutableStateOf<Int>(-1) // A fizetésre használandó gomb

    /** A használt kifizetési eszközök. */
    val fizeteslist = mutableStateListOf<fizetestype>()
    /**
     * Index of the selected payment row, or -1. Keypad input overwrites this row, and with -1 the
     * next digit creates a new row.
     */
    var kijeloltsor by mutableStateOf<Int>(-1)
    /**
     * Keypad text, with a decimal comma; szamertek parses it and fizetesgridfrissit stores it into
     * a row.
     */
    var fizetosszeg by mutableStateOf<String>("")

    /**
     * Counter bumped after each change. Composables read it, so they recompose even when only
     * plain, non-state fields were changed.
     */
    var valtozas by mutableStateOf<Int>(0)

    /**
     * Discount label and amount for the bill footer, or null when the active rows have no
     * discount.
     */
    var kedvezmenysor by mutableStateOf<Pair<String, String>?>(null)

    /**
     * Service label (the szernev setting) and amount for the footer, or null when the service
     * total is 0.
     */
    var szervizsor by mutableStateOf<Pair<String, String>?>(null)

    /**
     * Lines of the totals footer, rebuilt on every vegosszegkitesz call.
     */
    private val fizetendolist = mutableStateListOf<fizetendotype>()

    var fizetendoszoveg by mutableStateOf<String>("")
    var fennmaradoszoveg by mutableStateOf<String>("")
    var borravaloszoveg by mutableStateOf<String>("")
    /**
     * Label of the excess line in the totals panel: change or tip, following visszajaroaktiv.
     */
    var borravalocimke by mutableStateOf<String>("")

    /**
     * Enables Pay. The fizetesosszeg setter switches it on only when the payments cover
     * fizetendoosszeg_total, and off again when they drop below.
     */
    var nagyfizetenabled by mutableStateOf<Boolean>(false)
    /**
     * True when excess is handed back as change, false when it is kept as a tip. It decides
     * whether the tip-size checks run and whether fizetes_hatter stores excess rows in the
     * borravalo table.
     */
    var visszajaroaktiv by mutableStateOf<Boolean>(false)
    /**
     * True while a worker thread stores, settles or prints. It blocks buttons, back, idle exit and
     * a late VIP balance answer, and drives the waiting overlay.
     */
    var folyamatban by mutableStateOf<Boolean>(false)

    /**
     * Current settings, or a fresh FruitBeallitas when none are loaded; evaluated on every access,
     * so each b.ertek call reads the settings held at that moment.
     */
    private val b: FruitBeallitas
        get() = App.beallitasok ?: FruitBeallitas()

    /**
     * Plain setter. It does not refresh the texts; only the fizetesosszeg setter and
     * vegosszegkitesz do that.
     */
    fun setFizetendoosszeg(fizetendoosszeg: Double) {
        this.fizetendoosszeg = fizetendoosszeg
    }

    /**
     * Plain setter, bypassing vegosszegkitesz, so the footer lines stay as they were.
     */
    fun setFizetendoosszeg_total(fizetendoosszeg_total: Double) {
        this.fizetendoosszeg_total = fizetendoosszeg_total
    }

    /**
     * Returns fizetesosszege, not fizetendoosszeg; the two fields are set separately.
     * When the paid amount covers the total, the remainder shows 0 and the excess is shown as tip.
     * For example, total 1000 and paid 1200 gives a tip of 200; paid 700 leaves 300 remaining.
     */
    var fizetesosszeg: Double
        get() = fizetesosszege
        set(value) {
        // Compared with the rounded total, so a payment equal to the cash-rounded amount shows 0
        // remaining and 0 excess. For example, a bill of 1232 rounded to 1230 and paid with 1230
        // gives both zero.
        fizetesosszege = value

        if (fizetendoosszeg_total - fizetesosszege <= 0.0) {
            fennmaradoszoveg = "0${App.alappenznem}"
            borravaloszoveg =
                globals.szamformaz(
                    Math.Round(
                        fizetesosszege - fizetendoosszeg_total,
                        App.alappenzkerek
                    )
                ) + App.alappenznem
            // Pay becomes possible only here; the else branch turns it off again whenever a row is
            // removed or lowered below the total.
            nagyfizetenabled = true
        } else {
            fennmaradoszoveg =
                globals.szamformaz(
                    Math.Round(
                        fizetendoosszeg_total - fizetesosszege,
                        App.alappenzkerek
                    )
                ) + App.alappenznem
            borravaloszoveg = "0${App.alappenznem}"
            nagyfizetenabled = false
        }
    }

    // személyzeti fizetés: 1-es VIP típus, kiválasztott VIP azonosítóval
    private val szemelyzetfizet get() = viptipus == 1L && vip_id != -1L

    /**
     * Copies the hand-off fields first, because feltolt and feltoltvip read them. If loading
     * fails, the activity closes before any content is set. ujvip is cleared after reading, so a
     * later onCreate without a new megnyitvip loads table mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        asztalrendelesid = ujasztalrendelesid
        asztal_id = ujasztal_id
        asztalnev = ujasztalnev
        minkor = ujminkor
        vendegtetelek = ujvendegtetelek
        vipmod = ujvip
        ujvip = null

        globals.aktstack = "fizetes"

        if (vipmod != null) {
            if (!feltoltvip()) {
                finish()
                return
            }

        } else {
            if (!feltolt()) {
                finish()
                return
            }
        }
        setContent {
            felulet()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back is ignored while a worker thread is storing, settling or printing; otherwise the
        // screen simply closes and fizetesvege keeps its value.
        if (!folyamatban) finish()
    }

    /**
     * Idle exit is allowed only when no worker runs, and the exit itself reports 3 to the caller.
     */
    override fun tetlenkilephet(): Boolean = !folyamatban

    override fun tetlenkilepes() {
        fizetesvege = 3
        finish()
    }

    /**
     * Method of the active button, or null when aktivgomb is -1 or its slot is empty.
     */
    private fun aktpenznem(): penznemtype? = penzgombok.getOrNull(aktivgomb)

    /**
     * Whether a method may be used on this device. Method 2, the VIP method here, is allowed only
     * for a non-staff VIP customer with the vipfizet permission. Methods 6 to 11 are never
     * allowed. Methods 12 and 13 are allowed only when they are not the base currency. Any other
     * id is allowed. simafizet_vege checks it again for every payment and excess row before
     * storing.
     */
    private fun tamogatott(id: Long, alappenznem: Int): Boolean {
        return when (id) {
            2L -> viptipus == 0L && vip_id != -1L && jogos.vipfizet == 1
            6L, 7L, 8L, 9L, 10L, 11L -> false
            12L, 13L -> alappenznem != 1
            else -> true
        }
    }


    /**
     * Loads the table order, its VIP customer and any kiosk prepayment. It then groups the items
     * into bill rows and fills the buttons and totals. On a missing or empty order, or on any
     * exception, it shows a message and returns false, and onCreate then closes. hibauzenet also
     * calls it to rebuild the bill after a failed VIP payment.
     */
    private fun feltolt(): Boolean {
        try {
            val database = adatbazis.kapcsolat()
            val rendelestetelek = rendelesbetoltes.rendelesbetolt(database, asztalrendelesid, false)
            if (rendelestetelek == null || rendelestetelek.termekek.isEmpty()) {
                App.uzenet(this, App.szava("Hiba az asztal bet\u00f6lt\u00e9se k\u00f6zben!"), null)
                return false
            }
            aktszerviz = rendelestetelek.aktszerviz
            aktivelvitel = (adatbazis.ExecuteScalar(database,
                "SELECT IFNULL(aktivelvitel, 0) FROM asztal_rendeles WHERE asztalrendelesid = ?",
                asztalrendelesid)?.toDoubleOrNull() ?: 0.0).toInt()
            // Reset before the query, because the join returns a row only for an active customer
            // (vipinaktiv IS NULL). Without a row the order is treated as having no VIP customer.
            vip_id = -1L
            viptipus = -1L
            auto_vip_fizet = 0
            adatbazis.ExecuteReader(database,
                "SELECT asztal_rendeles.vip_id as vip_id, IFNULL(vip_ugyfel.szemelyzet, 0) as szemelyzet, IFNULL(vip_ugyfel.auto_vip_fizet, 0) as auto_vip_fizet  FROM asztal_rendeles JOIN vip_ugyfel ON vip_ugyfel.ugyfelid = asztal_rendeles.vip_id AND vip_ugyfel.vipinaktiv IS NULL WHERE asztal_rendeles.asztalrendelesid = ?",
                asztalrendelesid).use { cursor ->
                if (cursor.moveToFirst()) {
                    vip_id = adatbazis.mezo(cursor, "vip_id").toDoubleOrNull()?.toLong() ?: -1L
                    // Any szemelyzet value other than "1" makes a normal VIP customer.
                    viptipus = if (adatbazis.mezo(cursor, "szemelyzet") == "1") 1L else 0L
                    auto_vip_fizet = adatbazis.mezo(cursor, "auto_vip_fizet").toDoubleOrNull()?.toInt() ?: 0
                }
            }

            // Grouping rules: a menu element (menu_id set and different from its own id) never
            // forms a row. A linked item whose rkapcsid points at another main item goes under
            // that item. Everything else is a row of its own. For example A(id 10, menu_id 10),
            // B(id 11, menu_id 10) and C(id 12, rkapcsid 10) make one row: A with menu element B
            // and linked C.
            tetelek.clear()
            // A főtételek (nem menüelemek) rendelésazonosítói
            val fotetelek = rendelestetelek.termekek
                .filter { it.menu_id == null || it.menu_id == it.rendelesid }
                .map { it.rendelesid }
                .toSet()

            // Egy főtételhez kapcsolt tétel-e
            fun kapcsolt(t: termekgridtyp_alap): Boolean {
                val rkapcsid = t.rkapcsid
                return rkapcsid != null && rkapcsid != t.rendelesid && rkapcsid in fotetelek
            }

            for (t in rendelestetelek.termekek) {
                t.tarifaatmenetistop = 1
                if (t.menu_id != null && t.menu_id != t.rendelesid) continue
                if (!kapcsolt(t)) {
                    val menuelemek = rendelestetelek.termekek.filter {
                        it.menu_id != null && it.menu_id == t.rendelesid && it.rendelesid != t.rendelesid
                    }
                    val kapcsoltak = rendelestetelek.termekek.filter {
                        kapcsolt(it) && it.rkapcsid == t.rendelesid
                    }
                    tetelek.add(szamlatetel(t, menuelemek, kapcsoltak))
                }
            }

            val vendeg = vendegtetelek
            // The guest selection is applied only if it matches at least one row. Otherwise every
            // row stays active, so the bill is not left with nothing to pay.
            if (vendeg != null && tetelek.any { vendeg.contains(it.t.rendelesid) }) {
                for (tetel in tetelek) {
                    tetel.aktiv = vendeg.contains(tetel.t.rendelesid)
                }
            }

            // Reset so a reload after a failed payment does not keep an earlier kiosk flag or
            // rounding.
            fizetve = 0
            kerekitesvissza = 0.0
            fizetosszeg = ""

            // A kioszkban már kifizetett rendelés fizetési eszköze
            var elofizetes: fizetestype? = null
            adatbazis.ExecuteReader(database,
                "SELECT IFNULL(kiosk_fizetve, 0) as kiosk_fizetve, IFNULL(elonyugta_penznem, 0) as elonyugta_penznem, hosszunev, rovidnev, IFNULL(alappenznem, 0) as alappenznem, IFNULL(arfolyam, 1) as arfolyam FROM asztal_rendeles  LEFT JOIN fizetoeszkoz ON fizetoeszkozid = IFNULL(elonyugta_penznem, 0)  LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.munkanap_id = ? AND fizetoeszkoz_id = fizetoeszkozid WHERE asztalrendelesid = ?",
                App.aktmunkanap, asztalrendelesid).use { cursor ->
                while (cursor.moveToNext()) {
                    // The kiosk flag and prepaid method come from the order row; with no row
                    // fizetve stays 0 and no prepayment row is built.
                    fizetve = adatbazis.mezo(cursor, "kiosk_fizetve").toDoubleOrNull()?.toInt() ?: 0
                    if (fizetve == 1) {
                        val f = fizetestype()
                        f.hosszunev = App.ekezetconvert(adatbazis.mezo(cursor, "hosszunev"))
                        f.rovidnev = App.ekezetconvert(adatbazis.mezo(cursor, "rovidnev"))
                        f.penznem = adatbazis.mezo(cursor, "elonyugta_penznem").toDoubleOrNull()?.toLong() ?: 0L
                        f.alappenznem = adatbazis.mezo(cursor, "alappenznem").toDoubleOrNull()?.toInt() ?: 0
                        // The rate may be stored with a decimal comma; a missing or unreadable
                        // rate falls back to 1.0.
                        f.arfolyam = adatbazis.mezo(cursor, "arfolyam").replace(',', '.').toDoubleOrNull() ?: 1.0
                        elofizetes = f
                    }
                }
            }

            penzgombfeltolt(database)
            // A csakborravalo setting of 2 defers to the visszajaro setting; any other value
            // except 0 means change mode.
            visszajaroaktiv = if (b.ertek("csakborravalo") == "2")
                b.ertek("visszajaro") == "1"
            else
                b.ertek("csakborravalo") != "0"
            borravalocimke = App.szava(if (visszajaroaktiv) "Visszaj\u00e1r\u00f3:" else "Borraval\u00f3:")
            // Runs after penzgombfeltolt, because the totals read the active button for cash
            // rounding and the VIP row needs vippenznem.
            szamlalistafeltolt()
            val fizetett = elofizetes
            // A kiosk-paid order gets one row paying the whole unrounded bill in the prepaid
            // method, for example 10000 at rate 400 gives 25. vegosszegkitesz runs after the row
            // is added, so whether rounding applies follows that row's method.
            if (fizetve == 1 && fizetett != null) {
                fizetett.osszeg = fizetendoosszeg / fizetett.arfolyam
                fizeteslist.add(fizetett)
                kijeloltsor = 0
                vegosszegkitesz()
                fizetesosszeg = fizetendoosszeg
                valtozas += 1
            } else if (viptipus == 0L && vip_id != -1L) {
                if ((auto_vip_fizet == 1 || auto_vip_fizet == 2) && jogos.vipfizet == 1) {
                    vipegyenleglekeres()
                }
            }
            return true
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
            App.uzenet(this, App.szava("Hiba az asztal bet\u00f6lt\u00e9se k\u00f6zben!"), null)
            return false
        }
    }

    /**
     * Fills the 11 button slots from the comma-separated gyorsgomb setting. Slot i takes the
     * method whose id equals the i-th entry, so "0,1,,3" puts 0 in slot 0 and 1 in slot 1, leaves
     * slot 2 empty and puts 3 in slot 3. The same id may fill several slots. Methods without a
     * rate for the current workday are kept only if they are on the fixed id list or are the base
     * currency, and then use rate 1.0.
     */
    private fun penzgombfeltolt(database: SQLiteDatabase) {
        val gyorsgombok = b.ertek("gyorsgomb").split(',')
        for (i in 0 until 11) {
            penzgombok[i] = null
        }
        adatbazis.ExecuteReader(database,
            "SELECT fizetoeszkozid, hosszunev, rovidnev, rnev, arfolyam, IFNULL(alappenznem, 0) as alappenznem FROM fizetoeszkoz  LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.fizetoeszkoz_id = fizetoeszkoz.fizetoeszkozid AND munkanap_id = ?",
            App.aktmunkanap).use { cursor ->
            while (cursor.moveToNext()) {
                // Rows whose id cannot be read as a number are skipped.
                val fizetoeszkozid = adatbazis.mezo(cursor, "fizetoeszkozid").toDoubleOrNull()?.toLong()
                if (fizetoeszkozid != null) {
                    val alappenznem = adatbazis.mezo(cursor, "alappenznem").toDoubleOrNull()?.toInt() ?: 0
                    val arfolyamoszlop = cursor.getColumnIndex("arfolyam")
                    val nincsarfolyam = arfolyamoszlop < 0 || cursor.isNull(arfolyamoszlop)
                    // Árfolyam nélkül csak a rögzített fizetési eszközök és az alappénznem használható
                    if (!nincsarfolyam || fizetoeszkozid == 0L || fizetoeszkozid == 1L || fizetoeszkozid == 2L
                        || fizetoeszkozid == 5L || fizetoeszkozid == 6L || fizetoeszkozid == 7L
                        || fizetoeszkozid == 8L || fizetoeszkozid == 10L || alappenznem == 1) {
                        var arfolyam = 1.0
                        // The rate may use a decimal comma; an unreadable value keeps 1.0.
                        if (!nincsarfolyam) {
                            cursor.getString(arfolyamoszlop).replace(',', '.').toDoubleOrNull()?.let { arfolyam = it }
                        }
                        val penznem = penznemtype(fizetoeszkozid,
                            App.ekezetconvert(adatbazis.mezo(cursor, "hosszunev")),
                            App.ekezetconvert(adatbazis.mezo(cursor, "rovidnev")),
                            App.ekezetconvert(adatbazis.mezo(cursor, "rnev")), arfolyam, alappenznem,
                            tamogatott(fizetoeszkozid, alappenznem))
                        for (i in gyorsgombok.indices) {
                            // Entries past the eleventh are ignored, and entries are trimmed, so "
                            // 3" still matches id 3.
                            if (i < 11 && gyorsgombok[i].trim() == fizetoeszkozid.toString()) {
                                penzgombok[i] = penznem
                            }
                        }
                        // Method 2 is remembered as the VIP method even when no slot shows it.
                        if (fizetoeszkozid == 2L) {
                            vippenznem = penznem
                        }
                    }
                }
            }
        }
        // Alapból a 0-s fizetési eszköz gombja aktív, ha nincs ilyen, az első támogatott
        var aktiv = penzgombok.indexOfFirst { it != null && it.fizetoeszkozid == 0L }
        // aktivgomb ends up -1 only when no slot holds a supported method, and then keypad digits
        // create no payment row.
        if (aktiv == -1) {
            aktiv = (0 until 11).firstOrNull { penzgombok[it]?.tamogatott == true } ?: -1
        }
        aktivgomb = aktiv
    }

    /**
     * Sets up VIP settlement mode. There are no table items, and the amount to pay is the sum
     * vipkiegyenlites.szamlasorok returns while filling vipsorok. vip_id stays -1, so method 2 is
     * unsupported and staff mode is off in this mode. Returns false on any exception, which closes
     * the screen.
     */
    private fun feltoltvip(): Boolean {
        try {
            val vip = vipmod ?: return false
            asztalnev = App.szava("VIP kiegyenl\u00edt\u00e9s") + " \u2013 " + vip.nev
            vip_id = -1L
            viptipus = -1L
            auto_vip_fizet = 0
            tetelek.clear()
            fizetgrid = emptyList()
            reszfizetes = 0
            fizetve = 0
            kerekitesvissza = 0.0
            fizetosszeg = ""
            // Loaded before the totals, because vegosszegkitesz reads the active button to decide
            // cash rounding.
            penzgombfeltolt(adatbazis.kapcsolat())
            visszajaroaktiv = if (b.ertek("csakborravalo") == "2")
                b.ertek("visszajaro") == "1"
            else
                b.ertek("csakborravalo") != "0"
            borravalocimke = App.szava(if (visszajaroaktiv) "Visszaj\u00e1r\u00f3:" else "Borraval\u00f3:")
            fizetendoosszeg = vipkiegyenlites.szamlasorok(vip.tranzakciok, vipsorok)
            vipafalist = vipkiegyenlites.afabontas(vip.tranzakciok)
            kedvezmenysor = null
            szervizsor = null
            fizeteslist.clear()
            kijeloltsor = -1
            fizetendoszoveg = globals.szamformaz(fizetendoosszeg) + App.alappenznem
            vegosszegkitesz()
            // Starts with nothing paid, which also switches Pay off until payments are entered.
            fizetesosszeg = 0.0
            valtozas += 1
            return true
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
            return false
        }
    }

    /**
     * Settles the VIP transactions with the entered payments on a worker thread. The payment rows
     * are copied and the amounts captured first, so edits on the screen do not reach the worker.
     * The receipt prints only after rendezes succeeds. On the UI thread the screen closes when it
     * succeeded or reported a change, with vipkiegyenlitesvege set for the caller.
     */
    private fun vipfizet_vege() {
        val vipmod = vipmod ?: return
        if (folyamatban || fizeteslist.isEmpty()) return
        folyamatban = true
        val list = fizeteslist.map {
            val f = fizetestype()
            f.penznem = it.penznem
            f.osszeg = it.osszeg
            f.arfolyam = it.arfolyam
            f.hosszunev = it.hosszunev
            f.rovidnev = it.rovidnev
            f.alappenznem = it.alappenznem
            f
        }
        val vipafalist = vipafalist
        val fizetendoosszeg = fizetendoosszeg
        val fizetendoosszeg_total = fizetendoosszeg_total
        // Cash rounding taken from the footer, 0 when there is no rounding line.
        val d = fizetendolist.firstOrNull { it.kerekites == 1 }?.fizetendoosszege ?: 0.0
        Thread({
            val rendvalrand = vipkiegyenlites.rendezes(this, vipmod.ugyfelid, vipmod.tranzakciok, list)
            if (rendvalrand.sikeres) vipkiegyenlites.szamlanyomtatas(this, vipmod.tranzakciok, vipafalist, 
                    fizetendoosszeg, fizetendoosszeg_total, d)
            runOnUiThread {
                folyamatban = false
                if (rendvalrand.uzenet != "") App.uzenet(this, rendvalrand.uzenet, null)
                if (rendvalrand.sikeres || rendvalrand.valtozas) {
                    vipkiegyenlitesvege = true
                    finish()
                }
            }
        }, "vipkiegyenlites").start()
    }

    /**
     * Toggles a bill row in or out of this payment; the last active row cannot be switched off.
     * The payment rows entered so far are kept (megtart = true) and their sum is checked again
     * against the new total.
     */
    internal fun tetel_Click(i: Int) {
        val t = tetelek.getOrNull(i) ?: return
        if (folyamatban) return
        if (t.aktiv && tetelek.count{ it.aktiv } <= 1) return
        t.aktiv = !t.aktiv
        szamlalistafeltolt(true)
    }

    /**
     * Recomputes the bill for the active rows. Each main row adds its full price, the discount is
     * full minus modified price, and eligible items add service by the same rules as szerviz. Menu
     * elements are skipped because the head's price covers them. For example, full 1000, modified
     * 900, quantity 2 and 10% plain service give 2000 - 200 + 180 = 1980. It then rebuilds the
     * payment rows and re-applies the staff or VIP row.
     */
    private fun szamlalistafeltolt(megtart: Boolean = false) {
        fizetgrid = tetelek.flatMap{ if (it.aktiv) listOf(it.t) + it.menutetelek + it.kapcsoltak else listOf() }
        reszfizetes = if (tetelek.any{ !it.aktiv }) 1 else 0
        // The old rows and the selection are saved first, because the list is cleared and the
        // selection reset to -1 before the totals are built.
        val regilista = if (megtart) fizeteslist.toList() else listOf()
        val kijeloltsor = kijeloltsor
        fizetendoosszeg = 0.0
        fizetendoosszeg_total = 0.0
        fizeteslist.clear()
        this.kijeloltsor = -1
        var disc = 0.0
        var svc = 0.0
        for (t in fizetgrid) {
            if (t.menu_id != null && t.menu_id != t.rendelesid) continue
            val bnjerand = Math.Round(t.teljesarmod * t.termekdarab, App.alappenzkerek, kerek)
            disc += bnjerand - Math.Round(t.termekarmod * t.termekdarab, App.alappenzkerek, kerek)
            // Service applies only to items with a positive price and termekszerviz 0. When
            // elvitelszerviz is 1, it also requires elviteles 0.
            if (t.termekarmod > 0 && t.termekszerviz == 0 && (b.ertek("elvitelszerviz") != "1" || t.elviteles == 0)) {
                if (aktszerviz != 0.0) {
                    val discter = Math.Round(t.termekarmod * t.termekdarab, App.alappenzkerek, kerek)
                    // Reverse mode unless forditottszerviz is 2 and aktivelvitel is 1; the same
                    // condition as in szerviz, written with the negation pushed inside.
                    svc += if (b.forditottszerviz != 0 && (b.forditottszerviz != 2 || aktivelvitel != 1))
                        Math.Round( t.termekarmod * t.termekdarab * (1 + aktszerviz / 100), App.alappenzkerek, kerek) - discter
                        else discter * aktszerviz / 100
                }
            }
            fizetendoosszeg += bnjerand
        }
        // The sum of full prices is rounded once more before the discount is taken off.
        fizetendoosszeg = Math.Round(fizetendoosszeg, App.alappenzkerek, kerek)
        kedvezmenysor = null
        if (disc > 0) {
            fizetendoosszeg -= disc
            // name of the discount attached to the table order, if any
            var kedvnev = ""
            try {
                // The last name the query returns wins; a failed query is only logged and leaves
                // the label without a name.
                adatbazis.ExecuteReader(adatbazis.kapcsolat(),
                    "SELECT kedvezmeny_nev FROM asztal_rendeles JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid WHERE kedvezmeny_id IS NOT null AND asztalrendelesid = ?",
                    asztalrendelesid).use { cursor ->
                    while (cursor.moveToNext()) kedvnev = App.ekezetconvert(adatbazis.mezo(cursor, "kedvezmeny_nev"))
                }
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
            // Gives a label such as "Kedvezmény (name)", or just "Kedvezmény" when no name was
            // found, with the discount as a negative amount.
            kedvezmenysor = Pair(App.szava("Kedvezm\u00e9ny") + (kedvnev
                    .takeUnless{ it == "" }?.let{ " (" + it + ")" } ?: ""),
                Math.ToString(Math.Round(-1 * disc, App.alappenzkerek)))
        }
        szervizsor = null
        // Service is rounded once here, after the per-item amounts were summed unrounded.
        if (svc > 0) {
            svc = Math.Round(svc, App.alappenzkerek, kerek)
            fizetendoosszeg += svc
            szervizsor = Pair(b.ertek("szernev"), Math.ToString(svc))
        }
        szervizdijosszeg = svc
        fizetendoszoveg = globals.szamformaz(fizetendoosszeg) + App.alappenznem
        // Called while fizeteslist is empty, so at this point cash rounding depends only on the
        // active button.
        vegosszegkitesz()
        // The kept rows are added back and vegosszegkitesz runs again, because rounding is dropped
        // once any row uses a method other than 0. The selection survives only if its index is
        // still inside the list.
        if (megtart && regilista.isNotEmpty()) {
            fizeteslist.addAll(regilista)
            this.kijeloltsor = if (kijeloltsor >= fizeteslist.size) -1 else kijeloltsor
            var fizosszeg = 0.0
            for (fl in fizeteslist)
                fizosszeg += Math.Round(fl.arfolyam * fl.osszeg, App.alappenzkerek)
            vegosszegkitesz()
            fizetesosszeg = fizosszeg
        }
        else fizetesosszeg = 0.0
        // Staff mode replaces every row with the single staff row. Otherwise the VIP row is
        // rebuilt on a fresh bill, or when a kept VIP row must follow the new total.
        valtozas ++
        if (szemelyzetfizet) szemelyzetsor()
        else if (vippont != null) {
            if (!megtart || fizeteslist.any{ it.penznem == 2L }) vipsorfrissit()
        }
    }

    /**
     * Staff payment clears the rows and books the whole total as one method-0 row labelled
     * Személyzet. The active button moves to method 0 and vegosszegkitesz runs before the amount
     * is set, so cash rounding is included: a 1232 Ft bill becomes a 1230 Ft staff row.
     */
    private fun szemelyzetsor() {
        fizeteslist.clear()
        kijeloltsor = -1
        fizetosszeg = ""
        val i = penzgombok.indexOfFirst{it?.fizetoeszkozid == 0L }
        if (i != -1) aktivgomb = i
        val fiznem = fizetestype()
        fiznem.hosszunev = App.szava("Személyzet") + ":"
        fiznem.rovidnev = App.alappenznem.trim()
        fiznem.penznem = 0
        fiznem.alappenznem = 0
        fiznem.arfolyam = 1.0
        fizeteslist.add(fiznem)
        vegosszegkitesz()
        fiznem.osszeg = fizetendoosszeg_total
        fizetesosszeg = fizetendoosszeg_total
        valtozas ++
    }

    /**
     * Fetches the VIP balance on a worker thread. The answer is used only if the screen is still
     * open, the same customer is still loaded and no payment is running, because feltolt may have
     * reloaded the order or Pay may have started in the meantime.
     */
    private fun vipegyenleglekeres() {
        val vip_id = vip_id
        Thread({
            val vipval = App.vipegyenleg(vip_id)
            runOnUiThread {
                if (vipval != null && !isFinishing && this.vip_id == vip_id && !folyamatban) {
                    vippont = vipval.vk_points
                    vippenz = vipval.vk_money + vipval.leemeet
                    vipsorfrissit()
                }
            }
        }, "vipegyenleg").start()
    }

    /**
     * Pre-fills the VIP row (method 2) at the top of the list. The row takes the smaller of what
     * the VIP balance can cover and what the other rows leave open. For example, with points 500,
     * service 100 and discountable items 300, points count as 400; adding money 1000 gives 1400.
     * With 2000 to pay and 300 in cash, the row is 1400. A row of 0 or less is removed. Nothing
     * happens in staff mode, for a kiosk-paid order, or before a balance arrived.
     */
    private fun vipsorfrissit() {
        val pt = vippenznem ?: return
        val vp = vippont ?: return
        if (szemelyzetfizet || fizetve == 1) return
        // points can cover the service fee and the discountable items, money is added on top
        var engedmenyezhetId = szervizdijosszeg
        for (t in fizetgrid) {
            if (t.menu_id != null && t.menu_id != t.rendelesid) continue
            if (t.kapkedvez == 1 && t.termekarmod > 0) engedmenyezhetId += Math.Round(t.termekarmod * t.termekdarab, App.alappenzkerek, kerek)
        }
        // Negative points or money count as 0, so a debt never lowers what the row can take.
        val engedmenyezhet = min(max(vp, 0.0), engedmenyezhetId) + max(vippenz, 0.0)
        fizeteslist.removeAll { it.penznem == 2L }
        val fpt = fizetestype()
        fpt.hosszunev = pt.hosszunev + ":"
        fpt.rovidnev = pt.rovidnev
        fpt.penznem = 2
        fpt.alappenznem = pt.alappenznem
        fpt.arfolyam = 1.0
        fizeteslist.add(0, fpt)
        // Called with the VIP row already in the list, so cash rounding is off before the open
        // amount is measured.
        vegosszegkitesz()
        var vmariadfel = 0.0
        for (fzt in fizeteslist) {
            if (fzt.penznem == 2L) continue
            vmariadfel += Math.Round(fzt.arfolyam * fzt.osszeg, App.alappenzkerek)
        }
        fpt.osszeg = Math.Round(min(fizetendoosszeg_total - vmariadfel, engedmenyezhet), App.alappenzkerek)
        if (fpt.osszeg <= 0.0) {
            fizeteslist.remove(fpt)
            vegosszegkitesz()
        }
        kijeloltsor = -1
        var fizosszeg = 0.0
        for (fzt in fizeteslist)
            fizosszeg += Math.Round(fzt.arfolyam * fzt.osszeg, App.alappenzkerek)
        fizetesosszeg = fizosszeg
        this.valtozas ++
    }

    /**
     * Rebuilds the footer and fizetendoosszeg_total from fizetendoosszeg. Cash rounding applies
     * only when every payment row and the active button use method 0. In Ft (App.alappenznem with
     * its leading space) a remainder under 3 is dropped and a larger one is raised, so 1232
     * becomes 1230 and 1233 becomes 1235. In Eu the same is done on cents with BigDecimal, so
     * 12.33 becomes 12.35 and 12.32 becomes 12.30.
     */
    private fun vegosszegkitesz() {
        fizetendolist.clear()
        val vm = fizeteslist.all{ it.penznem == 0L } && (aktpenznem()?.fizetoeszkozid ?: -1L) == 0L
        // rounding to the nearest 5 Ft or 0.05 Eu
        val k = if (App.alappenznem == " Ft" && vm) (fizetendoosszeg % 5.0).takeUnless{ it == 0.0 }?.let{
                if(it < 3.0) -1 * it else 5.0 - it } ?: 0.0 else 0.0
        val k2 = if(App.alappenznem == " Eu" && vm) Math.Round((BigDecimal.valueOf(fizetendoosszeg)
            .multiply(BigDecimal(100)).remainder(BigDecimal(5))).takeUnless{ it.signum() == 0 }?.let{
                if (it < BigDecimal(3)) -it.toDouble() / 100.0
                else 0.05 - it.toDouble() / 100.0 } ?: 0.0, 2) else 0.0
        // Ft and Eu rounding cannot both be non-zero, since App.alappenznem matches only one of
        // them.
        var kerekites = if (k != 0.0) k else k2
        // The Összesen and Kerekítés lines appear only when rounding is non-zero; the Fizetendő
        // line is always added.
        if (kerekites != 0.0) {
            fizetendolist.add(fizetendotype(App.szava("Összesen:"), globals.szamformaz(fizetendoosszeg) + App.alappenznem, false))
            fizetendolist.add(fizetendotype(App.szava("Kerekítés:"), globals.szamformaz(kerekites) + App.alappenznem, false, kerekites, 1))
        }
        fizetendoosszeg_total = fizetendoosszeg + kerekites
        fizetendolist.add(fizetendotype(App.szava("Fizetendő:"), globals.szamformaz(fizetendoosszeg_total) + App.alappenznem, true))
        // A button with method 3 adds the payable total converted at its rate to two decimals, for
        // example 10000 at 400 shows (25 Eu).
        val pt = penzgombok.firstOrNull{ it?.fizetoeszkozid == 3L }
        if (pt != null && pt.arfolyam != 0.0) fizetendolist.add(fizetendotype("", "("
            + globals.szamformaz(Math.Round(fizetendoosszeg_total / pt.arfolyam, 2)) + " Eu)", true))
        fizetendoszoveg = globals.szamformaz(fizetendoosszeg_total) + App.alappenznem
        // reassigned to run the setter again
        fizetesosszeg = fizetesosszeg
    }

    /**
     * Keypad text as a number. Empty or unreadable text counts as 0, so deleting the last digit
     * sets the selected row to 0.
     */
    private fun szamertek() : Double {
        return fizetosszeg.replace(',','.').toDoubleOrNull() ?: 0.0
    }
    /**
     * Handles a payment button tap. Tapping the active button fills in what is still open, in that
     * method. Tapping another button makes it active and selects that method's last row, if any.
     * It is blocked in staff mode and for unsupported methods, and exceptions are only logged.
     */
    private fun penzgomb0_Click(i: Int) {
        try {
            if (szemelyzetfizet) return
            val be = penzgombok.getOrNull(i) ?: return
            if (!be.tamogatott) return
            if (i == aktivgomb) {
                var fizostversz = 0.0
                // Rows of the same method are left out, because their amount is about to be
                // replaced by the computed one.
                fizeteslist.forEach { if (it.penznem != be.fizetoeszkozid) fizostversz += Math.Round(it.arfolyam * it.osszeg,App.alappenzkerek) }
                if (fizostversz < fizetendoosszeg_total) {
                    // With a non-cash method active this recomputes the total without cash
                    // rounding, so the open amount is measured on the unrounded bill.
                    if ((App.alappenznem == " Ft" || App.alappenznem == " Eu") && be.fizetoeszkozid != 0L) vegosszegkitesz()
                    // Converts the open amount at the button's rate to two decimals: 1001 open at
                    // rate 400 gives 2.50, worth only 1000, so the loop raises it to 2.51.
                    var aktfiz = Math.Round((fizetendoosszeg_total - fizostversz) / be.arfolyam,2)
                    // step up by 0.01 until the converted amount covers the remaining sum
                    while (Math.Round(aktfiz * be.arfolyam,App.alappenzkerek) < (fizetendoosszeg_total - fizostversz)) aktfiz += 0.01
                    // Written into the keypad text, so fizetesgridfrissit stores it in the
                    // selected row or in a new one.
                    fizetosszeg = Math.ToString(aktfiz).replace('.',',')
                    fizetesgridfrissit()
                }
            } else {
                aktivgomb = i
                val xx = fizeteslist.getOrNull(kijeloltsor)
                // A selected row of this method stays selected. Otherwise the method's last row,
                // or none, is selected and its amount loaded into the keypad.
                if (xx==null || xx.penznem != be.fizetoeszkozid) {
                    kijeloltsor = fizeteslist.indexOfLast { it.penznem == be.fizetoeszkozid }
                    fizetesgrid_SelectionChange()
                }
                // The new active method can switch cash rounding on or off, so the footer is
                // rebuilt.
                vegosszegkitesz()
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
    /**
     * Tapping the selected row deselects it, and tapping another row selects it. This is disabled
     * in staff mode, where the single staff row must not change.
     */
    internal fun fizetesgrid_valaszt(i : Int) {
        if (szemelyzetfizet) return
        kijeloltsor = if (kijeloltsor==i) -1 else i
        fizetesgrid_SelectionChange()
    }
    /**
     * Loads the selected row's amount into the keypad with a decimal comma, or clears the keypad
     * when nothing is selected. It also moves the active button to the row's method when a slot
     * shows that method.
     */
    private fun fizetesgrid_SelectionChange() {
        val x = fizeteslist.getOrNull(kijeloltsor)
        if  (x == null) {fizetosszeg = ""; return}
        fizetosszeg = Math.ToString(x.osszeg).replace('.',',')
        val f = aktpenznem()
        if (f == null || f.fizetoeszkozid != x.penznem) {
            val ki = penzgombok.indexOfFirst { it?.fizetoeszkozid == x.penznem }
            if (ki != -1) aktivgomb = ki
        }
    }
    /**
     * Stores the keypad value into the selected row, or into a new row in the active button's
     * method that then becomes selected, so further digits edit it. The paid sum is then rebuilt
     * from all rows. Nothing happens in staff mode or without an active button.
     */
    private fun fizetesgridfrissit() {
        if (szemelyzetfizet) return
        val x = aktpenznem() ?: return
        var y = fizeteslist.getOrNull(kijeloltsor)
        if (y==null){
            y = fizetestype()
            y.osszeg = szamertek()
            y.hosszunev = x.hosszunev + ":"
            y.rovidnev = x.rovidnev
            y.penznem = x.fizetoeszkozid
            y.alappenznem = x.alappenznem
            y.arfolyam = x.arfolyam
            fizeteslist.add(y)
            kijeloltsor = fizeteslist.size - 1
        } else y.osszeg = szamertek()
        var fizetesfrissit = 0.0
        fizeteslist.forEach { fizetesfrissit += Math.Round(it.arfolyam * it.osszeg,App.alappenzkerek) }
        vegosszegkitesz()
        fizetesosszeg = fizetesfrissit
        valtozas += 1
    }
    private fun szam1_Click(szam : String) {
        // A 0 typed on an empty keypad is ignored.
        if (szam=="0" && fizetosszeg=="") return
        fizetosszeg += szam
        fizetesgridfrissit()
    }
    private fun szam00_Click() {
        // "00" on an empty keypad is ignored too, so the text cannot start with zeros.
        if (fizetosszeg=="") return
        fizetosszeg += "00"
        fizetesgridfrissit()
    }
    private fun tizedes_Click() {
        // Only one decimal separator is accepted, whether comma or dot.
        if (fizetosszeg.contains(',') || fizetosszeg.contains('.')) return
        fizetosszeg += ","
        fizetesgridfrissit()
    }
    private fun vissza_Click() {
        // Deletes the last character; on an empty keypad nothing happens.
        if (fizetosszeg=="") return
        fizetosszeg = fizetosszeg.substring(0,fizetosszeg.length-1)
        fizetesgridfrissit()
    }
    /**
     * Deletes a payment row, clears the selection and recomputes the paid sum and the rounding,
     * which may come back once no non-cash row remains. Out-of-range indexes and staff mode are
     * ignored.
     */
    internal fun fizetessortorles(i : Int) {
        if (i < 0 || i >= fizeteslist.size || szemelyzetfizet) return
        fizeteslist.removeAt(i)
        kijeloltsor = -1
        var fiz = 0.0
        fizeteslist.forEach { fiz += Math.Round(it.arfolyam * it.osszeg,App.alappenzkerek) }
        fizetesosszeg = fiz
        fizetesgrid_SelectionChange()
        vegosszegkitesz()
        valtozas++
    }
    /**
     * Pay button. The checks run in order. First, no run may be in progress and the payments must
     * cover the total. Next come the fizetes and bontottfizetes permissions, except in VIP
     * settlement and staff mode, then the per-user maximum. Only in tip mode with vevoadomany off
     * is the tip size checked: with 1000 to pay, 5500 paid is refused (4500 > 4000) and 1300 asks
     * for confirmation (300 > 200).
     */
    private fun nagyfizet_Click() {
        try {
            if (folyamatban || !nagyfizetenabled) return
            if (vipmod == null && !szemelyzetfizet && (jogos.fizetes == 0 || jogos.bontottfizetes == 0)) {
                App.uzenet(this, App.szava("Nincs jogosultsága!"), null); return
            }
            if (globals.maxfiz != null && fizetendoosszeg > globals.maxfiz!!) {
                App.uzenet(this, App.szava("Nincs jogosultsága ekkora összeghez!"), null); return
            }
            val visszajar = fizetesosszeg - fizetendoosszeg
            val ker = b.ertek("vevoadomany").equals("1")
            if (fizetendoosszeg > 0 && visszajar > fizetendoosszeg * 4 && !visszajaroaktiv && !ker) { App.uzenet(this, App.szava("A borravaló több mint 400%!"), null); return }
            if (fizetendoosszeg > 0 && visszajar > (fizetendoosszeg * 0.2) && !visszajaroaktiv && !ker) {
                // The payment goes on only when the dialog callback gets 1; any other answer
                // leaves the screen as it is.
                App.uzenet(this, App.szava("A borravaló több mint 20%!"),
                    msgtipus.IgenNem,
                    { it: Int -> if (it==1) nagyfizet_vege() })
                return
            }
            nagyfizet_vege()
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex))}
    }
    /**
     * VIP settlement takes its own path. For a table, the footer's rounding is kept as
     * kerekitesvissza. A negative bill with no payment rows gets one row for the whole amount in
     * the active method, with rounding dropped, so the coverage check in simafizet_vege passes.
     */
    private fun nagyfizet_vege() {
        if (vipmod != null) { vipfizet_vege(); return }
        val kb = fizetendolist.firstOrNull { it.kerekites==1 }
        kerekitesvissza = kb?.fizetendoosszege ?: 0.0
        if (fizetendoosszeg < 0 && fizeteslist.isEmpty()) {
            val xx = aktpenznem() ?: return
            val z = fizetestype()
            z.osszeg = fizetendoosszeg / xx.arfolyam
            z.hosszunev = xx.hosszunev + ":"
            z.rovidnev = xx.rovidnev
            z.penznem = xx.fizetoeszkozid
            z.alappenznem = xx.alappenznem
            z.arfolyam = xx.arfolyam
            fizeteslist.add(z)
            kerekitesvissza = 0.0
            fizetesosszeg = fizetendoosszeg
        }
        simafizet_vege()
    }
    /**
     * Splits the excess off the payment rows and starts fizetes_hatter on a worker thread. The
     * rows are copied first, so the rows on screen stay as shown. In change mode the excess comes
     * first from method-0 rows, and any rest from the smallest row that still covers it, or else
     * from the rows in turn. What is moved goes into visszajarok. For 30 paid in method 3 at rate
     * 400 against 10000, the excess is 2000, the row drops to 25 and 5 moves over.
     */
    private fun simafizet_vege() {
        try {
            // Returns without a message if the payments no longer cover the bill plus rounding.
            if (fizetesosszeg < fizetendoosszeg + kerekitesvissza) return
            var vissza : Double = fizetesosszeg - fizetendoosszeg - kerekitesvissza
            val kivalasztott = ArrayList<fizetestype>()
            fizeteslist.forEach { val z = fizetestype()
                z.osszeg = it.osszeg; z.hosszunev = it.hosszunev; z.rovidnev = it.rovidnev
                z.penznem = it.penznem; z.alappenznem = it.alappenznem; z.arfolyam = it.arfolyam
                kivalasztott.add(z) }
            val visszajarok = ArrayList<fizetestype>()
            if (visszajaroaktiv && vissza > 0) kivalasztott.forEach {
                // A method-0 row gives up to its whole amount; what it cannot cover carries on to
                // the next method-0 row.
                if (it.penznem==0L && vissza > 0) {
                    if (it.osszeg >= vissza) { simafizet_vege_ujbor(visszajarok,it,vissza); vissza = 0.0; }
                    else { val z = simafizet_vege_ujbor(visszajarok,it,it.osszeg);
                        vissza -= Math.Round(z.osszeg*z.arfolyam,App.alappenzkerek,kerek) } } }
            if (vissza > 0) {
                var ind = -1; var sorarf = 0.0
                for (i in 0..kivalasztott.size-1)
                    // Picks the covering row with the smallest base value, skipping rows where the
                    // excess would be 0.01 or less in their own method.
                    if (kivalasztott[i].arfolyam * kivalasztott[i].osszeg >= vissza && (vissza / kivalasztott[i].arfolyam) > 0.01 && (ind == -1 || kivalasztott[i].arfolyam * kivalasztott[i].osszeg < sorarf)) {  // alacsonyabb van?
                        sorarf = kivalasztott[i].arfolyam * kivalasztott[i].osszeg;
                        ind = i
                    }
                // If no single row covers the excess, each row gives what it can, in turn, until
                // the excess is used up.
                if (ind == -1) kivalasztott.forEach {
                    if (vissza <= 0) return@forEach
                    if (it.arfolyam * it.osszeg >= vissza && (vissza / it.arfolyam) > 0.01) { simafizet_vege_ujbor(visszajarok,
                        it as fizetestype,(vissza / it.arfolyam)); vissza = 0.0 }
                    else if ((vissza / it.arfolyam) > 0.01) { val z = simafizet_vege_ujbor(visszajarok,it,it.osszeg);
                        vissza -= Math.Round(z.osszeg * z.arfolyam,App.alappenzkerek,kerek) } }
                else { val z = kivalasztott[ind]
                    // The amount moved is cut down to two decimals in the row's method: 2000 at
                    // rate 400 gives 5.00, and 1999 gives 4.99.
                    simafizet_vege_ujbor(visszajarok,z,floor((vissza * 100) / z.arfolyam) / 100) } }
            // Rows emptied by the split, under 0.1 after rounding, or holding a non-finite amount
            // are dropped before storing.
            kivalasztott.removeAll { !it.osszeg.isFinite() || Math.Round(abs(it.osszeg),2) < 0.1 }
            // A payment made entirely in method 3 in change mode is stored as the full method-3
            // amount plus a negative method-0 row for the change. In the example above, 5 returns
            // to the row, making 30 again, and a -2000 method-0 row is added while the method-3
            // excess row is removed.
            if (kivalasztott.size == 1 && kivalasztott[0].penznem == 3L && visszajaroaktiv) {
                for (i in visszajarok.size - 1 downTo 0) if (visszajarok[i].penznem == 3L) {
                        val dd = fizetestype()
                        dd.osszeg = -1 * (floor(visszajarok[i].osszeg * visszajarok[i].arfolyam))
                        dd.penznem = 0; dd.arfolyam = 1.0; dd.kesz = 0
                        kivalasztott.add(dd)
                        kivalasztott[0].osszeg += visszajarok[i].osszeg
                        visszajarok.removeAt(i)
            } }
            // Every payment and excess row must use a supported method, and a workday must be
            // open.
            if (kivalasztott.any { !tamogatott(it.penznem,it.alappenznem) }) { App.uzenet(this, App.szava("Ez a fizetőeszköz a telefonon még nincs kész."), null); return }
            if (visszajarok.any { !tamogatott(it.penznem,it.alappenznem) }) { App.uzenet(this, App.szava("Ez a fizetőeszköz a telefonon még nincs kész."), null); return }
            if (App.aktmunkanap == -1L) { App.uzenet(this,App.szava("Nincs nyitott munkanap!"), null); return }
            // The values handed to the worker are captured here, so edits on the screen during the
            // run do not reach it.
            val fizgrid = fizetgrid
            val reszfiz = reszfizetes
            val visszaaktInt = if (visszajaroaktiv) 1 else 0
            val fizosszrv = fizetendoosszeg_total
            folyamatban = true
            val vissza2 = kerekitesvissza
            Thread( {
                var sikeres = false
                try { sikeres = fizetes_hatter(fizgrid, fizosszrv, kivalasztott, visszajarok, reszfiz, vissza2, visszaaktInt) }
                catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex))}
                runOnUiThread {
                    folyamatban = false
                    if (sikeres) {
                        // When fizkilep is 1 the result is 3. Otherwise partial payments and
                        // tables with asztal_id below -99 report 2, and everything else reports 1.
                        fizetesvege = if (b.ertek("fizkilep").equals("1")) 3
                                            else if (reszfiz==1 || asztal_id < -99) 2
                                            else 1
                        finish()
                    }
                } }, "fizetes").start()
        } catch (ex: Exception) {
            // Clears the flag in case the exception came after it was set.
            folyamatban = false
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
    /**
     * Moves osszeg from a payment row into a new excess row with the same method and rate,
     * lowering the source row by the same amount, and returns the new row.
     */
    private fun simafizet_vege_ujbor(visszajarok : ArrayList<fizetestype>, it : fizetestype, osszeg : Double) : fizetestype {
        val dd = fizetestype()
        dd.osszeg = osszeg
        it.osszeg -= osszeg
        dd.penznem = it.penznem
        dd.arfolyam = it.arfolyam
        dd.kesz = 0
        visszajarok.add(dd)
        return dd
    }

    /**
     * Settles the service charge, the VIP balance and the payment methods, then stores and prints the receipt.
     */
    @Throws(InterruptedException::class)
    private fun fizetes_hatter(fizetgrid: List<termekgridtyp_alap>, szamlaosszeg0: Double,
                               fizetoeszkozok: MutableList<fizetestype>, borravalo: MutableList<fizetestype>,
                               reszfizetes: Int, kerekitesosszeg0: Double, visszajaro0: Int): Boolean {

        // The parameters are the captured bill, total, payment rows and excess rows. szamlaosszeg
        // and visszajaro are copied into locals because the VIP discount and the terminal may
        // change them. A false return aborts. Inside the database transaction, an early return
        // skips setTransactionSuccessful, so every write made there rolls back.
        var szamlaosszeg = szamlaosszeg0
        var visszajaro = visszajaro0

        val database = adatbazis.kapcsolat()
        // Per-menu split data from globals.getmenuarany. menuarelkoltve grows as shares are handed
        // out, and the element at index utolsoelem takes what is left.
        val menuarany = globals.getmenuarany(fizetgrid)
        var szervizdij_total = 0.0
        val elvitelszerviz = b.ertek("elvitelszerviz")
        // Spreads the service over the items. A plain item keeps its own szerviz amount. A menu
        // head computes the service on its own price, keeps 0 itself and passes the amount to its
        // elements in proportion to their price, with the last element taking the rest. Menu
        // elements are reached only through their head.
        for (i in 0 until fizetgrid.size) {
            val termek = fizetgrid.get(i)
            val bszervizdij_megy = (termek.termekarmod > 0.0 && termek.termekszerviz == 0 && aktszerviz != 0.0 && (elvitelszerviz != "1" || termek.elviteles == 0))
            if (termek.menu_id == null) {
                if (bszervizdij_megy) {
                    val szervizrait = szerviz(termek, this)
                    szervizdij_total += szervizrait
                    termek.szervizdijment = szervizrait
                }
            } else {
                if (termek.menu_id != null && termek.menu_id == termek.rendelesid) {
                    var szervizdij = 0.0
                    termek.szervizdijment = 0.0
                    if (bszervizdij_megy) {
                        szervizdij = szerviz(termek, this)
                        szervizdij_total += szervizdij
                    }

                    for (menufizarany in menuarany) {
                        if (menufizarany.menuid == termek.menu_id) {
                            for (i2 in 0 until fizetgrid.size) {
                                val termek2 = fizetgrid.get(i2)
                                if (i2 != i) {
                                    if (termek2.menu_id != null && termek2.menu_id == termek.menu_id) {
                                        if (i2 == menufizarany.utolsoelem) {
                                            termek2.szervizdijment = Math.Round(
                                                (szervizdij - menufizarany.menuarelkoltve),
                                                2
                                            )
                                        } else {
                                            // A zero-price element gets a tiny weight instead of
                                            // 0, so its share is close to 0.
                                            var arszorzo = termek2.termekarmod
                                            if (arszorzo == 0.0) {
                                                arszorzo = 0.000001
                                            }
                                            // Each share is rounded to the base currency, so the
                                            // remainder left for the last element absorbs the
                                            // rounding of all the others.
                                            val reszarany: Double = (Math.Round(
                                                (arszorzo * szervizdij /
                                                        menufizarany.menuteljesar),
                                                App.alappenzkerek
                                            ))

                                            menufizarany.menuarelkoltve += reszarany
                                            termek2.szervizdijment = reszarany
                                        }

                                    }
                                }
                            }
                        }
                    }

                }

            }
        }
        // After the total is rounded, a gap of less than 5 between the summed shares and the total
        // is added to the last item with a share, so the stored shares add up to the total.
        if (szervizdij_total > 0) {
            szervizdij_total = Math.Round(szervizdij_total, App.alappenzkerek, kerek)
            var szervizment = 0.0
            var szervizutolso: Int = -1
            for (i in 0 until fizetgrid.size) {
                if (fizetgrid.get(i).szervizdijment != 0.0) {
                    szervizment += fizetgrid.get(i).szervizdijment
                    szervizutolso = i
                }
            }
            if (szervizutolso != -1) {
                if (szervizment != szervizdij_total) {
                    val elteres = szervizdij_total - szervizment
                    if (abs(elteres) < 5.0) {
                        fizetgrid.get(szervizutolso).szervizdijment =
                            fizetgrid.get(szervizutolso).szervizdijment + elteres
                    }
                }
            }
        }
        val munkanap = App.aktmunkanap
        // No open workday stops the payment before anything is written.
        if (munkanap == -1L) {
            return false
        }
        // Total of the VIP method over both the payment and the excess rows.
        val vipfizetes = fizetoeszkozok.filter { b -> b.penznem == 2L }.sumOf { f -> f.osszeg } +
                borravalo.filter { b -> b.penznem == 2L }.sumOf { f -> f.osszeg }
        var vipkedvezmeny = 0.0
        var autovipfizetes = 0
        if (vipfizetes > 0) {
            //Ha VIP vásárlás van akkor csekkoljuk hogy valóban hozzá van-e adva VIP ügyfél ...
            if (viptipus != 0.toLong() || vip_id == -1.toLong()) {
                hibauzenet(this, App.szava("Nincs VIP kártya hozzáadva! Nem lehetséges a VIP fizetés!"))
                return false
            } else {
                var b: Boolean = false
                adatbazis.ExecuteReader(
                    database,
                    "SELECT IFNULL(festi_customer_id, '') as festi_customer_id, IFNULL(sabee_reservation_code, '') as sabee_reservation_code,  IFNULL(auto_vip_fizet, 0) as auto_vip_fizet FROM vip_ugyfel WHERE ugyfelid = ?",
                    vip_id
                ).use { dr ->
                    while (dr.moveToNext()) {
                        // A customer with either external id set is refused before the balance is
                        // read.
                        b =
                            !(adatbazis.mezo(dr, "festi_customer_id") == "" && adatbazis.mezo(dr, "sabee_reservation_code") == "")
                        autovipfizetes = adatbazis.mezo(dr, "auto_vip_fizet").toDoubleOrNull()?.toInt() ?: 0

                    }
                }
                if (b) {
                    hibauzenet(this, App.szava("A FestiPay / Sabee VIP fizetés a telefonon nincs."))
                    return false
                }
            }
            // The balance is fetched again here rather than taken from the screen, so the check
            // uses its current value.
            val vipegyenleg = App.vipegyenleg(vip_id)
            if (vipegyenleg == null) {
                hibauzenet(this, App.szava("VIP egyenleg nem elérhető!"))
                return false
            }
            // Points cover only the VIP payment rows, up to the point balance: 300 points against
            // 500 in VIP rows gives 300. globals.osszegszerukedvezmeny places this on the items
            // and lowers the bill by its result. What it could not place goes to
            // kedvezmenyszervizdijbol against the service fee.
            if (vipegyenleg.vk_points > 0) {
                vipkedvezmeny = min(
                    vipegyenleg.vk_points, fizetoeszkozok.filter { b -> b.penznem == 2L }
                        .sumOf { f -> f.osszeg })
                if (vipkedvezmeny > 0) {
                    val osszegszerukedvezmeny = globals.osszegszerukedvezmeny(fizetgrid, vipkedvezmeny)
                    szamlaosszeg -= osszegszerukedvezmeny
                    var maradekkedvezmeny =
                        vipkedvezmeny - Math.Round(
                            osszegszerukedvezmeny,
                            App.alappenzkerek
                        )
                    if (maradekkedvezmeny > 0.0) {
                        kedvezmenyszervizdijbol(
                            maradekkedvezmeny,
                            fizetgrid,
                            szervizdij_total,
                            szamlaosszeg
                        ).also {
                            maradekkedvezmeny = it.get(0)
                            szervizdij_total = it.get(1)
                            szamlaosszeg = it.get(2)
                        }
                    }
                    // The discount actually granted is what was asked minus what still could not
                    // be placed. That much is taken off the VIP payment rows in order, so they
                    // keep only the money part.
                    vipkedvezmeny = Math.Round((vipkedvezmeny - maradekkedvezmeny), App.alappenzkerek)
                    var maradekvipkedv = vipkedvezmeny
                    for (f in fizetoeszkozok) {
                        if (maradekvipkedv > 0) {
                            if (f.penznem == 2L) {
                                val akt = min(f.osszeg, maradekvipkedv)
                                f.osszeg -= akt
                                maradekvipkedv -= akt
                            }
                        } else {
                            break
                        }
                    }
                } else {
                    vipkedvezmeny = 0.0
                }
            }

            // The money part must fit within money plus limit, with a 0.001 tolerance. The message
            // lists points, money, total and, when there is one, the limit. A reload is requested
            // when a points discount was already applied.
            val vipbefizbuntet = vipfizetes - vipkedvezmeny
            if (vipbefizbuntet > 0.001 && vipbefizbuntet > vipegyenleg.vk_money + vipegyenleg.leemeet + 0.001) {
                var uzenet =
                    App.szava("Kevés az egyenleg!") + "\n" + App.szava("Pont: ") + Math.ToString(vipegyenleg.vk_points) + "\n" + App.szava(
                        "Egyenleg: "
                    ) + Math.ToString(vipegyenleg.vk_money) + "\n" + App.szava("Összesen: ") + Math.ToString(
                        vipegyenleg.egyenleg
                    )
                if (vipegyenleg.leemeet > 0) {
                    uzenet += "\n" + App.szava("Limit: ") + Math.ToString(vipegyenleg.leemeet)
                }
                hibauzenet(this, uzenet, vipkedvezmeny > 0.0)
                return false
            }

        }

        // For a VIP payment or a staff customer, the customer's template, when set, lists the
        // allowed product ids. Any other item aborts with a staff or a VIP message.
        if ((vipfizetes > 0) || viptipus == 1.toLong()) {
            if (vip_id != -1.toLong()) {
                var vip_sablon_id = 0L
                var vip_sablon_termek_id: List<String>? = null
                adatbazis.ExecuteReader(
                    database,
                    "select IFNULL(vip_ugyfel.vip_sablon_id, 0) as vip_sablon_id, IFNULL(vip_sablon.termek_id, '') as termek_id FROM vip_ugyfel  LEFT JOIN vip_sablon ON vip_sablon.vipsablonid = vip_ugyfel.vip_sablon_id WHERE vip_ugyfel.ugyfelid = ?",
                    vip_id
                )
                    .use { dr ->
                        while (dr.moveToNext()) {
                            vip_sablon_id = adatbazis.mezo(dr, "vip_sablon_id").toDoubleOrNull()?.toLong() ?: 0L
                            // A template with an empty product list splits into one empty entry,
                            // so every item fails the check.
                            vip_sablon_termek_id = adatbazis.mezo(dr, "termek_id").split(',')
                        }
                    }
                val sablontermekek = vip_sablon_termek_id
                if (vip_sablon_id != 0L && sablontermekek != null) {
                    for (d in fizetgrid) {
                        if (!(sablontermekek.contains(d.termekid.toString()))) {
                            if (viptipus == 1.toLong()) {
                                hibauzenet(this,
                                    d.termeknev + " " + App.szava(
                                        "termék nem üthető személyzeti fogyasztásra!"
                                    ), vipkedvezmeny > 0.0
                                )
                            } else {
                                hibauzenet(this,
                                    d.termeknev + " " + App.szava(
                                        "terméket nem lehet VIP kártyával fizetni!"
                                    ), vipkedvezmeny > 0.0
                                )
                            }
                            return false
                        }
                    }
                }

            }

        }

        // Amount to send to the card terminal. Method 1 always counts. Other non-zero methods
        // count only when saltpayvisa is 2 and the method's fpatkuld is 1, and then excess rows of
        // that method are flagged too. Method 0 never counts.
        var saltpayvanfizetes = 0.0
        for (f2 in fizetoeszkozok) {
            if (f2.penznem != 0.toLong()) {
                when (f2.penznem) {
                    1.toLong() -> {
                        saltpayvanfizetes = saltpayvanfizetes + f2.osszeg
                    }
                    else -> {
                        if (b.ertek("saltpayvisa") == "2") {
                            adatbazis.ExecuteReader(
                                database,
                                "SELECT IFNULL(fpatkuld, 0) as fpatkuld FROM fizetoeszkoz WHERE fizetoeszkozid = ?",
                                f2.penznem
                            )
                                .use { dr ->
                                    while (dr.moveToNext()) {
                                        // The flag stays on the row, because the excess-row loop
                                        // below and the terminal call read it.
                                        f2.fpatkuld = (adatbazis.mezo(dr, "fpatkuld").toDoubleOrNull()?.toInt() ?: 0).toShort()
                                    }
                                }

                            if (f2.fpatkuld == 1.toShort()) {
                                saltpayvanfizetes = saltpayvanfizetes + f2.osszeg
                                for (f3 in borravalo) {
                                    if (f3.penznem == f2.penznem) {
                                        f3.fpatkuld = 1
                                    }
                                }

                            }
                        }
                    }
                }
            }

        }

        // Excess rows count by the same rules, so card excess is part of the terminal amount.
        for (f2 in borravalo) {
            if (f2.penznem == 1.toLong()) {
                saltpayvanfizetes = saltpayvanfizetes + f2.osszeg;
            } else if (f2.penznem != 0.toLong()) {
                if (b.ertek("saltpayvisa") == "2") {
                    adatbazis.ExecuteReader(
                        database,
                        "SELECT IFNULL(fpatkuld, 0) as fpatkuld FROM fizetoeszkoz WHERE fizetoeszkozid = ?",
                        f2.penznem
                    )
                        .use { dr ->
                            while (dr.moveToNext()) {
                                // Only an fpatkuld of exactly "1" flags the row; a flag set by the
                                // payment loop above is kept.
                                if (adatbazis.mezo(dr, "fpatkuld") == "1") {
                                    f2.fpatkuld = 1
                                }
                            }
                        }
                    if (f2.fpatkuld == 1.toShort()) {
                        saltpayvanfizetes = saltpayvanfizetes + f2.osszeg;
                    }
                }
            }
        }

        var fPtran_univ = ""
        var hPtran_univ = ""
        var fizvalasz_univ: vivovalasz? = null

        // The terminal is used only with a connected POS, a positive card amount and no kiosk
        // prepayment. teyav2fizet may change visszajaro, which later decides whether excess rows
        // are stored as tips.
        if (b.pos_csatlakoztatva) {
            if (saltpayvanfizetes > 0 && fizetve == 0) {
                if (b.ertek("saltpayvisa") == "2") {
                    val fizetesvalasz =
                        fizetesmodok.teyav2fizet(saltpayvanfizetes, fizetoeszkozok, borravalo, this,
                            "", "", null, visszajaro)

                    if (fizetesvalasz.siker == 0) {
                        return false
                    }
                    fPtran_univ = fizetesvalasz.FPtran
                    hPtran_univ = fizetesvalasz.HPtran
                    fizvalasz_univ = fizetesvalasz.fizvalassz
                    visszajaro = fizetesvalasz.visszajaro

                } else {
                    // Any other configured terminal setting stops the payment with a message; with
                    // none set, the payment goes on without terminal data.
                    if (masikterminal()) {
                        runOnUiThread {
                            kotlin.run {
                                App.uzenet(
                                    this,
                                    App.szava("A beállított bankkártya terminál a telefonon nem támogatott (csak a Teya poslink)."),
                                    null
                                )
                            }
                        }
                        return false;
                    }
                    fPtran_univ = ""
                    hPtran_univ = ""
                    fizvalasz_univ = null
                }
            }
        }

        // Comma-separated item ids for the kitchen printer; an empty bill aborts.
        val nyomtatorendelesidstring = fizetgrid.joinToString(",") { it.rendelesid.toString() }

        if (nyomtatorendelesidstring == "") {
            return false
        }

        var prior_tranzakcioszam_univ = ""

        val penztartipus = b.ertek("penztartipus")
        // Total of method 7 over payments and excess; any amount there skips the cash register.
        val wolttal = fizetoeszkozok.filter { f -> f.penznem == 7L }.sumOf { f -> f.osszeg } +
                borravalo.filter { f -> f.penznem == 7L }.sumOf { f -> f.osszeg }
        // Az automatikus VIP fizetés csak akkor számít, ha minden fizetőeszköz VIP
        val autovipfizetes_mind = if (fizetoeszkozok.all { f -> f.penznem == 2L }) autovipfizetes else 0
        // Cash register step, for register types 3, 6, 11, 14 and 15 outside demo use. It runs
        // only when a port is set, the customer is not staff, the order is not fully auto-VIP type
        // 2 and has no method-7 amount, and the bill is not zero; type 11 sends a zero bill too.
        if (globals.demouser == 0 && (penztartipus == "3" || penztartipus == "6" || penztartipus == "11" || penztartipus == "14" || penztartipus == "15")) {
            if (b.ertek("vonalkodpenztarport") != "" && viptipus != 1.toLong() && autovipfizetes_mind != 2 && wolttal == 0.0 && (szamlaosszeg != 0.0 || penztartipus == "11")) {

                var rendeles_szam = ""
                var invoiced = 0

                try {
                    adatbazis.ExecuteReader(
                        database,
                        "SELECT IFNULL(rendeles_szam, '') as rendeles_szam, IFNULL(invoiced, 0) as invoiced FROM asztal_rendeles WHERE asztalrendelesid = ?",
                        asztalrendelesid
                    )
                        .use { reader ->
                            if (reader.moveToFirst()) {
                                // The order number and invoiced flag are read only when an order
                                // number exists; an invoiced order is not sent again.
                                if (adatbazis.mezo(reader, "rendeles_szam").trim() != "") {
                                    rendeles_szam = adatbazis.mezo(reader, "rendeles_szam")
                                    invoiced = adatbazis.mezo(reader, "invoiced").toDoubleOrNull()?.toInt() ?: 0
                                }
                            }
                        }
                } catch (ex: Exception) {
                    globals.hiba(ex.message + globals.stacktrace(ex))
                }
                // Temporary grid wrapping the paid items for the register call.
                val belsoszamlagrid = termekgridtype_alap()

                belsoszamlagrid.termekek.addAll(fizetgrid)
                try {
                    var afabontas = TableGlobals.afabontas(
                        fizetgrid,
                        aktszerviz,
                        szervizdij_total,
                        0,
                        App.alappenzkerek,
                        b.ertek("szernev"),
                        b.ertek("szervizafa"),
                        b.ertek("elvitelszerviz")
                    )
                    if (afabontas == null) {
                        afabontas = mutableListOf()
                    }

                    val asztnev = if (asztal_id >= 0) asztalnev else ""

                    var megcirpt = true

                    // Retries the sale until it succeeds, and a failure with ujra = 0 aborts the
                    // payment. Types 14 and 15 use epriorcash, with 15 also fetching the
                    // register's transaction and printing its message; the other types use
                    // priorcash.
                    while (megcirpt && invoiced == 0) {
                        var valasz: prioreladasvalasztype
                        if (penztartipus == "14" || penztartipus == "15") {
                            valasz = epriorcash.eladas(belsoszamlagrid, fizetoeszkozok, afabontas, szamlaosszeg, rendeles_szam, kerekitesosszeg0, 0.0,
                                asztnev, 0, borravalo, 0.0, fizvalasz_univ, visszajaro, (globals.forgalommezok?.rendeles_szamlak ?: 0L) + 1L, null,
                                if (penztartipus != "15") 1 else 0, 0)
                            if (penztartipus == "15") {
                                val print = epriorcash.tranzlekeres()
                                if (print != null) {
                                    globals.prior_uzenetnyomtatas_feldolgoz(print.ut("Data", "RequestLine1", "ReceiptData",  "Items", "ContentItem", "Content"))
                                }
                            }
                        } else {
                            valasz = priorcash.eladas(belsoszamlagrid, fizetoeszkozok, afabontas, szamlaosszeg, rendeles_szam, kerekitesosszeg0, 0.0,
                                asztnev, 0, borravalo, 0.0, fizvalasz_univ, visszajaro, (globals.forgalommezok?.rendeles_szamlak ?: 0L) + 1L, null, 0)
                        }
                        if (valasz.siker == 1) {
                            megcirpt = false
                            prior_tranzakcioszam_univ = valasz.transzam
                        } else if (valasz.ujra == 0) {
                            return false
                        }
                    }
                    // Clears the invoice customer fields in priorszamlaadatok after the sale, so
                    // the next sale starts without them.
                    priorszamlaadatok.adoszam = ""
                    priorszamlaadatok.nev = ""
                    priorszamlaadatok.varos = ""
                    priorszamlaadatok.utca = ""
                    priorszamlaadatok.hazszam = ""
                    priorszamlaadatok.ira = ""
                    priorszamlaadatok.megjegyzes = ""
                } finally {
                    // Removes belsoszamlagrid's korchangefigyelo from every item even when the
                    // sale throws, so the temporary grid does not stay registered on the shared
                    // items.
                    belsoszamlagrid.termekek.forEach{ x -> x.korchange.remove(belsoszamlagrid.korchangefigyelo) }
                }
            }
        }

        // Sends the paid items to the kitchen printer before the receipt is stored.
        konyhanyomtato.konyhanyomtato(this, asztalrendelesid, nyomtatorendelesidstring, false, false, asztalnev, false, asztal_id, minkor)

        val forgalommezok = globals.forgalommezok
        if (forgalommezok == null) {
            return false
        }

        var reprint_asztalrendelesid = asztalrendelesid

        // Next receipt id from the in-memory counter, which is advanced here, before the
        // transaction starts.
        val rendeles_szamlak = forgalommezok.rendeles_szamlak + 1
        forgalommezok.rendeles_szamlak += 1
        var vipszerver_nemelerheto = false
        var jovairas = 0.0
        var afalista: List<afabonttype> = emptyList()
        var fizetoeszkozszoveg = ""
        // Everything up to setTransactionSuccessful is one transaction. A return false inside it
        // rolls back the split, the VIP transactions and all receipt rows together.
        database.beginTransaction()

        try {
            if (reszfizetes == 1) {
                reprint_asztalrendelesid = forgalommezok.asztal_rendeles + 1
                val rendelesek = ArrayList<String>()
                adatbazis.ExecuteReader(database, "PRAGMA table_info(asztal_rendeles)")
                    .use { reader ->
                        while (reader.moveToNext()) {
                            rendelesek.add(adatbazis.mezo(reader, "name"))
                        }
                    }
                val vrendelesek =
                    rendelesek.map { erekaztable -> if (erekaztable == "asztalrendelesid") "?" else if (erekaztable == "syncfel") "NULL" else if (erekaztable == "reszfizetes") "1" else if (erekaztable == "gep_id") App.gepid.toString() else if (erekaztable == "helyszin_id") App.helyszin.toString() else if (erekaztable == "elonyugta_nyomdb") "NULL" else if (erekaztable == "rendeles_user_id") globals.userid.toString() else erekaztable }
                // Nested inside the outer transaction; on Android a nested transaction that is not
                // marked successful makes the outer one roll back as well.
                database.beginTransaction()
                try {
                    adatbazis.ExecuteNonQuery(
                        database,
                        "INSERT INTO asztal_rendeles (" + rendelesek.joinToString(
                            ","
                        ) + ") SELECT " + vrendelesek.joinToString(",") + " FROM asztal_rendeles WHERE asztalrendelesid = ?",
                        reprint_asztalrendelesid, asztalrendelesid
                    )
                    // The sync counter table gets the new order id now; the in-memory counter
                    // follows only after the commit.
                    database.execSQL("UPDATE szinkron SET asztal_rendeles = '" + (reprint_asztalrendelesid).toString() + "'")
                    for (t in fizetgrid) {
                        adatbazis.ExecuteNonQuery(
                            database,
                            "UPDATE rendeles SET " + syncfelcase + ", asztal_rendeles_id = ? WHERE storno_id is null AND rendelesid = ?",
                            reprint_asztalrendelesid, t.rendelesid
                        )
                        adatbazis.ExecuteNonQuery(
                            database,
                            "UPDATE rendeles_modositok SET " + syncfelcase + ", asztal_rendeles_id = ? WHERE rendeles_id = ?",
                            reprint_asztalrendelesid, t.rendelesid
                        )
                    }
                    adatbazis.ExecuteNonQuery(
                        database,
                        "UPDATE asztal_rendeles SET " + syncfelcase + " WHERE asztalrendelesid = ?",
                        asztalrendelesid
                    )

                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }

            // VIP pontból adott kedvezmény rögzítése
            if (vipfizetes > 0 && vipkedvezmeny > 0) {
                // Transaction type 9 books the points discount against the order that gets the
                // receipt; a failure rolls back everything.
                val globtranzakcioinserttype = tranzakcioinserttype()
                globtranzakcioinserttype.ugyfel_id = vip_id
                globtranzakcioinserttype.asztalrendeles_id = reprint_asztalrendelesid
                globtranzakcioinserttype.osszeg = vipkedvezmeny
                globtranzakcioinserttype.vt_penznem = 2
                globtranzakcioinserttype.vt_munkanap_id = munkanap
                globtranzakcioinserttype.tranzakcio_tipus = 9
                if (App.tranzakcioinsert(globtranzakcioinserttype, database) == -1) {
                    hibauzenet(this, App.szava("VIP fizetés hiba"), true)
                    return false
                }
            }
            //Felhasználó 3-as tranzakciótípusa...
            val celbval: Double = Math.Round(vipfizetes - vipkedvezmeny, App.alappenzkerek)
            // Type 3 books the money part. With auto VIP payment 2 it is also marked
            // kiegyenlitendo.
            if (vipfizetes > 0 && celbval > 0.0) {
                val globtranzakcioinserttype = tranzakcioinserttype()
                globtranzakcioinserttype.ugyfel_id = vip_id
                globtranzakcioinserttype.asztalrendeles_id = reprint_asztalrendelesid
                globtranzakcioinserttype.osszeg = celbval
                globtranzakcioinserttype.vt_penznem = 2
                if (autovipfizetes == 2) {
                    globtranzakcioinserttype.kiegyenlitendo = 1
                }
                globtranzakcioinserttype.vt_munkanap_id = munkanap
                globtranzakcioinserttype.tranzakcio_tipus = 3
                val eredmeny = App.tranzakcioinsert(globtranzakcioinserttype, database)
                if (eredmeny == -1) {
                    hibauzenet(this, App.szava("VIP fizetés hiba"), vipkedvezmeny > 0.0)
                    return false
                }
                // 0: elmentve, de a VIP szerver nem érhető el
                if (eredmeny == 0) {
                    vipszerver_nemelerheto = true
                }
            }
            // Fetched again instead of reusing the first list, whose menuarelkoltve sums were
            // already raised by the service split.
            val menuarany = globals.getmenuarany(fizetgrid)
            // When kdskibe is 1 and a kds template is set, products listed in that template get
            // kds_kiadva NULL and all others get 1.
            val kdsrendeles = b.kdskibe == 1 && (b.kds != null)
            var kds_nemprintkell_termek_id: List<String>? = null
            if (kdsrendeles) {
                val kds_nemprintkell_termek_id_string =
                    adatbazis.ExecuteScalar(
                        database,
                        "SELECT termek_id FROM printer_sablon WHERE printersablonid = ?",
                        b.kds
                    )
                kds_nemprintkell_termek_id = (kds_nemprintkell_termek_id_string ?: "").split(',').toList()
            }

            val printabletable = StringBuilder()
            // Marks each item paid (fizetve 1000) with its service share and the price paid. A
            // menu element gets a share of the menu price in proportion to its own price, with the
            // last one taking the rest: 2400 over elements of 1000 and 2000 with menuteljesar 3000
            // gives 800 and 1600. Items with a tarifa also get termek_ar set to teljesar, and the
            // parameters follow the order of the placeholders.
            for (i in 0 until fizetgrid.size) {
                val termek = fizetgrid.get(i)
                val bteljesar_megy = termek.tarifa != ""
                var nyomokds: Int? = 1
                if (kds_nemprintkell_termek_id != null && kds_nemprintkell_termek_id.contains(termek.termekid.toString())) {
                    nyomokds = null
                }
                var fizettar = termek.termekarmod
                var menudarab: Double? = null
                if (termek.menu_id != null) {
                    if (termek.menu_id != termek.rendelesid) {
                        var arszorzo = termek.termekarmod
                        if (arszorzo == 0.0) {
                            arszorzo = 0.000001
                        }

                        for (menufizarany in menuarany) {
                            if (menufizarany.menuid == termek.menu_id) {
                                if (i == menufizarany.utolsoelem) {
                                    fizettar = (menufizarany.fomenuar - menufizarany.menuarelkoltve)
                                    menudarab = menufizarany.fomenudarab
                                } else {
                                    fizettar = Math.Round(
                                        (menufizarany.fomenuar * arszorzo / menufizarany.menuteljesar),
                                        App.alappenzkerek
                                    )

                                    menufizarany.menuarelkoltve += fizettar
                                    menudarab = menufizarany.fomenudarab
                                }
                            }
                        }
                    }
                }
                val sqlparams =
                    ArrayList<Any?>()

                var sqlutasitas = "UPDATE rendeles SET szerviz_ertek = ?, " + syncfelcase + ", fizetve = 1000, "
                if (bteljesar_megy) {
                    sqlutasitas += "termek_ar = ?, "
                    sqlparams.add(termek.szervizdijment)
                    sqlparams.add(termek.teljesar)
                } else {
                    sqlparams.add(termek.szervizdijment)
                }
                sqlutasitas += " fizetett_ar = ?, nyomt = 1, kds_kiadva = ?, menu_db = ? WHERE storno_id is null AND rendelesid = ?"
                sqlparams.add(fizettar)
                sqlparams.add(nyomokds) //kds
                sqlparams.add(menudarab)
                sqlparams.add(termek.rendelesid)
                var rar = adatbazis.ExecuteNonQuery(database, sqlutasitas, *sqlparams.toTypedArray())
                // A zero row count is only logged; the payment goes on.
                if (rar == 0) {
                    //Probléma lehet
                    globals.hiba("SZAMLAINSERT " + sqlutasitas)
                }
            }

            // With nullaforintos 1, zero-price items are printed as well.
            var nullaforintos = b.ertek("nullaforintos") == "1";

            // Despite its name, this sums full minus modified line totals of every item except
            // menu elements, which is the discount printed below.
            var szervizdijsszesen = 0.0;

            for (termekindex in 0 until fizetgrid.size) {
                val termek = fizetgrid[termekindex]
                var menufix = termek.menu_id != null && termek.menu_id != termek.rendelesid

                if (!menufix) {
                    szervizdijsszesen += Math.Round(termek.teljesarmod * termek.termekdarab, App.alappenzkerek, kerek) - Math.Round(termek.termekarmod * termek.termekdarab, App.alappenzkerek, kerek)
                }

                var menu_valasztek = "";
                if (termek.menu_id != null) {
                    menu_valasztek = termek.menu_id.toString();
                }


                // Receipt rows are fields joined by ~ and lines ended by CRLF, with names
                // converted back by ekezetconvert_vissza.
                if (nullaforintos || (termek.teljesarmod != 0.0)) {
                    printabletable.append(menu_valasztek + "~" + Math.ToString(termek.termekdarab) + "x~100~" + Math.ToString(Math.Round(termek.teljesarmod, 2, kerek)) + "~" + App.ekezetconvert_vissza(termek.termeknev) + " " + App.ekezetconvert_vissza(termek.kiszerelesnev) + "\r\n");
                    for (y in 0 until termek.modositok.size) {
                        val modid = termek.modositok[y];
                        // Type 1 modifiers print their quantity and a price of quantity times the
                        // item price; other modifiers print only when they have a price.
                        if (modid.modosito_tipus == 1) {
                            var valamennyi = modid.modosito_darab * modid.modosito_mennyiseg;
                            if (valamennyi > 0.0) {
                                printabletable.append("~" + Math.ToString(valamennyi) + "x~100~" + "~" + "   " + Math.ToString(valamennyi) + " " + termek.kiszerelesnev + " " + modid.modosito_nev + " (" + Math.ToString(Math.Round(valamennyi * termek.teljesarmod, App.alappenzkerek)) + ")\r\n");
                            }
                        } else {

                            if (modid.modosito_teljesar != 0.0) {
                                printabletable.append("~" + Math.ToString((modid.modosito_darab * termek.termekdarab)) + "x~100~" + "~" + "   " + App.ekezetconvert_vissza(modid.modosito_nev) + " (" + Math.ToString(modid.modosito_teljesar) + ")\r\n");
                            }
                        }
                    }
                }
            }

            val ossz_kedvezmeny_szamla = Math.Round(szervizdijsszesen, App.alappenzkerek, kerek)

            // The discount line reuses the discount name of the order, and a failed name query
            // only leaves the name out.
            if (ossz_kedvezmeny_szamla > 0) {
                var kedvezmenynev = "";
                try {
                    adatbazis.ExecuteReader(database, "SELECT kedvezmeny_nev FROM asztal_rendeles JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid WHERE kedvezmeny_id IS NOT null AND asztalrendelesid = ?", asztalrendelesid).use { dr5 ->
                        while (dr5.moveToNext()) {
                            kedvezmenynev = App.ekezetconvert_vissza(adatbazis.mezo(dr5, "kedvezmeny_nev"));
                        }
                    }
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }

                printabletable.append("~~100~" + Math.ToString(-1 * ossz_kedvezmeny_szamla) + "~" + App.ekezetconvert_vissza(App.szava("Kedvezmény")) + (if (kedvezmenynev != "") " (" + kedvezmenynev + ")" else "") + "\r\n");
            }




            // The service line is printed only when szervizdijszamlatetel is 1.
            if (szervizdij_total > 0.0 && b.ertek("szervizdijszamlatetel") == "1") {
                printabletable.append("~~100~" + Math.ToString(szervizdij_total) + "~" + App.ekezetconvert_vissza(b.ertek("szernev")) + " " + Math.ToString(aktszerviz) + "%\r\n");
            }

            var printable = printabletable.toString()


            // The final CRLF is cut, so the receipt text does not end in an empty line.
            if (printable.length > 2) {
                if (printable.endsWith("\n")) {
                    printable = printable.substring(0, printable.length - 1)
                }
                if (printable.endsWith("\r")) {
                    printable = printable.substring(0, printable.length - 1)
                }
            }

            val osszevont = (b.ertek("afaosszevonas") == "1")


            // The first breakdown follows afaosszevonas and gives the printed list and the stored
            // afabontas text. The second is never merged and gives the rows stored per VAT rate.
            // Either one failing throws and rolls back the transaction.
            val afapar = TableGlobals.get_afalist_uj(
                database,
                fizetgrid, aktszerviz,
                szervizdij_total, (if (osszevont) 1 else 0), "", 0.0, b.ertek("szernev"), b.ertek("szervizafa"),
                b.ertek("futardijmegnevezes"), elvitelszerviz
            ) ?: throw IllegalStateException("afabontas")
            val afainfo = afapar.second
            afalista = afapar.first
            val afabontas2 = TableGlobals.get_afalist_uj(database, fizetgrid, aktszerviz, szervizdij_total, 0, "", 0.0, b.ertek("szernev"), b.ertek("szervizafa"), b.ertek("futardijmegnevezes"), elvitelszerviz)?.first
                ?: throw IllegalStateException("afabontas")

            var nyomtato_fizetes = ""
            // Payable lines in the form amount|label. They show the total before rounding, then
            // the rounding when it is not zero, then the payable amount, for example 1232
            // Összesen, -2 Kerekítés, 1230 Fizetendő.
            nyomtato_fizetes = App.ekezetconvert_vissza(globals.szamformaz(Math.Round(szamlaosszeg - kerekitesosszeg0, App.alappenzkerek, kerek)) + App.alappenznem) + "|" + App.ekezetconvert_vissza(App.szava("Összesen:"))
            if (kerekitesosszeg0 != 0.0) {
                nyomtato_fizetes += "\r\n" + App.ekezetconvert_vissza(globals.szamformaz(Math.Round(kerekitesosszeg0, App.alappenzkerek, kerek)) + App.alappenznem) + "|" + App.ekezetconvert_vissza(App.szava("Kerekítés:"))
            }

            nyomtato_fizetes = nyomtato_fizetes + "\r\n" + App.ekezetconvert_vissza(globals.szamformaz(Math.Round(szamlaosszeg, App.alappenzkerek, kerek)) + App.alappenznem) + "|" + App.ekezetconvert_vissza(App.szava("Fizetendő:"));
            var eurar = App.euroar;
            // An Eu line is added when App.euroar is set and the gyorsgomb setting shows method 3.
            if (eurar != null && b.ertek("gyorsgomb").split(',').contains("3")) {
                nyomtato_fizetes += "\r\n" + "(" + App.ekezetconvert_vissza(globals.szamformaz(Math.Round(szamlaosszeg / eurar, 2, kerek)) + " Eu)|");
            }

            // With szamla_penznem 1 the receipt lists the payment methods. With szamla_bor 1 it
            // adds the excess under a tip or change heading.
            if (b.ertek("szamla_penznem") == "1") {
                if (fizetoeszkozok.count() > 0) {
                    fizetoeszkozszoveg = App.szava("Fizetve:") + "\n";
                    for (f4 in fizetoeszkozok) {
                        adatbazis.ExecuteReader(database, "SELECT hosszunev, rovidnev FROM fizetoeszkoz WHERE fizetoeszkozid = ?", f4.penznem).use { dr ->
                            if (dr.moveToFirst()) {
                                fizetoeszkozszoveg += "   " + App.ekezetconvert(adatbazis.mezo(dr, "hosszunev")) + ": " + globals.szamformaz(f4.osszeg) + " " + App.ekezetconvert(adatbazis.mezo(dr, "rovidnev")) + "\n";
                            }
                        }
                    }
                }
            }

            if (b.ertek("szamla_bor") == "1") {
                if (borravalo.count() > 0) {
                    fizetoeszkozszoveg += (if (visszajaro == 0) App.szava("Borravaló:") else App.szava("Visszajáró:")) + "\n";
                    for (f4 in borravalo) {
                        var eu = f4.penznem == 3L;
                        adatbazis.ExecuteReader(database, "SELECT hosszunev, rovidnev FROM fizetoeszkoz WHERE fizetoeszkozid = ?", if (eu) 0L else f4.penznem).use { dr ->
                            if (dr.moveToFirst()) {
                                // Method-3 excess is shown under method 0's name, converted at its
                                // rate and rounded to even.
                                fizetoeszkozszoveg += "   " + App.ekezetconvert(adatbazis.mezo(dr, "hosszunev")) + ": " + globals.szamformaz(if (eu) Math.Round(f4.osszeg * f4.arfolyam, 0, MidpointRounding.ToEven) else f4.osszeg) + " " + App.ekezetconvert(adatbazis.mezo(dr, "rovidnev")) + "\n";
                            }
                        }

                    }
                }
            }

            // Set to 3 for a VIP payment with auto payment 2, 10 in demo use, and NULL otherwise.
            val pczlevel: Int? = if (vipfizetes > 0.0 && autovipfizetes == 2) 3 else if (globals.demouser == 1) 10 else null

            adatbazis.ExecuteNonQuery(
                database,
                "INSERT INTO rendeles_szamlak (szamlakid, sz_asztal_rendeles_id, nyomtatkep, afabontas, helyszin_id, gep_id, user_id, munkanap_id, datum, szamla_vegosszeg, fp_tranzakcioszam, okeoke_tranzakcioszam, hp_tranzakcioszam, prior_tranzakcioszam, vegossz, fizetoeszkozok, roomguest, roomnumber, szamla_kerekites, nktakrsz, jegyszamla, otp_tranzakcioszam) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                rendeles_szamlak, reprint_asztalrendelesid, printable, afainfo, App.helyszin, App.gepid,
                globals.userid, munkanap, globals.curtime(), Math.Round(szamlaosszeg, App.alappenzkerek),
                if (fPtran_univ == "") null else fPtran_univ, null, if (hPtran_univ == "") null else hPtran_univ,
                if (prior_tranzakcioszam_univ == "") null else prior_tranzakcioszam_univ, nyomtato_fizetes,
                if (fizetoeszkozszoveg == "") null else App.ekezetconvert_vissza(fizetoeszkozszoveg), null, null,
                kerekitesosszeg0, pczlevel, 0, null
            )

            // The sync counter takes the larger of the in-memory and the used id.
            database.execSQL("UPDATE szinkron SET rendeles_szamlak = '" + max(forgalommezok.rendeles_szamlak, rendeles_szamlak) + "'")


            // VAT row ids continue from the in-memory counter, which is advanced by the number of
            // rows before they are written.
            var inc = forgalommezok.rendeles_szamlak_afa


            forgalommezok.rendeles_szamlak_afa += afabontas2.size



            for (afabontas in afabontas2) {
                inc += 1
                // Service rows store a NULL VAT id and their szervizdije type; product rows store
                // the VAT id and type 0.
                adatbazis.ExecuteNonQuery(database, "INSERT INTO rendeles_szamlak_afa (szamlakafaid, szamla_afaszamlakid, szamla_afaasztalrendelesid, szamla_afaid, szamla_afa_tipus, szamla_afa_osszeg, szamla_afa_ertek) VALUES (?, ?, ?, ?, ?, ?, ?)", inc, rendeles_szamlak, reprint_asztalrendelesid, if (afabontas.szervizdije != 0) null else afabontas.afaid, if (afabontas.szervizdije != 0) afabontas.szervizdije else 0, afabontas.brutto, afabontas.afa_ertek);
            }

            database.execSQL("UPDATE szinkron SET rendeles_szamlak_afa = '" + max(forgalommezok.rendeles_szamlak_afa, inc) + "'")

            //naplózás fruit_log
            try {
                val naplo = fruitlogtype()
                naplo.hivatkozas_id = reprint_asztalrendelesid;
                naplo.asztal_id = asztal_id;
                naplo.tipus = if (reszfizetes == 1) "reszfizetes" else "fizetes";
                naplo.field1 = Math.ToString(szamlaosszeg);
                naplo.field2 = rendeles_szamlak.toString();
                App.fruigloginsert(naplo, database);
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e));
            }
            // Links the receipt to the order under the next link id, advancing that counter too.
            val asztrendszam = forgalommezok.asztal_rendeles_szamlak + 1L
            forgalommezok.asztal_rendeles_szamlak += 1
            adatbazis.ExecuteNonQuery(
                database,
                "INSERT INTO asztal_rendeles_szamlak (asztrend_szamlak, x_asztal_rendeles_id, x_rendeles_szamlak_id) VALUES (?, ?, ?)",
                asztrendszam,
                reprint_asztalrendelesid,
                rendeles_szamlak
            )
            database.execSQL("UPDATE szinkron SET asztal_rendeles_szamlak = '" + max(forgalommezok.asztal_rendeles_szamlak, asztrendszam) + "'")

            // VIP jóváírás a nem VIP-pel fizetett rész után
            if (viptipus == 0L && vip_id != -1L) {
                // The credit base is the bill less the VIP money part: 10000 with 4000 paid from
                // VIP money at 5% gives 300, booked as type 5 in method 0.
                val jovairasalap = szamlaosszeg - (if (vipfizetes > 0.0 && celbval > 0.0) celbval else 0.0)
                var jovairas_szazalek = 0.0
                adatbazis.ExecuteReader(
                    database,
                    "SELECT IFNULL(vip_ugyfel.jovairas, 0) as jovairas FROM vip_ugyfel WHERE vip_ugyfel.ugyfelid = ?",
                    vip_id
                ).use { dr ->
                    jovairas_szazalek = if (dr.moveToFirst()) {
                        adatbazis.mezo(dr, "jovairas").replace(',', '.').toDoubleOrNull() ?: 0.0
                    } else {
                        0.0
                    }
                }
                if (jovairas_szazalek > 0.0) {
                    val jovairasosszeg = Math.Round(jovairasalap * (jovairas_szazalek / 100), App.alappenzkerek)
                    if (jovairasosszeg > 0.0) {
                        val jovairastranzakcio = tranzakcioinserttype()
                        jovairastranzakcio.ugyfel_id = vip_id
                        jovairastranzakcio.asztalrendeles_id = reprint_asztalrendelesid
                        jovairastranzakcio.osszeg = jovairasosszeg
                        jovairastranzakcio.vt_penznem = 0L
                        jovairastranzakcio.vt_munkanap_id = munkanap
                        jovairastranzakcio.tranzakcio_tipus = 5
                        App.tranzakcioinsert(jovairastranzakcio, database)
                        jovairas = jovairasosszeg
                    }
                }
            }

            // A staff customer's payment stores no rendeles_kifizetes rows. Everyone else gets one
            // row per payment, with its terminal transaction number when it has one.
            if (viptipus != 1L) {
                var rendeles_kifizetes = forgalommezok.rendeles_kifizetes
                for (f in fizetoeszkozok) {
                    rendeles_kifizetes += 1
                    val tranzakcioszam = f.tranzakcioszam
                    adatbazis.ExecuteNonQuery(
                        database,
                        "INSERT INTO rendeles_kifizetes (rendkifid, rendkifiz_osszeg, penznem, asztal_rendeles_id, gep_id, rendeles_kifizetes_datum, user_id, szamlak_id, rk_transzam) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        rendeles_kifizetes, f.osszeg, f.penznem, reprint_asztalrendelesid, App.gepid,
                        globals.curtime(), globals.userid, rendeles_szamlak,
                        if (tranzakcioszam == null || tranzakcioszam == "") null else tranzakcioszam
                    )
                }
                database.execSQL("UPDATE szinkron SET rendeles_kifizetes = '" + rendeles_kifizetes + "'")
                forgalommezok.rendeles_kifizetes = rendeles_kifizetes
            }

            // Excess rows are stored as tips only in tip mode; in change mode no row is written
            // for them.
            if (visszajaro == 0 && borravalo.isNotEmpty()) {
                var borravaloid = forgalommezok.borravalo
                for (f in borravalo) {
                    borravaloid += 1
                    adatbazis.ExecuteNonQuery(
                        database,
                        "INSERT INTO borravalo (borravaloid, borravalo_osszeg, penznem, asztal_rendeles_id, gep_id, user_id, szamlak_id) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        borravaloid, f.osszeg, f.penznem, reprint_asztalrendelesid, App.gepid, globals.userid,
                        rendeles_szamlak
                    )
                }
                database.execSQL("UPDATE szinkron SET borravalo = '" + borravaloid + "'")
                forgalommezok.borravalo = borravaloid
            }

            // Closes the order that got the receipt, with status 2, the closing amount and the end
            // time.
            adatbazis.ExecuteNonQuery(
                database,
                "UPDATE asztal_rendeles SET hazhoz_szamlacim = ?, munkanap_id = ?, zaras_osszeg = ?, status = 2, vegeido = ?, " + syncfelcase + " WHERE asztalrendelesid = ?",
                null, munkanap, szamlaosszeg, globals.curtime(), reprint_asztalrendelesid
            )

            // The closing log is written only for a full payment, since after a partial one the
            // original order stays open.
            if (reszfizetes == 0) {
                try {
                    val naplo = fruitlogtype()
                    naplo.hivatkozas_id = reprint_asztalrendelesid
                    naplo.asztal_id = asztal_id
                    naplo.tipus = "zaras"
                    naplo.field1 = rendeles_szamlak.toString()
                    naplo.field2 = "fizetes"
                    App.fruigloginsert(naplo, database)
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // The in-memory counter is updated only after the payment has committed.
        if (reszfizetes == 1) forgalommezok.asztal_rendeles = reprint_asztalrendelesid

        // Shown only after the commit, because the VIP transaction is stored locally even when the
        // server did not answer.
        if (vipszerver_nemelerheto) {
            runOnUiThread {
                App.uzenet(
                    this,
                    App.szava("Tranzakció mentve, de a VIP szerver nem elérhető, az egyenleg később fog frissülni!"),
                    null
                )
            }
        }

        // Excess total converted to the base currency, passed to the receipt print.
        var borravalo_osszesen = 0.0
        for (f in borravalo) {
            borravalo_osszesen += f.osszeg * f.arfolyam
        }

        // With elonyugtaszamla 0 and an advance receipt already printed for the order, no final
        // receipt is printed, and the payment still counts as done.
        if (b.ertek("elonyugtaszamla") == "0") {
            val elonyugta_nyomdb = adatbazis.ExecuteScalar(
                database,
                "SELECT IFNULL(elonyugta_nyomdb, 0) FROM asztal_rendeles WHERE asztalrendelesid = ?",
                reprint_asztalrendelesid
            )
            if ((elonyugta_nyomdb?.toDoubleOrNull() ?: 0.0) > 0.0) {
                return true
            }
        }

        // Prints the receipt. The viptipus argument is -1 when there is no customer, 1 for a staff
        // customer and 0 for a normal VIP customer.
        szamlanyomtatas(
            reprint_asztalrendelesid, rendeles_szamlak, database, afalista, fizetgrid, "", fizetoeszkozszoveg,
            kerekitesosszeg0, aktszerviz, borravalo_osszesen, 0, 0, 0, fizetoeszkozok,
            Math.Round(szamlaosszeg, App.alappenzkerek), 0.0, jovairas, visszajaro, szervizdij_total, fizvalasz_univ,
            asztal_id, asztalnev, if (vip_id == -1L) -1L else viptipus, autovipfizetes
        )
        return true
    }


    /**
     * True when any card terminal setting other than saltpayvisa 2 is active; fizetes_hatter then
     * refuses the card payment with a message.
     */
    private fun masikterminal(): Boolean {
        return b.ertek("saltpayvisa") == "1" ||
                b.ertek("saltpayvisa") == "3" ||
                b.ertek("raifvisa") == "1" ||
                b.ertek("vivavisa") == "1" ||
                b.ertek("vivavisa") == "10" ||
                b.ertek("novovisa") == "1" ||
                b.ertek("otpvisa") == "1" ||
                b.ertek("festivisa") == "1" ||
                b.ertek("festivisa") == "2" ||
                b.ertek("hpvisa") == "1" ||
                b.ertek("hpvisa") == "2" ||
                b.ertek("khvisa") == "1"
    }

    /**
     * Takes the part of the points discount that could not go on items off the service fee. If it
     * fits, each share is scaled by (service - rest) / service and the last item with a share
     * takes the rounding: service 200 split 120 and 80 with a rest of 50 gives factor 0.75, so 90
     * and 60. If it does not fit, all shares drop to 0 and only the service amount is used.
     * Returns the rest of the discount, the remaining service and the new bill total.
     */
    private fun kedvezmenyszervizdijbol(
        maradekkedvezmeny: Double,
        fizetgrid: List<termekgridtyp_alap>,
        szervizdijTotal: Double,
        szamlaosszeg: Double
    ): DoubleArray {
        var maradekkedvezmeny = maradekkedvezmeny
        var szervizdijmaradek = szervizdijTotal
        var szamlaosszeg = szamlaosszeg
        // The first branch runs only when service exists and the rest fits inside it.
        if (szervizdijTotal > 0 && maradekkedvezmeny <= szervizdijTotal) {
            //ha a maradek kedvezmeny kisebb mint a szervizdij, akkor a maradek kedvezmenyt kivonjuk a szerviz dijbol
            val szervizmentes = szervizdijTotal - maradekkedvezmeny
            val kedvezmenymutato = szervizmentes / szervizdijTotal
            var szervmin = 0
            var szervminis = 0
            for (t in fizetgrid) {
                // the last item with a service fee takes the rounding remainder
                if (t.szervizdijment > 0) szervmin = szervminis
                szervminis++
            }

            var maradek = maradekkedvezmeny

            var tetelsorszam = 0

            for (t in fizetgrid) {
                if (t.szervizdijment > 0 && tetelsorszam != szervmin) {
                    val umper =
                        hu.ixsavan.fruitmobil.tableload.Math.Round(
                            (t.szervizdijment * kedvezmenymutato),
                            App.alappenzkerek + 2
                        )
                    // maradek tracks how much of the discount the scaled items have not yet taken,
                    // so the last item can take exactly that.
                    maradek -= (t.szervizdijment - umper)
                    t.szervizdijment = umper
                } else if (t.szervizdijment > 0 && tetelsorszam == szervmin) {
                    t.szervizdijment = t.szervizdijment - maradek
                }
                tetelsorszam++
            }
            szervizdijmaradek = szervizmentes
            szamlaosszeg -= maradekkedvezmeny
            maradekkedvezmeny = 0.0
        }
        // Runs only when the first branch did not, because that branch sets the rest to 0.
        if (szervizdijmaradek > 0 && maradekkedvezmeny > szervizdijmaradek) {
            for (t in fizetgrid) {
                t.szervizdijment = 0.0
            }
            szamlaosszeg -= szervizdijmaradek
            maradekkedvezmeny -= szervizdijmaradek
            szervizdijmaradek = 0.0
        }
        return doubleArrayOf(maradekkedvezmeny, szervizdijmaradek, szamlaosszeg)
    }

    /**
     * Prints an advance receipt. With a partial payment and elonyugta_zaras other than 0, the
     * active items first move to a new order. Otherwise the order records the active method,
     * counts the print, and gets status 1 when elonyugta_zaras is 1. With no payment rows, one
     * covering the total in the active method is built with the same 0.01 step-up as the buttons.
     * Printing runs on a worker thread, and afterwards the screen closes unless asztal_id is -100
     * or lower and nothing was split.
     */
    private fun elonyugta_Click() {
        try {
            if (jogos.elonyugta != 0 && !folyamatban) {
                val penz = aktpenznem()

                val telj = adatbazis.kapcsolat()

                // The split path is taken only for a partial payment with elonyugta_zaras not set
                // to 0.
                val reszeloyugtabol = (reszfizetes == 1 && b.ertek("elonyugta_zaras") != "0")
                var nyugtaasztal_id = asztalrendelesid
                if (reszeloyugtabol) {
                    // A failed split returns without printing.
                    nyugtaasztal_id = reszelonyugtaasztal(telj, penz?.fizetoeszkozid) ?: return
                } else {
                    var zaroban = ""
                    if (b.ertek("elonyugta_zaras") == "1") zaroban = ", status = 1"
                    adatbazis.ExecuteNonQuery(
                        telj,
                        "UPDATE asztal_rendeles SET syncfel = CASE " +
                                "WHEN syncfel = 2 THEN 2 " +
                                "WHEN syncfel is null THEN null " +
                                "WHEN syncfel = 1 THEN 2 " +
                                "WHEN syncfel = 3 THEN 4 " +
                                "WHEN syncfel = 4 THEN 4 END" +
                                zaroban + ", " +
                                "elonyugta_penznem = ?, " +
                                "elonyugta_nyomdb = IFNULL(elonyugta_nyomdb, 0) + 1 " +
                                "WHERE " + "asztalrendelesid = ?",
                        *arrayOf<Any?>(penz?.fizetoeszkozid, asztalrendelesid)
                    )
                }

                // Cash rounding from the footer, added to the unrounded bill to print the payable
                // amount.
                val tadni =
                    if (fizetendolist.filter { it.kerekites == 1 }.firstOrNull() != null) fizetendolist.filter { it.kerekites == 1 }.firstOrNull()!!.fizetendoosszege else 0.0
                // A copy, so adding the generated row below does not touch the rows on screen.
                val fizfizlist = ArrayList<fizetestype>(fizeteslist)
                if (fizfizlist.isEmpty() && penz != null) {
                    val penztipfiz = fizetestype()

                    var penztipusosszeg = hu.ixsavan.fruitmobil.tableload.Math.Round(
                        (fizetendoosszeg_total / penz.arfolyam),
                        2
                    )
                    while (hu.ixsavan.fruitmobil.tableload.Math.Round(
                            (penztipusosszeg * penz.arfolyam),
                            App.alappenzkerek
                        ) < fizetendoosszeg_total
                    ) penztipusosszeg = penztipusosszeg + 0.01
                    penztipfiz.osszeg = penztipusosszeg
                    penztipfiz.hosszunev = penz.hosszunev + ":"
                    penztipfiz.rovidnev = penz.rovidnev
                    penztipfiz.penznem = penz.fizetoeszkozid
                    penztipfiz.arfolyam = penz.arfolyam
                    fizfizlist.add(penztipfiz)
                }

                // VAT breakdown without a service amount; afanevek fills missing names, and the
                // gross of the service rows is summed for the print.
                val afabontasList = hu.ixsavan.fruitmobil.tableload.globals.afabontas(
                    fizetgrid,
                    aktszerviz,
                    null,
                    if (b.ertek("afaosszevonas") == "1") 1 else 0,
                    App.alappenzkerek,
                    b.ertek("szernev"),
                    b.ertek("szervizafa"),
                    b.ertek("elvitelszerviz")
                )

                var afabontlist = afabontasList ?: kotlin.collections.ArrayList()
                afanevek(afabontlist)

                var szervizdijafaosszes = 0.0
                for (k in afabontlist.filter { it.szervizdije == 1 }.toList()) {
                    szervizdijafaosszes +=  k.brutto
                }

                var fizetendo = fizetendoosszeg + tadni
                var visszajaroaktiv_ = visszajaroaktiv
                val teljesmentes = asztal_id <= -100
                // The receipt number shown is the next receipt id; the counter is not advanced,
                // because no receipt row is stored.
                val nyugta_id = (globals.forgalommezok?.rendeles_szamlak ?: 0L) + 1L

                val grid = this.fizetgrid

                folyamatban = true

                // Kitchen print and advance receipt run off the UI thread, and a failure is only
                // logged before the screen reacts.
                Thread(Runnable {
                    try {
                        konyhanyomtato.konyhanyomtato(
                            this,
                            asztalrendelesid,
                            "",
                            false,
                            false,
                            asztalnev,
                            false,
                            asztal_id,
                            minkor
                        )

                        szamlanyomtatas(
                            nyugtaasztal_id,
                            nyugta_id,
                            telj,
                            afabontlist,
                            grid,
                            App.szava("ELŐNYUGTA"),
                            "",
                            tadni,
                            aktszerviz,
                            0.0,
                            0,
                            0,
                            0,
                            fizfizlist,
                            fizetendo,
                            0.0,
                            0.0,
                            (if (visszajaroaktiv_) 1 else 0),
                            szervizdijafaosszes,
                            null,
                            asztal_id,
                            asztalnev,
                            -1,
                            0
                        )
                    } catch (ex: Exception) {
                        globals.hiba(ex.message + globals.stacktrace(ex))
                    }
                    runOnUiThread(Runnable {
                        folyamatban = false
                        // A split reports 2 and closes. Otherwise the screen reports 1 and closes,
                        // unless asztal_id is -100 or lower, in which case it stays open.
                        if (reszeloyugtabol) {
                            fizetesvege = 2
                            finish()
                        } else if (!teljesmentes) {
                            fizetesvege = 1
                            finish()
                        }
                    })
                }, "elonyugta").start()
            }
        } catch (ex: Exception) {
            folyamatban = false
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Names product VAT rows that have none as "<name> (<rate>%)". For example afa_nev A with rate
     * 5 gives "A (5%)", and an unknown id gives "(5%)". Service rows are left as they are.
     */
    private fun afanevek(afabontlist: List<afabonttype>) {
        val afakodok = HashMap<Long, String?>()
        adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT afaid, afa_nev FROM afa").use { row1 ->
            while (row1.moveToNext()) {
                afakodok.put(
                    adatbazis.mezo(row1, "afaid").toDoubleOrNull()?.toLong() ?: 0L,
                    App.ekezetconvert(adatbazis.mezo(row1, "afa_nev"))
                )
            }
        }

        for (k in afabontlist) {
            if (k.szervizdije == 0 && k.afanev == null) {
                val vc = afakodok.get(k.afaid)
                val punkt = if (vc == null) "" else "$vc "
                val kedw = ")"
                k.afanev = punkt + "(" + hu.ixsavan.fruitmobil.tableload.Math.ToString(k.afa_ertek) + "%" + kedw
            }
        }
    }

    /**
     * Moves the active items to a new order copied from this one, for a partial advance receipt.
     * Returns the new id, or null when the counters are not loaded or any statement fails, in
     * which case the transaction rolls back. The in-memory counter is advanced only after the
     * commit.
     */
    private fun reszelonyugtaasztal(
        telj: SQLiteDatabase,
        elonyugta_penznem: Long?
    ): Long? {
        val forgalommezok = globals.forgalommezok ?: return null
        val nyugtaasztal_id = forgalommezok.asztal_rendeles + 1L

        val oszlopnevek = ArrayList<String>()
        adatbazis.ExecuteReader(telj, "PRAGMA table_info(asztal_rendeles)").use { v1 ->
            while (v1.moveToNext()) oszlopnevek.add(adatbazis.mezo(v1, "name"))
        }

        // copies the order row, overriding the columns that belong to the new advance receipt
        val selectoszlopok = oszlopnevek.map { when(it) {
            "asztalrendelesid" -> "?"
            "rendeles_user_id" -> globals.userid.toString()
            "munkanap_id" -> App.aktmunkanap.toString()
            "gep_id" -> App.gepid.toString()
            "syncfel" -> "NULL"
            "status" -> "1"
            "zaras_osszeg" -> "NULL"
            "zaras_borravalo" -> "NULL"
            "zaras_szervizdij" -> "NULL"
            "vegeido" -> "NULL"
            "helyszin_id" -> App.helyszin.toString()
            "astorno_id" -> "NULL"
            "elonyugta_nyomdb" -> "1"
            "elonyugta_penznem" -> elonyugta_penznem?.toString() ?: "NULL"
            "zaras_kedvezmeny" -> "NULL"
            else -> it
        } }.toTypedArray()

        telj.beginTransaction()
        try {
            adatbazis.ExecuteNonQuery(telj, "INSERT INTO asztal_rendeles (" + oszlopnevek.joinToString(",") + ") SELECT " + selectoszlopok.joinToString(",") + " FROM asztal_rendeles WHERE asztalrendelesid = ?", *arrayOf(nyugtaasztal_id, asztalrendelesid))
            for (t in fizetgrid) {
                adatbazis.ExecuteNonQuery(telj, "UPDATE rendeles SET " + syncfelcase + ", asztal_rendeles_id = ? WHERE rendelesid = ?", nyugtaasztal_id, t.rendelesid)
                adatbazis.ExecuteNonQuery(telj, "UPDATE rendeles_modositok SET " + syncfelcase + ", asztal_rendeles_id = ? WHERE rendeles_id = ?", nyugtaasztal_id, t.rendelesid)
            }
            // The sync table gets the new id inside the same transaction as the copy.
            telj.execSQL("UPDATE szinkron SET asztal_rendeles = '$nyugtaasztal_id'")
            telj.setTransactionSuccessful()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            return null
        } finally {
            telj.endTransaction()
        }
        forgalommezok.asztal_rendeles = nyugtaasztal_id
        return nyugtaasztal_id
    }

    // Payment screen: clock and online-status loop, bill, grid, totals and the action buttons.
    @Composable private fun felulet() {
        // Reading valtozas ties this composable to its changes.
        val c = valtozas
        // LaunchedEffect(Unit) starts once when the screen is composed and is cancelled when it
        // leaves, so the one-second clock and online loop stops with the screen.
        LaunchedEffect(Unit) {
            val szdb = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            while (true) {
                val s = szdb.format(Date())
                tora = s
                online = App.szinkronszerv?.onlinee() == 1
                delay(1000)
            }
        }
        // Stacks the header, the bill, the keypad with the totals, and the advance-receipt and Pay
        // buttons; keremvarjon comes last in the Box and gets folyamatban.
        Box(Modifier.fillMaxSize().background(Color(0xFF333333)),contentAlignment = Alignment.TopStart) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                felsosav()
                szamla(Modifier.fillMaxWidth().weight(1f).padding(8.dp, 8.dp, 8.dp, 0.dp))
                Row(Modifier.fillMaxWidth().padding(8.dp, 8.dp, 8.dp, 0.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    racs(Modifier.width(196.dp))
                    osszegek(Modifier.weight(1f).height(286.dp))
                }
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The advance receipt button appears only with the elonyugta permission and
                    // outside VIP settlement; the Pay label changes in staff mode.
                    Box(Modifier.weight(1f),contentAlignment = Alignment.TopStart) { if (jogos.elonyugta != 0 && vipmod == null) FeketeGomb(App.szava("Előnyugta"), !folyamatban, 0, 48, false, 16) { elonyugta_Click() } }
                    Box(Modifier.weight(1.4f),contentAlignment = Alignment.TopStart) { FeketeGomb(App.szava(if (szemelyzetfizet) "Személyzet Fizet" else "Fizet"), nagyfizetenabled && !folyamatban, 0, 48, false, 18, false, true) { nagyfizet_Click() } }
                }
            }
            keremvarjon(folyamatban)
        }
    }


    @Composable
    private fun felsosav() {
        // Header with the online icon, the title with the clock, and a back button that does
        // nothing while a worker runs.
        Box(
            Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 5.dp, bottomStart = 5.dp))
                .background(Color(0xFFCBCCCC)),
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = painterResource(if (online) R.drawable.fruiton else R.drawable.fruitoff),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 10.dp)
                    .size(width = 34.dp, height = 40.dp)
            )
            Text(
                text = App.szava("Fizetés") + " – $asztalnev\n$tora",
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 70.dp),
                color = Color.Black,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 2
            )
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(5.dp)
                    .width(60.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFF73736F))
                    .nemvillanokatt { if (!folyamatban) finish() },
                contentAlignment = Alignment.Center
            ) { Image(painter = painterResource(R.drawable.ic_visszanyil), contentDescription = null, modifier = Modifier.size(24.dp)) }
        }
    }


    @Composable
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    private fun szamla(modifier: Modifier) {
        valtozas // számla-változásra újrarajzolja a nézetet
        // VIP rows come first. In table mode vipsorok is empty, and in VIP mode tetelek is empty.
        LazyColumn(
             modifier = modifier
                .clip(RoundedCornerShape(5.dp))
                .background(Color(0xFFFEF8E6))
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            items(vipsorok.size,  itemContent = szamlaVipsorok())
            items(tetelek.size,   itemContent = szamlaTetelek())
            item                  (content = szamlaOsszesito())
        }
    }

    // A VIP kiegyenlítés sorai a vipszamlasor típusa szerint: 0 tétel, 1 módosító (behúzva),
    // 2 a tranzakció dátuma, 3 a tranzakció összesítője.
    private fun szamlaVipsorok(): @Composable LazyItemScope.(Int) -> Unit = vipsor@{ i ->
        val sor = vipsorok.getOrNull(i) ?: return@vipsor
        // Type 2 is a heading, type 3 a subtotal with a divider, and any other type a bill line,
        // indented for type 1.
        when (sor.tipus) {
            2 -> Text(
                text = sor.nev,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 2.dp),
                color = Color(0xFF333333),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            3 -> {
                osszegsor(sor.nev, sor.osszeg, true)
                Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(Color(0xFFDDDDDD)))
            }
            else -> szamlasor(sor.darab, sor.nev, "", sor.osszeg, sor.tipus == 1, true)
        }
    }

    // Az asztal tételei: a főtétel teljes áron, alatta a menü elemei és a hozzá kapcsolt tételek.
    // Koppintásra a tétel ki- vagy bekerül a fizetésbe (részfizetés); a kimaradt tétel halvány.
    private fun szamlaTetelek(): @Composable LazyItemScope.(Int) -> Unit = tetelsor@{ i ->
        val tetel = tetelek.getOrNull(i) ?: return@tetelsor
        // Reading aktiv here subscribes the row to its state, so a tap redraws it.
        val aktiv = tetel.aktiv
        Column(
            Modifier
                .fillMaxWidth()
                .nemvillanokatt { tetel_Click(i) }
        ) {
            val t = tetel.t
            // The main row shows full price times quantity; the discount appears separately in the
            // footer.
            szamlasor(t.darab, t.termeknev_teljes, t.modositonevek,
                Math.ToString(Math.Round(t.teljesarmod * t.termekdarab, App.alappenzkerek, kerek)), false, aktiv)
            // A menü elemeinek ára a menü fősorában van, ezért csak a nevük látszik.
            for (m in tetel.menutetelek) szamlasor("", m.termeknev_teljes, m.modositonevek, "", true, aktiv)
            // Linked items show their own full price, indented under the main row.
            for (k in tetel.kapcsoltak) szamlasor(k.darab, k.termeknev_teljes, k.modositonevek,
                Math.ToString(Math.Round(k.teljesarmod * k.termekdarab, App.alappenzkerek, kerek)), true, aktiv)
        }
    }

    // A számla alja: a kedvezmény és a szervizdíj sora, majd a fizetendő összeg sorai
    // (összesen, kerekítés, fizetendő és az euró érték, ahogy a vegosszegkitesz felépítette).
    private fun szamlaOsszesito(): @Composable LazyItemScope.() -> Unit = {
        valtozas
        Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
            Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(Color(0xFFDDDDDD)))
            kedvezmenysor?.let { osszegsor(it.first, it.second + App.alappenznem, false) }
            szervizsor?.let { osszegsor(it.first, it.second + App.alappenznem, false) }
            for (f in fizetendolist) osszegsor(f.fizetendonev, f.fizetendoosszeg, f.felkover)
        }
    }

    // Egy számlasor: darab, megnevezés (alatta kisebb betűvel a módosítók) és jobbra az összeg.
    // A behúzott sor menüelem, kapcsolt tétel vagy módosító; a nem aktív sor halvány.
    @Composable
    private fun szamlasor(darab: String, nev: String, modositok: String, osszeg: String, behuzott: Boolean, aktiv: Boolean) {
        val szin = if (aktiv) Color(0xFF333333) else Color(0xFFAAAAAA)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = if (behuzott) 16.dp else 0.dp, top = 1.dp, bottom = 1.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The quantity column is drawn only when a quantity is given; menu element rows pass
            // an empty one.
            if (darab != "") Text(text = darab, modifier = Modifier.width(44.dp), color = szin, fontSize = 14.sp)
            Column(Modifier.weight(1f)) {
                Text(text = nev, color = szin, fontSize = if (behuzott) 13.sp else 14.sp,
                    fontWeight = if (behuzott) FontWeight.Normal else FontWeight.Bold)
                if (modositok != "") Text(text = modositok, color = szin, fontSize = 12.sp)
            }
            if (osszeg != "") Text(text = osszeg, modifier = Modifier.padding(start = 8.dp), color = szin,
                fontSize = 14.sp, textAlign = TextAlign.End)
        }
    }

    // Egy összegsor: balra a megnevezés, jobbra igazítva az összeg;
    // felkover=true esetén nagyobb méret és félkövér betű.
    @Composable
    internal fun osszegsor(nev: String, osszeg: String, felkover: Boolean) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 1.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = nev,
                modifier = Modifier.weight(1f),
                color = Color(0xFF333333),
                fontSize = if (felkover) 16.sp else 14.sp,
                fontWeight = if (felkover) FontWeight.Bold else FontWeight.Normal
            )
            Text(
                text = osszeg,
                color = Color(0xFF333333), fontSize = if (felkover) 16.sp else 14.sp,
                fontWeight = if (felkover) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End
            )
        }
    }



    // Lays out the payment amount and the keypad rows below it.
    @Composable
    private fun racs(modifier: Modifier) {
        // A white panel with the keypad text on top and six rows of keys below.
        Column(
            modifier = modifier
                .clip(RoundedCornerShape(5.dp))
                .background(Color.White)
                .padding(5.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(Color(0xFFEDEFEF))
                    .border(1.dp, Color.Black),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = fizetosszeg,
                    color = Color.Black,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
            // Slot numbers run clockwise around the digits: p0 to p3 across the top, p4 to p6 down
            // the right, and p7 to p10 along the bottom from right to left.
            val rows = listOf(
                listOf("p0", "p1", "p2", "p3"),
                listOf("1", "2", "3", "p4"),
                listOf("4", "5", "6", "p5"),
                listOf("7", "8", "9", "p6"),
                listOf(",", "0", "00", "<"),
                listOf("p10", "p9", "p8", "p7")
            )
            for (row in rows) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 3.dp)
                        .height(38.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    for (s in row) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                        ) {
                            racsgomb(s)
                        }
                    }
                }
            }
        }
    }


                @Composable
                private fun racsgomb(s: String) {
                    when {
                        s.startsWith("p") -> {
                            // The number after p indexes penzgombok directly.
                            val i = s.substring(1).toInt()
                            val valto = penzgombok[i]
                            // An empty slot shows no label and is disabled. The button is
                            // highlighted when it is the active slot and holds a method.
                            FeketeGomb(
                                valto?.rnev.orEmpty(),
                                valto?.tamogatott == true && !folyamatban && !szemelyzetfizet,
                                0,
                                38,
                                aktiv = aktivgomb == i && valto != null,
                                betumeret = 11,
                            ) { penzgomb0_Click(i) }
                        }
                        // Keypad keys are disabled in staff mode, where the staff row must stay at
                        // the total.
                        s == "<" -> FeketeGomb("", !szemelyzetfizet, 0, 38, nyil = true) { vissza_Click() }
                        s == "00" -> FeketeGomb("00", !szemelyzetfizet, 0, 38, betumeret = 15) { szam00_Click() }
                        s == "," -> FeketeGomb(",", !szemelyzetfizet, 0, 38, betumeret = 17) { tizedes_Click() }
                        else -> FeketeGomb(s, !szemelyzetfizet, 0, 38, betumeret = 17) { szam1_Click(s) }
                    }
                }

                @Composable
                private fun osszegek(modifier: Modifier = Modifier) {
                    // a változás-számláló olvasása miatt rajzolódik újra a panel
                    valtozas
                    // The label of the third line follows visszajaroaktiv; the values come from
                    // the fizetesosszeg setter and vegosszegkitesz.
                    val lista = listOf(
                        Pair(App.szava("Fizetendő:"), fizetendoszoveg),
                        Pair(App.szava("Fennmaradó:"), fennmaradoszoveg),
                        Pair(borravalocimke, borravaloszoveg),
                    )
                    Column(
                        modifier = modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color.White)
                            .padding(6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        for ((cimke, ertek) in lista) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 0.dp, vertical = 2.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(cimke, modifier = Modifier.weight(1f), fontSize = 12.sp, color = Color(0xFF333333), fontWeight = FontWeight.Bold, maxLines = 1)
                                Text(ertek, fontSize = 12.sp, color = Color(0xFF333333), fontWeight = FontWeight.Bold, textAlign = TextAlign.End, maxLines = 1)
                            }
                        }
                        Box(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp).height(1.dp).background(Color(0xFFDDDDDD)))
                        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                            // Each payment row is drawn by FizetesOsszegekItem from this activity
                            // and its index.
                            items(fizeteslist.size) { idx -> FizetesOsszegekItem(this@fizetes, idx) }
                        }
                    }
                }
}
