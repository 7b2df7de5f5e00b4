/*
 * Runs the screen for taking a table's order: it loads category and product tiles from SQLite,
 * writes order rows (rendeles) and their modifier rows in transactions, and exposes everything as
 * Compose state that felulet draws. A tile tap goes through felvesz to the menu dialog, the
 * modifier dialog or straight to beszur, and every write ends with asztalfeltolt, which rebuilds
 * tetelek, the selection, minkor and osszesen. New ids come from the counters in
 * globals.forgalommezok, which are written to the szinkron table in the same transaction. megnyit
 * must set the static staging fields before the activity starts. onCreate resolves or opens the
 * order before loading it, and a 20 second refresh runs only between onResume and onPause.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Termékfelütés: egy asztal (vagy virtuális asztal) rendelésének felvétele. Bal oldalt a
// kategóriák (menü felvételekor a menühelyek), mellette a választott kategória termékcsempéi,
// alatta a vendégválasztó, a rendelés tételei árakkal, a műveletgombok és a fizetés sáv.
class termekfelutes : FruitForm() {

    /**
     * Static state shared by every instance of the screen. aktiv points to the instance currently
     * alive. The uj* fields carry the arguments of megnyit into onCreate, because the Intent
     * started in megnyit holds no extras.
     */
    companion object {
        // az éppen látható termékfelütés ablak (termékvissza frissítés, pénztárgép blokk)
        @Volatile
        @JvmField
        var aktiv: termekfelutes? = null

        /**
         * Staging copy of the order id, read once by onCreate into asztalrendelesid, so the values
         * megnyit wrote last before creation are the ones used. -1 asks onCreate to find the
         * table's open order or start a new one.
         */
        private var ujasztalrendelesid: Long = -1
        private var ujasztal_id: Long = 0
        /**
         * Passed on as nincsszerviz. When it is 0, ujasztalrendeles may add the automatic service
         * fee to a new order on a real table, and the discount dialog also receives it.
         */
        private var ujnincsszerviz: Int = 0
        /**
         * Copied to rendelhet; felvesz refuses any product unless the value is 1.
         */
        private var ujrendelhet: Int = 1
        /**
         * Copied to fizethet; payment, selected payment, splitting and the payment buttons all
         * require 1.
         */
        private var ujfizethet: Int = 1

        // Megnyitás az asztaltérképről. Valódi asztalnál asztalrendelesid = -1: a képernyő
        // megkeresi az asztal nyitott rendelését, vagy újat nyit. rendelhet/fizethet: az asztal
        // jogszintjei szerinti felütési és fizetési jog (1: van).
        fun megnyit(ablak: Activity, asztalrendelesid: Long, asztalid: Long, nincsszerviz: Int, rendelhet: Int, fizethet: Int) {
            ujasztalrendelesid = asztalrendelesid
            ujasztal_id = asztalid
            ujnincsszerviz = nincsszerviz
            ujrendelhet = rendelhet
            ujfizethet = fizethet
            // The fields above must be set before this call, because the new instance copies them
            // in its onCreate.
            ablak.startActivity(Intent(ablak, termekfelutes::class.java))
        }

        // a csempe felvillan (fehérről vissza az alapszínére)
        fun csempevillan(hatokor: CoroutineScope, t: csempetype, outer: termekfelutes, villanas: Animatable<Color, AnimationVector4D>) {
            // Launched in the tile's composition scope, so leaving the composition cancels a
            // running flash.
            hatokor.launch {
                // Jumps to white at once, then animates back over 250 ms to csempeszin(t), which
                // is the tile's own colour or the default colour of its type.
                villanas.snapTo(Color.White)
                villanas.animateTo(outer.csempeszin(t), tween(250))
            }
        }
    }

    // Termékcsempe. tipus: 0 termék, 1 alkategória, 2 vissza a szülő kategóriához.
    class csempetype(
        val tipus: Int,
        val nev: String,
        val szin: Color?,
        val kategoriaid: Long = 0,
        val termekid: Long = 0,
        val termekkiszerelesid: Long = 0,
        val kiszerelesnev: String = "",
        val ar: Double = 0.0,
        val menu_id: Long? = null,
        val fokat: Long = 0,
        val afa_ertek: Double = 0.0,
        val termekszerviz: Int = 0,
        val kapkedvez: Int = 1,
        // a termék neve kiszerelés nélkül (a rendeles sorába ez kerül, a kiszerelést a sor maga fűzi hozzá)
        val termeknev: String = nev
    ) {
        // termékvissza darabszám (null: nincs korlát)
        var darab by mutableStateOf<Int?>(null)
        /**
         * Item key of the tile grid, built from type, category and packaging ids. For example, a
         * product tile in category 12 with packaging 345 gives "0-12-345", and subcategory tile 37
         * gives "1-37-0". Keys in one lazy grid must be distinct, which holds while each packaging
         * appears at most once in csempek.
         */
        val kulcs: String get() = "$tipus-$kategoriaid-$termekkiszerelesid"
    }

    // Módosító sor a kötelező módosítók ablakában; fejlec: a csoport fejsora (min/max a csoporté).
    class modositotype(
        val modositoid: Long,
        val modosito_nev: String,
        val ar: Double,
        val tipus: Int,
        val mennyiseg: Double,
        val csoportid: Long,
        val csid: Long?,
        val fejlec: Boolean,
        val min: Int,
        val max: Int,
        val kotelezo: Boolean = false
    ) {
        /**
         * Count chosen for this modifier in the dialog. It is observable state, so the row
         * recomposes when it changes. Header rows keep 0, kotmodnyit presets it from the row's
         * existing entries, and modositoplusz and modositominusz step it.
         */
        var aktdarab by mutableStateOf(0)
    }

    /**
     * A main category as loaded by kategoriafeltolt; szin is null when the stored colour text
     * cannot be parsed by szinbol.
     */
    class kategoriatype(val kategoriaid: Long, val nev: String, val szin: Color?)

    // Menü egy helye (almenü): a választható termékek azonosítói és a kiválasztott termék.
    class menuteteltype(val almenuid: Int, val almenu_nev: String, val lehetosegek: List<Long>) {
        /**
         * 0 marks an empty slot: after each choice, menuhelybeallit moves to the first slot that
         * still holds 0.
         */
        var termekkiszereles_id by mutableStateOf(0L)
        var termek_nev by mutableStateOf("")
        /**
         * The tile chosen for this slot. menuok_Click requires it on every slot and builds the
         * inserted component row from it.
         */
        var csempe: csempetype? = null
    }

    // A rendelés egy tétele (rendeles sor).
    class tetel(val rendelesid: Long) {
        var termekid: Long = 0
        var termekkiszerelesid: Long = 0
        var nev: String = ""
        var kiszerelesnev: String = ""
        var darab: Double = 0.0
        var ar: Double = 0.0
        var modositoosszeg: Double = 0.0
        var modositonevek: String = ""
        var extramodos: String = ""
        /**
         * Course number. -1 means no course; it shows as "-" and sorts last on the course page.
         */
        var kor: Int = -1
        /**
         * Guest (seat) number stored as szek_id; 0 means the row belongs to no particular guest.
         */
        var vendeg: Int = 0
        var menu_id: Long? = null
        /**
         * 0 while the row has not been printed to the kitchen. Only such rows can change quantity,
         * modifiers or note. Printed rows are cancelled as storno rather than deleted.
         */
        var nyomt: Int = 0
        /**
         * One entry per chosen unit: a modifier taken three times appears three times.
         * asztalfeltolt expands mod_darab this way, and beszur groups the entries back.
         */
        var modositok: List<ModositoktobbBejegyzes> = listOf()

        /**
         * A menu component points to a header row with another id. Such rows show no quantity or
         * price, and the fallback total leaves them out.
         */
        val menutetel: Boolean get() = menu_id != null && menu_id != rendelesid
        /**
         * A menu header points to itself. For example, header 500 has menu_id 500, while its
         * components 501 and 502 also carry menu_id 500.
         */
        val menufej: Boolean get() = menu_id != null && menu_id == rendelesid
        /**
         * Line total: unit price plus modifier surcharge, times quantity, rounded by Math.Round
         * with App.alappenzkerek and away-from-zero midpoints. For example, (1200 + 150) * 2 =
         * 2700.
         */
        val osszeg: Double get() = Math.Round((ar + modositoosszeg) * darab, App.alappenzkerek, MidpointRounding.AwayFromZero)
    }

    // bontás: a tételből leválasztandó mennyiség
    class bontastype(val t: tetel) {
        /**
         * Amount chosen for splitting, kept between 0 and t.darab by bontas_lepes; 0 means the row
         * takes no part in the split.
         */
        var darab by mutableStateOf(0.0)
    }

    // áthelyezési térkép asztala (a térkép 721 x 610 egységében)
    class athelyezasztaltype(
        val asztal_id: Long,
        val nev: String,
        val emelet: Int,
        val x: Float,
        val y: Float,
        val w: Float,
        val h: Float,
        val alakzat: Int,
        val nyitva: Boolean
    )

    // áthelyezési cél a listában: nyitott virtuális asztal (id = -asztalrendelesid)
    class athelyezceltype(val id: Long, val nev: String, val asztalrendelesid: Long)

    /**
     * SQL fragment appended to every UPDATE in this screen. It maps syncfel 1 to 2 and 3 to 4, and
     * keeps 2, 4 and NULL. Because the CASE has no ELSE, any other value, such as 0, becomes NULL.
     */
    private val syncfelcase = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"
    /**
     * Selects rows that are not cancelled: storno_id is NULL, empty text or 0. torles sets
     * storno_id to the id of the new storno row.
     */
    private val nemstorno = "(rendeles.storno_id IS NULL OR rendeles.storno_id = '' OR rendeles.storno_id = 0)"

    /**
     * The order being edited. Values of 0 or less mean there is no order yet, and most actions
     * return early until onCreate or szekszamkesz sets a real id.
     */
    private var asztalrendelesid: Long = -1
    /**
     * 0 for a virtual table. rendelesfejbetolt overwrites it only with a positive table id.
     */
    private var asztal_id: Long = 0
    private var nincsszerviz: Int = 0
    private var rendelhet: Int = 1
    private var fizethet: Int = 1
    /**
     * Read from the order header. When it is 1, beszur marks each new row with elvitel = 1.
     */
    private var aktivelvitel: Int = 0
    /**
     * Set just before fizetes.megnyit. onResume uses it to tell a return from payment apart from
     * any other resume, and only then reads fizetes.fizetesvege.
     */
    private var fizetesnyitva = false

    var asztalnev by mutableStateOf("")
    /**
     * Lowest course that has rows but has not been called yet. 1000 means there is none, which
     * disables the next-course button and makes kovetkezofogas_Click show a message.
     */
    var minkor by mutableStateOf(1000)
    /**
     * Incremented at the end of every successful asztalfeltolt, so anything reading it sees each
     * reload.
     */
    var valtozas by mutableStateOf(0)
    /**
     * True while a kitchen print thread runs. It blocks new items, a second send, leaving the
     * screen and idle logout, and it shows the wait overlay.
     */
    var nyomtatasfolyamatban by mutableStateOf(false)
    /**
     * rendelesid values of the selected rows. Menu rows are added and removed as whole groups
     * through menucsoport.
     */
    val kijeloltek = mutableStateListOf<Long>()
    val tetelek = mutableStateListOf<tetel>()
    var osszesen by mutableStateOf(0.0)
    var szekszam by mutableStateOf(0)
    /**
     * Selected guest. 0 shows all rows; any other value shows only that guest's rows. New rows get
     * this value as szek_id.
     */
    var aktvendeg by mutableStateOf(0)
    /**
     * Course given to new rows; -1 means none. korlepes cycles it.
     */
    var aktkor by mutableStateOf(-1)

    // kategóriák és csempék
    val kategorialista = mutableStateListOf<kategoriatype>()
    /**
     * Observed backing value of katkijelolt. kategoriaclick writes it directly so the setter does
     * not run again.
     */
    private var katkijeloltallapot by mutableStateOf(-1)
    /**
     * Category id last recorded by kategoriaclick. The setter compares against it to decide
     * whether the choice really changed.
     */
    private var katkijeloltid: Long? = null
    /**
     * Setting an index that points to another category runs KategoriakClick; choosing the same
     * category again only updates the highlight. In onCreate katkijeloltid is still null, so
     * selecting index 0 there always fires.
     */
    var katkijelolt: Int
        get() = katkijeloltallapot
        set(value) {
            katkijeloltallapot = value
            // másik kategória választása: az alkategória szűrő és a keresés törlődik
            val ujid = kategorialista.getOrNull(value)?.kategoriaid
            if (ujid != katkijeloltid) KategoriakClick(this, value).invoke()
        }
    /**
     * Subcategory whose content is shown; 0 shows the chosen main category itself. ujszuro resets
     * it to 0 when it does not lie under the current main category.
     */
    var alkatszuro by mutableStateOf(0L)
    val csempek = mutableStateListOf<csempetype>()
    var kereses by mutableStateOf(false)
    var keresoszoveg by mutableStateOf("")

    // menü felvétele
    val menutetelek = mutableStateListOf<menuteteltype>()
    /**
     * Index of the menu slot being filled; -1 when no menu is open.
     */
    var menukijelolt by mutableStateOf(-1)
    /**
     * While true, the left column lists the menu slots, ujszuro shows the current slot's choices,
     * and tile taps fill the slot instead of ordering.
     */
    var menuablak by mutableStateOf(false)
    /**
     * Menu product tile and quantity, kept from menunyit until menuok_Click or menuzar.
     */
    private var menutermek: csempetype? = null
    private var menudarab = 1.0

    // kötelező módosítók ablaka
    val kotmodlista = mutableStateListOf<modositotype>()
    var kotmodablak by mutableStateOf(false)
    /**
     * Pending new product for the modifier dialog. kotmodok_Click checks kotmodtetel first and
     * falls back to this tile; the paths that open the dialog set only one of the two.
     */
    private var kotmodtermek: csempetype? = null
    private var kotmoddarab = 1.0
    /**
     * Existing row whose modifiers are being edited; when set, Ok in the dialog saves onto this
     * row through modositokment.
     */
    private var kotmodtetel: tetel? = null
    var kotmodcim by mutableStateOf("")

    // darab és megjegyzés bevitel
    var darabcsempe by mutableStateOf<csempetype?>(null)
    var darabertek by mutableStateOf("")
    /**
     * Non-null while the note input is shown for this row.
     */
    var megjegyzestetel by mutableStateOf<tetel?>(null)
    var megjegyzesertek by mutableStateOf("")

    // bontás, áthelyezés, vendégszám, kedvezmény
    val bontaslista = mutableStateListOf<bontastype>()
    var bontasablak by mutableStateOf(false)
    var athelyezablak by mutableStateOf(false)
    /**
     * Chosen move target. A positive value is a table id, a negative value is minus an open
     * virtual order id, and null means nothing is chosen.
     */
    var athelyezkijelolt by mutableStateOf<Long?>(null)
    /**
     * Name typed for a virtual target. When it is not blank, athelyezok_Click uses it instead of
     * athelyezkijelolt.
     */
    var athelyezujvirtualis by mutableStateOf("")
    val athelyezlista = mutableStateListOf<athelyezceltype>()
    val athelyezasztalok = mutableStateListOf<athelyezasztaltype>()
    /**
     * Non-null while the guest-count dialog is shown; felulet draws it and onBackPressed closes
     * it.
     */
    var szekszamablak by mutableStateOf<szekszamkeres?>(null)
    var kedvezmenyablak by mutableStateOf<kedvezmeny?>(null)

    /**
     * Handler on the main looper, so the refresh runs on the UI thread.
     */
    private val idozito = Handler(Looper.getMainLooper())
    /**
     * Refresh loop: each run calls AsztalFrissitLambda inside vedett and schedules itself again
     * 20000 ms later. onResume removes pending copies before posting, so only one chain exists;
     * onPause and onDestroy stop it.
     */
    private val frissites = object : Runnable {
        override fun run() {
            vedett(AsztalFrissitLambda(this@termekfelutes))
            idozito.postDelayed(this, 20000)
        }
    }

    /**
     * Settings object, or a new FruitBeallitas when App.beallitasok is null, so setting reads here
     * need no null checks.
     */
    private val beall: FruitBeallitas
        get() = App.beallitasok ?: FruitBeallitas()

    fun szava(szo: String): String = App.szava(szo)

    /**
     * Private preference file named "fruitmobil"; rendeleslista reads the last order view
     * (aktnezet) from it.
     */
    fun pref(): SharedPreferences = App.context.getSharedPreferences("fruitmobil", Context.MODE_PRIVATE)

    /**
     * The order of steps matters. The staging values are copied first, then categories are loaded
     * and the first one is chosen, then the order is resolved. Only an existing order is loaded
     * before the content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published at once, so other code can reach this screen while it is alive.
        aktiv = this
        asztalrendelesid = ujasztalrendelesid
        asztal_id = ujasztal_id
        nincsszerviz = ujnincsszerviz
        rendelhet = ujrendelhet
        fizethet = ujfizethet
        globals.aktstack = "termek"

        kategoriafeltolt()
        // Selecting through the setter loads the tiles of the first category.
        if (kategorialista.isNotEmpty()) katkijelolt = 0

        // -1 means: take this table's newest open order, or start a new one after asking for the
        // guest count.
        if (asztalrendelesid == -1L) {
            val nyitott = nyitottrendeles(adatbazis.kapcsolat(), asztal_id)
            if (nyitott != null) {
                asztalrendelesid = nyitott
            } else {
                // A new order needs the current workday and shift ids. Without them the message
                // closes the screen, empty content is set, and loading stops here.
                if (App.aktmunkanap == -1L || App.aktmuszak == -1L) {
                    App.uzenet(this, szava("Nincs nyitott munkanap!"), Runnable { finish() })
                    setContent { }
                    return
                }
                // új rendelés valódi asztalon: vendégszám (és vendégtulajdonságok) kérése
                asztalnev = App.ekezetconvert(adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT nev FROM asztal WHERE asztalid = ?", asztal_id))
                val sz = szekszamkeres(this, 1, asztalatulkeres(), asztal_id, 99) { k -> szekszamkesz(k) }
                // If the guest-count object already reports success, the order is created at once.
                // Otherwise the dialog is shown, and its callback calls szekszamkesz later.
                if (sz.siker == 1) szekszamkesz(sz) else szekszamablak = sz
            }
        }
        // Only an existing order is loaded here; a new order is loaded by szekszamkesz once it has
        // been created.
        if (asztalrendelesid > 0) asztalfeltolt()
        setContent { felulet() }
    }

    override fun onResume() {
        super.onResume()
        aktiv = this
        globals.aktstack = "termek"
        // Handled once: the flag and fizetes.fizetesvege are both reset, so a later resume does
        // not repeat the decision.
        if (fizetesnyitva) {
            fizetesnyitva = false
            val vege = fizetes.fizetesvege
            fizetes.fizetesvege = 0
            // 1: teljes fizetés, 3: fizetés után kilépés → vissza az asztaltérképre
            if (vege == 1 || vege == 3) {
                kilepes()
                return
            }
        }
        // Rows may have changed meanwhile, through payment or another device, so the order is
        // reloaded on every resume.
        if (asztalrendelesid > 0) {
            asztalfeltolt()
            KategoriafeltoltUjszuro(this).invoke()
        }
        // Removing before posting keeps a single 20 s refresh chain, however often the screen
        // resumes.
        idozito.removeCallbacks(frissites)
        idozito.postDelayed(frissites, 20000)
    }

    override fun onPause() {
        idozito.removeCallbacks(frissites)
        super.onPause()
    }

    override fun onDestroy() {
        idozito.removeCallbacks(frissites)
        // A newer instance may already have replaced aktiv, so it is cleared only while it still
        // points here.
        if (aktiv === this) aktiv = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // nyitott belső ablak esetén csak azt zárja be
        val sz = szekszamablak
        // The topmost open overlay closes first. Only with no overlay open does Back leave through
        // visszaclick, which may print first.
        when {
            sz != null -> sz.nem_Click()
            kedvezmenyablak != null -> kedvezmenyablak = null
            darabcsempe != null -> darabcsempe = null
            megjegyzestetel != null -> megjegyzestetel = null
            // The pending product and row are dropped as well, so a later Ok cannot act on them.
            kotmodablak -> {
                kotmodablak = false
                kotmodtermek = null
                kotmodtetel = null
            }
            bontasablak -> bontasablak = false
            athelyezablak -> athelyezablak = false
            // menuzar also clears the slots and reloads the category tiles.
            menuablak -> menuzar()
            else -> visszaclick()
        }
    }

    /**
     * Idle logout is held off while a kitchen print runs.
     */
    override fun tetlenkilephet(): Boolean = !nyomtatasfolyamatban

    /**
     * Idle exit takes the same path as Back, so unprinted rows are sent before leaving.
     */
    override fun tetlenkilepes() {
        visszaclick()
    }

    // ───────────────────────────── adatok ─────────────────────────────

    private fun szinbol(s: String): Color? {
        // Parses "r,g,b" with integer parts; for example, "255, 128, 0" gives Color(255, 128, 0).
        // Parts beyond the third are ignored. Fewer than three parts, or a part that is not an
        // integer, yields null.
        return try {
            val r = s.trim().split(',').map { it.trim().toInt() }
            if (r.size < 3) null else Color(r[0], r[1], r[2])
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The tile's own colour if it has one; otherwise blue for subcategories, dark grey for the
     * back tile and grey for products.
     */
    fun csempeszin(t: csempetype): Color = t.szin ?: when (t.tipus) {
        1 -> Color(0xFF0E40AD)
        2 -> Color(0xFF555555)
        else -> Color(0xFF73736F)
    }

    /**
     * Value for the guest-count dialog. It is 1 when no real table is set, otherwise the table's
     * atulkeres value. A read error is logged and gives 0.
     */
    private fun asztalatulkeres(): Int {
        if (asztal_id <= 0) return 1
        return try {
            (adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT IFNULL(atulkeres, 0) FROM asztal WHERE asztalid = ?", asztal_id)
                ?.toDoubleOrNull() ?: 0.0).toInt()
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
            0
        }
    }

    /**
     * Newest order of the table whose status is still NULL. The scalar text goes through Double,
     * so "812.0" also gives 812. Returns null when the table has no open order.
     */
    private fun nyitottrendeles(db: SQLiteDatabase, asztalid: Long): Long? {
        return adatbazis.ExecuteScalar(
            db,
            "SELECT asztalrendelesid FROM asztal_rendeles WHERE asztal_id = ? AND status IS NULL ORDER BY asztalrendelesid DESC LIMIT 1",
            asztalid
        )?.toDoubleOrNull()?.toLong()
    }

    // a vendégszám ablak válasza: siker esetén a rendelés létrehozása, különben vissza a térképre
    private fun szekszamkesz(sz: szekszamkeres) {
        szekszamablak = null
        if (sz.siker != 1) {
            finish()
            return
        }
        val db = adatbazis.kapcsolat()
        // The order, the guest properties and the counters go in one transaction.
        db.beginTransaction()
        try {
            val id = ujasztalrendeles(db, asztal_id, null, sz.szekszam)
            val mz = globals.forgalommezok ?: throw IllegalStateException("nincs forgalommezok")
            // Guest-property ids continue from the in-memory counter, and each checked property
            // takes the next number. For example, counter 40 with three checked properties gives
            // 41, 42 and 43.
            var tvid = mz.tulajdonsag_vendeg
            for (cs in sz.vtulajdonsagok) {
                for (ts in cs.tulajdonsaglista) {
                    if (!ts.csekk) continue
                    tvid++
                    adatbazis.ExecuteNonQuery(
                        db,
                        "INSERT INTO tulajdonsag_vendeg (tulajdonsagvendegid, vendeg_id, tulajdonsag_id, asztalrendeles_id, valid) VALUES (?, ?, ?, ?, 1)",
                        tvid, cs.vendeg_id, ts.tulajdonsagid, id
                    )
                }
            }
            // szinkron is updated only when at least one property row was inserted.
            if (tvid != mz.tulajdonsag_vendeg) db.execSQL("UPDATE szinkron SET tulajdonsag_vendeg = ?", arrayOf<Any>(tvid))
            db.setTransactionSuccessful()
            // The memory counter and the order id are set only after the success mark. A thrown
            // insert therefore leaves asztalrendelesid at -1, and the screen finishes below.
            mz.tulajdonsag_vendeg = tvid
            asztalrendelesid = id
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        } finally {
            db.endTransaction()
        }
        // asztalrendelesid is still -1 when the transaction failed.
        if (asztalrendelesid > 0) asztalfeltolt() else finish()
    }

    // Új rendelés (asztal_rendeles) a forgalmi számláló következő azonosítójával. Tranzakcióban hívandó.
    private fun ujasztalrendeles(db: SQLiteDatabase, asztalid: Long?, virt_nev: String?, vendegszam: Int): Long {
        val mz = globals.forgalommezok ?: throw IllegalStateException("nincs forgalommezok")
        val id = mz.asztal_rendeles + 1
        val szervizdij = if (beall.ertek("auto_szerviz") == "1" && (asztalid == null || nincsszerviz == 0)) App.pultszervizdij(App.helyszin) else 0.0
        adatbazis.ExecuteNonQuery(
            db,
            "INSERT INTO asztal_rendeles (asztalrendelesid, virt_nev, szekszam, asztal_id, kezdoido, gep_id, munkanap_id, rendeles_user_id, helyszin_id, szervizdij, aktivelvitel) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            id, virt_nev?.let { App.ekezetconvert_vissza(it) }, vendegszam, asztalid, globals.curtime(), App.gepid,
            App.aktmunkanap, globals.userid, App.helyszin, Math.ToString(szervizdij), if (beall.elviteles == 1) 1 else null
        )
        // The counter is written to szinkron and to memory here, inside the caller's transaction,
        // and the opening is logged under the same id.
        db.execSQL("UPDATE szinkron SET asztal_rendeles = ?", arrayOf<Any>(id))
        mz.asztal_rendeles = id
        val log = fruitlogtype()
        log.tipus = logtipusok.nyitas
        log.hivatkozas_id = id
        log.asztal_rendeles_id = id
        log.asztal_id = asztalid
        App.fruigloginsert(log, db)
        return id
    }

    // a rendelés fejadatai; false, ha a rendelés nincs meg vagy már nem nyitott
    private fun rendelesfejbetolt(db: SQLiteDatabase): Boolean {
        adatbazis.ExecuteReader(
            db,
            "SELECT asztal_rendeles.asztal_id as asztal_id, IFNULL(asztal_rendeles.virt_nev, '') as virt_nev, IFNULL(asztal_rendeles.szekszam, 0) as szekszam, " +
                    " asztal_rendeles.status as status, IFNULL(asztal_rendeles.aktivelvitel, 0) as aktivelvitel, IFNULL(asztal.nev, '') as asztalnev " +
                    " FROM asztal_rendeles LEFT JOIN asztal ON asztal.asztalid = asztal_rendeles.asztal_id WHERE asztal_rendeles.asztalrendelesid = ?",
            asztalrendelesid
        ).use { c ->
            if (!c.moveToFirst()) return false
            if (adatbazis.mezo(c, "status") != "") return false
            val aid = adatbazis.mezo(c, "asztal_id").toDoubleOrNull()?.toLong()
            // A virtual order has no table id, so asztal_id keeps its current value then.
            if (aid != null && aid > 0) asztal_id = aid
            val anev = adatbazis.mezo(c, "asztalnev")
            // Shows the table's name when the join found one, otherwise the virtual name; for
            // example, a virtual order named "Terasz" shows that name.
            asztalnev = App.ekezetconvert(if (aid != null && anev != "") anev else adatbazis.mezo(c, "virt_nev"))
            szekszam = (adatbazis.mezo(c, "szekszam").toDoubleOrNull() ?: 0.0).toInt()
            aktivelvitel = (adatbazis.mezo(c, "aktivelvitel").toDoubleOrNull() ?: 0.0).toInt()
        }
        return true
    }

    // A rendelés tételeinek (és módosítóinak) betöltése, a következő fogás és a végösszeg.
    fun asztalfeltolt() {
        var sql = ""
        try {
            if (asztalrendelesid <= 0) return
            val db = adatbazis.kapcsolat()
            // When the order has been closed elsewhere, the list and the selection are emptied, so
            // no action works on stale rows.
            if (!rendelesfejbetolt(db)) {
                // a rendelést közben lezárták (pl. másik eszközön kifizették)
                tetelek.clear()
                kijeloltek.clear()
                return
            }
            // Courses already called through kovetkezofogas_Click; minkor skips them.
            val hivottkorok = HashSet<Int>()
            adatbazis.ExecuteReader(db, "SELECT kor_mehet FROM asztal_rendeles_korok WHERE asztal_rendeles_id = ?", asztalrendelesid).use { c ->
                while (c.moveToNext()) adatbazis.mezo(c, "kor_mehet").toDoubleOrNull()?.let { hivottkorok.add(it.toInt()) }
            }
            // Modifier entries and display names per rendelesid, taken only from
            // rendeles_modositok rows whose invalid is NULL.
            val modok = HashMap<Long, ArrayList<ModositoktobbBejegyzes>>()
            val modnevek = HashMap<Long, ArrayList<String>>()
            sql = "SELECT rendeles_modositok.rendeles_id as rendeles_id, rendeles_modositok.modosito_id as modosito_id, rendeles_modositok.modcsoportmod_id as csid, " +
                    " IFNULL(rendeles_modositok.mod_ar, 0) as mod_ar, IFNULL(rendeles_modositok.mod_darab, 1) as mod_darab, IFNULL(modositok.modosito_tipus, 0) as tipus, " +
                    " IFNULL(modositok.modosito_mennyiseg, 0) as mennyiseg, IFNULL(modositok.modosito_nev, '') as modosito_nev " +
                    " FROM rendeles_modositok JOIN rendeles ON rendeles.rendelesid = rendeles_modositok.rendeles_id " +
                    " LEFT JOIN modositok ON modositok.modositoid = rendeles_modositok.modosito_id " +
                    " WHERE rendeles.asztal_rendeles_id = ? AND rendeles_modositok.invalid IS NULL ORDER BY rendeles_modositok.rendelesmodositokid"
            adatbazis.ExecuteReader(db, sql, asztalrendelesid).use { c ->
                while (c.moveToNext()) {
                    val rid = globals.ertekl(c, "rendeles_id")
                    val darab = (adatbazis.mezo(c, "mod_darab").toDoubleOrNull() ?: 1.0).toInt()
                    val b = ModositoktobbBejegyzes(
                        globals.ertekl(c, "modosito_id"),
                        adatbazis.mezo(c, "csid").toDoubleOrNull()?.toLong(),
                        adatbazis.mezo(c, "mod_ar").toDoubleOrNull() ?: 0.0,
                        (adatbazis.mezo(c, "tipus").toDoubleOrNull() ?: 0.0).toInt(),
                        adatbazis.mezo(c, "mennyiseg").toDoubleOrNull() ?: 0.0
                    )
                    val lista = modok.getOrPut(rid) { ArrayList() }
                    // One entry per unit, so the list matches what the dialog counts. mod_darab 3
                    // adds three equal entries, and 0 or a missing value still adds one.
                    for (i in 0 until maxOf(1, darab)) lista.add(b)
                    val nev = App.ekezetconvert(adatbazis.mezo(c, "modosito_nev"))
                    // Display name with the count when it is above one, for example "name (3)".
                    modnevek.getOrPut(rid) { ArrayList() }.add(if (darab > 1) "$nev ($darab)" else nev)
                }
            }
            // Sorted by insert time, then by menu id or the row's own id, so a menu header and its
            // components stay together.
            sql = "SELECT rendeles.rendelesid as rendelesid, IFNULL(rendeles.termek_id, 0) as termek_id, IFNULL(rendeles.ter_ki_id, 0) as ter_ki_id, " +
                    " IFNULL(rendeles.termek_nev, '') as termek_nev, IFNULL(rendeles.termek_db, 0) as termek_db, IFNULL(rendeles.termek_ar, 0) as termek_ar, " +
                    " IFNULL(rendeles.modosito_osszeg, 0) as modosito_osszeg, IFNULL(rendeles.modositok, '') as modositok, IFNULL(rendeles.extra_modos, '') as extra_modos, " +
                    " IFNULL(rendeles.nyomt, 0) as nyomt, IFNULL(rendeles.kor_szam, -1) as kor_szam, IFNULL(rendeles.szek_id, 0) as szek_id, rendeles.menu_id as menu_id, " +
                    " IFNULL(kiszereles.kiszerelesnev, '') as kiszerelesnev, IFNULL(rendeles.idoszakos_ar, '') as idoszakos_ar " +
                    " FROM rendeles LEFT JOIN termek_kiszereles ON termek_kiszereles.termekkiszerelesid = rendeles.ter_ki_id " +
                    " LEFT JOIN kiszereles ON kiszereles.kiszerelesid = termek_kiszereles.kiszereles_id " +
                    " WHERE rendeles.asztal_rendeles_id = ? AND " + nemstorno +
                    " ORDER BY rendeles.rendelesido, IFNULL(rendeles.menu_id, rendeles.rendelesid), rendeles.rendelesid"
            // Built in a separate list and swapped in at once, so the UI never sees a half-filled
            // list.
            val uj = ArrayList<tetel>()
            adatbazis.ExecuteReader(db, sql, asztalrendelesid).use { c ->
                while (c.moveToNext()) {
                    val t = tetel(globals.ertekl(c, "rendelesid"))
                    t.termekid = globals.ertekl(c, "termek_id")
                    t.termekkiszerelesid = globals.ertekl(c, "ter_ki_id")
                    t.nev = App.ekezetconvert(adatbazis.mezo(c, "termek_nev"))
                    t.kiszerelesnev = App.ekezetconvert(adatbazis.mezo(c, "kiszerelesnev"))
                    t.darab = adatbazis.mezo(c, "termek_db").toDoubleOrNull() ?: 0.0
                    t.ar = adatbazis.mezo(c, "termek_ar").toDoubleOrNull() ?: 0.0
                    // az időszakos ár, ha olcsóbb (mint a rendelesbetoltes)
                    adatbazis.mezo(c, "idoszakos_ar").toDoubleOrNull()?.let { if (it < t.ar) t.ar = it }
                    t.modositoosszeg = adatbazis.mezo(c, "modosito_osszeg").toDoubleOrNull() ?: 0.0
                    t.extramodos = App.ekezetconvert(adatbazis.mezo(c, "extra_modos"))
                    t.nyomt = (adatbazis.mezo(c, "nyomt").toDoubleOrNull() ?: 0.0).toInt()
                    t.kor = (adatbazis.mezo(c, "kor_szam").toDoubleOrNull() ?: -1.0).toInt()
                    t.vendeg = (adatbazis.mezo(c, "szek_id").toDoubleOrNull() ?: 0.0).toInt()
                    t.menu_id = adatbazis.mezo(c, "menu_id").toDoubleOrNull()?.toLong()
                    // Rows with rendeles_modositok entries use those entries; older rows fall back
                    // to the text column.
                    val m = modok[t.rendelesid]
                    if (m != null) {
                        t.modositok = m
                        t.modositonevek = modnevek[t.rendelesid]?.joinToString(", ") ?: ""
                    } else {
                        // régi sor: csak a szöveges modositok mező (azonosítók vesszővel)
                        val idk = adatbazis.mezo(c, "modositok").split('\n')[0].split(',').mapNotNull { it.trim().toLongOrNull() }
                        // Only the first line of the text (before the newline) holds ids. Each
                        // distinct known id is named once with its count; for example, "7,7,9"
                        // gives "name of 7 (2), name of 9". Ids not found in App.modositok are
                        // skipped, and the entry list stays empty for such rows.
                        t.modositonevek = idk.distinct().mapNotNull { id ->
                            val am = App.modositok[id] ?: return@mapNotNull null
                            val n = idk.count { it == id }
                            if (n > 1) am.modosito_nev + " (" + n + ")" else am.modosito_nev
                        }.joinToString(", ")
                    }
                    uj.add(t)
                }
            }
            tetelek.clear()
            tetelek.addAll(uj)
            val idk = uj.map { it.rendelesid }.toHashSet()
            // Selections of rows that are gone (deleted, moved or paid) are dropped.
            kijeloltek.retainAll { idk.contains(it) }
            // a legkisebb, még nem kért fogás
            minkor = uj.filter { it.kor >= 0 && !hivottkorok.contains(it.kor) }.minOfOrNull { it.kor } ?: 1000
            // The total comes from rendelesbetoltes when it returns a result. Otherwise menu
            // components are left out, because the header carries the menu price.
            val rt = rendelesbetoltes.rendelesbetolt(db, asztalrendelesid, true)
            osszesen = rt?.vendegosszeg ?: uj.filter { !it.menutetel }.sumOf { it.osszeg }
            valtozas++
        } catch (e: Exception) {
            globals.hiba(sql + e.message + globals.stacktrace(e))
        }
    }

    // a főkategóriák (szülő nélküli, aktív, ezen a helyszínen látható kategóriák)
    fun kategoriafeltolt() {
        try {
            val h = App.helyszin
            val pult = if (h in 1..30) " AND IFNULL(pult_lat$h, 1) = 1" else ""
            val uj = ArrayList<kategoriatype>()
            adatbazis.ExecuteReader(
                adatbazis.kapcsolat(),
                "SELECT kategoriaid, IFNULL(kategorianev, '') as kategorianev, IFNULL(szin, '') as szin FROM kategoria " +
                        " WHERE IFNULL(kategoriaszulo, 0) = 0 AND IFNULL(kat_inaktiv, 0) = 0$pult ORDER BY IFNULL(kat_sorrend, 0), kategorianev"
            ).use { c ->
                while (c.moveToNext()) {
                    // Categories are built into a new list and swapped in at once, after a
                    // successful read only.
                    uj.add(kategoriatype(globals.ertekl(c, "kategoriaid"), App.ekezetconvert(adatbazis.mezo(c, "kategorianev")), szinbol(adatbazis.mezo(c, "szin"))))
                }
            }
            kategorialista.clear()
            kategorialista.addAll(uj)
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Parent category id, or 0 for a main category and for an unknown id.
     */
    private fun kategoriaszulo(db: SQLiteDatabase, kategoriaid: Long): Long =
        adatbazis.ExecuteScalar(db, "SELECT IFNULL(kategoriaszulo, 0) FROM kategoria WHERE kategoriaid = ?", kategoriaid)?.toDoubleOrNull()?.toLong() ?: 0L

    // termékcsempék a megadott feltétellel (termékenként kiszerelésenként egy csempe)
    private fun termekbetolt(db: SQLiteDatabase, feltetel: String, vararg parameterek: Any?): List<csempetype> {
        val h = App.helyszin
        val ar = if (h in 1..30) "IFNULL(termek_kiszereles.pult_ar_$h, termek_kiszereles.ar)" else "termek_kiszereles.ar"
        val pult = if (h in 1..30) " AND IFNULL(termek.pult_lat$h, 1) = 1" else ""
        val sql = "SELECT termek.termekid as termekid, IFNULL(termek.nev, '') as nev, IFNULL(termek.szin, '') as szin, IFNULL(termek.szulo, 0) as szulo, " +
                " termek.menu_id as menu_id, IFNULL(termek.termekszerviz, 0) as termekszerviz, IFNULL(termek.kapkedvez, 1) as kapkedvez, " +
                " IFNULL(kat.kategoriaszulo, 0) as fokat, IFNULL(afa.afa_ertek, 0) as afa_ertek, " +
                " termek_kiszereles.termekkiszerelesid as termekkiszerelesid, IFNULL($ar, 0) as ar, IFNULL(kiszereles.kiszerelesnev, '') as kiszerelesnev, " +
                " (SELECT COUNT(*) FROM termek_kiszereles k2 WHERE k2.termek_id = termek.termekid AND IFNULL(k2.kisz_valid, 1) = 1) as kiszdb, " +
                " IFNULL(termek.termekora, '') as termekora " +
                " FROM termek JOIN termek_kiszereles ON termek_kiszereles.termek_id = termek.termekid AND IFNULL(termek_kiszereles.kisz_valid, 1) = 1 " +
                " LEFT JOIN kiszereles ON kiszereles.kiszerelesid = termek_kiszereles.kiszereles_id " +
                " LEFT JOIN kategoria kat ON kat.kategoriaid = termek.szulo LEFT JOIN afa ON afa.afaid = termek.afa_id " +
                " WHERE IFNULL(termek.inaktiv, 0) = 0$pult AND " + feltetel +
                " ORDER BY termek.nev, IFNULL(termek_kiszereles.alapkisz, 0) DESC, termek_kiszereles.termekkiszerelesid"
        val ret = ArrayList<csempetype>()
        // Hour index of the current time, derived from App.curperc(); it indexes the termekora
        // text.
        val ora = App.curperc() / 60
        adatbazis.ExecuteReader(db, sql, *parameterek).use { c ->
            while (c.moveToNext()) {
                // termekora: 24 jel, óránként 1 (árusítható) vagy 0, ahogy a beállítások mentik
                val orak = adatbazis.mezo(c, "termekora")
                // A termekora text shorter than 24 characters means no hour restriction. Otherwise
                // the character at the current hour must be '1'; for example, at 14:30 index 14 is
                // read.
                if (orak.length >= 24 && orak[ora] != '1') continue
                val kisznev = App.ekezetconvert(adatbazis.mezo(c, "kiszerelesnev"))
                val nev = App.ekezetconvert(adatbazis.mezo(c, "nev"))
                // A product with several valid packagings shows the packaging in its tile name,
                // for example "Juice 0.5 l"; with a single packaging the tile shows just the
                // product name.
                val tobbkisz = (adatbazis.mezo(c, "kiszdb").toDoubleOrNull() ?: 1.0) > 1.0
                // menu_id 0 or NULL means an ordinary product; felvesz opens the menu dialog only
                // for a positive value.
                val menu = adatbazis.mezo(c, "menu_id").toDoubleOrNull()?.toLong()
                ret.add(
                    csempetype(
                        0,
                        if (tobbkisz && kisznev != "") "$nev $kisznev" else nev,
                        szinbol(adatbazis.mezo(c, "szin")),
                        globals.ertekl(c, "szulo"),
                        globals.ertekl(c, "termekid"),
                        globals.ertekl(c, "termekkiszerelesid"),
                        kisznev,
                        adatbazis.mezo(c, "ar").toDoubleOrNull() ?: 0.0,
                        if (menu != null && menu > 0) menu else null,
                        globals.ertekl(c, "fokat"),
                        adatbazis.mezo(c, "afa_ertek").toDoubleOrNull() ?: 0.0,
                        (adatbazis.mezo(c, "termekszerviz").toDoubleOrNull() ?: 0.0).toInt(),
                        (adatbazis.mezo(c, "kapkedvez").toDoubleOrNull() ?: 1.0).toInt(),
                        nev
                    )
                )
            }
        }
        return ret
    }

    // A csempék újraszűrése: menühely lehetőségei, keresés, vagy a választott (al)kategória.
    fun ujszuro() {
        try {
            val db = adatbazis.kapcsolat()
            val uj = ArrayList<csempetype>()
            if (menuablak) {
                val mt = menutetelek.getOrNull(menukijelolt)
                if (mt != null && mt.lehetosegek.isNotEmpty()) {
                    // Each id may be a packaging id or a product id, so both the placeholder list
                    // and the ids are given twice; for example, [11, 12] binds 11, 12, 11, 12.
                    val jelek = mt.lehetosegek.joinToString(",") { "?" }
                    uj.addAll(
                        termekbetolt(
                            db, "(termek_kiszereles.termekkiszerelesid IN ($jelek) OR termek.termekid IN ($jelek))",
                            *(mt.lehetosegek + mt.lehetosegek).toTypedArray()
                        )
                    )
                }
            } else if (kereses && keresoszoveg.trim() != "") {
                // Search loads every visible product and filters them in memory. Names and the
                // search text both pass through globals.ekezetcsere and are lowercased before the
                // contains check.
                val kulcs = globals.ekezetcsere(keresoszoveg).lowercase().trim()
                uj.addAll(termekbetolt(db, "1 = 1").filter { globals.ekezetcsere(it.nev).lowercase().contains(kulcs) })
            } else {
                val kat = kategorialista.getOrNull(katkijelolt)
                if (kat != null) {
                    var akt = kat.kategoriaid
                    // Walks up at most 10 parent links from the filter. For example, filter 40
                    // with parent 20, whose parent is main category 5, reaches 5 in two steps and
                    // is kept. A filter that never reaches the chosen main category is reset to 0.
                    if (alkatszuro != 0L) {
                        // az alkategória szűrő csak a választott főkategória alatt érvényes
                        var sz = alkatszuro
                        var lepes = 0
                        while (sz != 0L && sz != kat.kategoriaid && lepes < 10) {
                            sz = kategoriaszulo(db, sz)
                            lepes++
                        }
                        if (sz == kat.kategoriaid) akt = alkatszuro else alkatszuro = 0
                    }
                    // Inside a subcategory a back tile comes first. Its kategoriaid is the parent,
                    // or 0 when the parent is the main category, so tapping it returns to the main
                    // view.
                    if (akt != kat.kategoriaid) {
                        val szulo = kategoriaszulo(db, akt)
                        uj.add(csempetype(2, "◄ " + szava("Vissza"), null, if (szulo == kat.kategoriaid) 0L else szulo))
                    }
                    val h = App.helyszin
                    val pult = if (h in 1..30) " AND IFNULL(pult_lat$h, 1) = 1" else ""
                    adatbazis.ExecuteReader(
                        db,
                        "SELECT kategoriaid, IFNULL(kategorianev, '') as kategorianev, IFNULL(szin, '') as szin FROM kategoria " +
                                " WHERE kategoriaszulo = ? AND IFNULL(kat_inaktiv, 0) = 0$pult ORDER BY IFNULL(kat_sorrend, 0), kategorianev",
                        akt
                    ).use { c ->
                        while (c.moveToNext()) {
                            // Child categories appear as tiles before the products of the current
                            // category.
                            uj.add(csempetype(1, App.ekezetconvert(adatbazis.mezo(c, "kategorianev")), szinbol(adatbazis.mezo(c, "szin")), globals.ertekl(c, "kategoriaid")))
                        }
                    }
                    uj.addAll(termekbetolt(db, "termek.szulo = ?", akt))
                }
            }
            csempek.clear()
            csempek.addAll(uj)
            // New tile objects start without badges, so the stock counts are set again after every
            // reload.
            termekvisszafrissit()
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    // a termékvissza darabszámok a csempéken
    fun termekvisszafrissit() {
        // Badges show only when the termekvissza setting is "1", and only on product tiles. A
        // product absent from termekvisszasync.termekvissza gets null, meaning no limit.
        val be = App.beallitasok?.ertek("termekvissza") == "1"
        for (c in csempek) c.darab = if (be && c.tipus == 0) termekvisszasync.termekvissza[c.termekid] else null
    }

    /**
     * Writes the backing state without the setter, records the id the setter compares against,
     * clears the subcategory filter and the search, and reloads the tiles.
     */
    fun kategoriaclick(i: Int) {
        katkijeloltallapot = i
        katkijeloltid = kategorialista.getOrNull(i)?.kategoriaid
        alkatszuro = 0
        kereses = false
        keresoszoveg = ""
        ujszuro()
    }

    // ───────────────────────────── felütés ─────────────────────────────

    fun csempeclick(t: csempetype) {
        // A plain tap orders one unit.
        felvesz(t, 1.0)
    }

    // hosszú nyomás: mennyiség bekérése
    fun darabbevitel(t: csempetype) {
        // Category tiles, back tiles, and any tile while a menu is open, behave like a plain tap.
        if (t.tipus != 0 || menuablak) {
            csempeclick(t)
            return
        }
        darabertek = ""
        darabcsempe = t
    }

    private fun darabok() {
        val t = darabcsempe ?: return
        // Accepts a decimal comma; for example, "1,5" gives 1.5. Empty, unparseable, zero or
        // negative input shows a message and leaves the box open.
        val d = darabertek.trim().replace(',', '.').toDoubleOrNull()
        if (d == null || d <= 0.0) {
            App.uzenet(this, szava("Hibás mennyiség!"), null)
            return
        }
        darabcsempe = null
        felvesz(t, d)
    }

    private fun felvesz(t: csempetype, darab: Double) {
        // Checks run in this order: navigation tiles, menu slot filling, ordering right, order
        // present with no print running, stock, menu product, mandatory modifiers, then the plain
        // insert.
        when (t.tipus) {
            // Subcategory and back tiles only change the filter, even without the ordering right.
            1, 2 -> {
                alkatszuro = t.kategoriaid
                ujszuro()
                return
            }
        }
        if (menuablak) {
            menuhelybeallit(t)
            return
        }
        if (rendelhet != 1) {
            App.uzenet(this, szava("Nincs jogosultsága!"), null)
            return
        }
        // With no order yet, or with a print in progress, the tap is ignored without a message.
        if (asztalrendelesid <= 0 || nyomtatasfolyamatban) return
        if (!termekvisszaellenoriz(t.termekid, darab)) return
        if (t.menu_id != null) {
            menunyit(t, darab)
            return
        }
        val csoportok = modositocsoportok(t.termekid)
        // Only a mandatory group opens the dialog here; optional groups are reached later through
        // the Módosítók button.
        if (csoportok.any { it.fejlec && it.kotelezo }) {
            kotmodtermek = t
            kotmoddarab = darab
            kotmodtetel = null
            kotmodnyit(t.nev, csoportok, listOf())
            return
        }
        tetelfelvesz(t, darab, listOf())
    }

    private fun termekvisszaellenoriz(termekid: Long, darab: Double): Boolean {
        // With the setting off, or with no count stored for the product, any quantity passes. For
        // example, 2 left and 3 requested shows "Elfogyott! (2)" and blocks the order.
        if (App.beallitasok?.ertek("termekvissza") != "1") return true
        val maradt = termekvisszasync.termekvissza[termekid] ?: return true
        if (maradt < darab) {
            App.uzenet(this, szava("Elfogyott!") + " (" + maradt + ")", null)
            return false
        }
        return true
    }

    private fun ujtetel(id: Long, t: csempetype, darab: Double, menu_id: Long?, modositok: List<ModositoktobbBejegyzes>): tetel {
        // Builds an unsaved row from a tile, using the current course and guest. The modifier
        // surcharge is the sum of the prices of entries whose tipus is not 1; for example, 100 +
        // 100 + 50 = 250. Entries of tipus 1 change the quantity in beszur instead.
        val u = tetel(id)
        u.termekid = t.termekid
        u.termekkiszerelesid = t.termekkiszerelesid
        u.nev = t.termeknev
        u.kiszerelesnev = t.kiszerelesnev
        u.darab = darab
        u.ar = t.ar
        u.kor = aktkor
        u.vendeg = aktvendeg
        u.menu_id = menu_id
        u.modositok = modositok
        u.modositoosszeg = modositok.filter { it.tipus != 1 }.sumOf { it.ar }
        return u
    }

    private fun tetelfelvesz(t: csempetype, darab: Double, modositok: List<ModositoktobbBejegyzes>) {
        // The next row id is taken from the counter. beszur advances the counter only on success,
        // so after a failed insert the same id is used again.
        val mz = globals.forgalommezok ?: return
        val u = ujtetel(mz.rendeles + 1, t, darab, null, modositok)
        if (beszur(listOf(MenuokClickBeszurtype(u, t.termekszerviz, t.afa_ertek, t.kapkedvez, t.kategoriaid, t.fokat)))) {
            // Stock is reduced by the quantity rounded up; for example, 1.5 takes 2.
            termekvisszasync.valtozas(t.termekid, -kotlin.math.ceil(darab).toInt())
            termekvisszafrissit()
            asztalfeltolt()
        }
    }

    // Időszakos ár (App.idoszakosfeltolt térképei): az első most érvényes sor a kiszerelés, a termék,
    // majd a kategória és a főkategória szerint (dátum hó.nap, idősáv percben, a hét napja 1-7), és
    // ebből a fix ár, a százalékos vagy az összegű kedvezmény; null, ha nincs ilyen sor.
    private fun idoszakosar(t: tetel, kategoriaid: Long, fokat: Long): Double? {
        val most = java.util.Calendar.getInstance()
        // The date becomes month * 100 + day; for example, month 3 day 14 gives 314. A range whose
        // start is after its end wraps over the year end, so 1201..228 matches both 1215 and 115.
        val datum = (most.get(java.util.Calendar.MONTH) + 1) * 100 + most.get(java.util.Calendar.DAY_OF_MONTH)
        val perc = App.curperc()
        // Maps Calendar's Sunday = 1 … Saturday = 7 to the characters '1' for Monday through '7'
        // for Sunday. Monday (2) gives (2 + 5) % 7 + 1 = 1, and Sunday (1) gives 7.
        val nap = '0' + (most.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        // The lists are searched in this order and the first row valid now wins, so a packaging
        // rule beats product, category and main-category rules. A time window whose start is after
        // its end wraps midnight, for example 1320 to 120 matching 1400 and 60.
        val i = listOf(App.idotermekkiszerelesek?.get(t.termekkiszerelesid), App.idotermekek?.get(t.termekid), App.idokategoriak?.get(kategoriaid), App.idokategoriak?.get(fokat))
            .flatMap { it ?: listOf() }.firstOrNull {
                val tol = it.datum_kezdete_honap * 100 + it.datum_kezdete_nap
                val ig = it.datum_vege_honap * 100 + it.datum_vege_nap
                (if (tol <= ig) datum in tol..ig else datum >= tol || datum <= ig) &&
                    (if (it.idoszak_kezdete <= it.idoszak_vege) perc >= it.idoszak_kezdete && perc < it.idoszak_vege else perc >= it.idoszak_kezdete || perc < it.idoszak_vege) &&
                    it.nap?.contains(nap) == true
            } ?: return null
        // fix_ar wins first. Next comes szazalekos, used as a fraction: price 1000 with 0.2 gives
        // 800. Then osszeg, used as a deduction: 1000 - 150 = 850. A row with none of the three
        // gives null.
        val ar = i.fix_ar ?: i.szazalekos?.let { t.ar * (1 - it) } ?: i.osszeg?.let { t.ar - it } ?: return null
        return Math.Round(ar, App.alappenzkerek, MidpointRounding.AwayFromZero)
    }

    // Tételek beszúrása (rendeles, rendeles_modositok) egy tranzakcióban; a tételek azonosítóit a
    // hívó a globals számlálójából adja (a menü fejsora és tételei egymás után).
    private fun beszur(lista: List<MenuokClickBeszurtype>): Boolean {
        // Without the counters nothing is written and false is returned.
        val mz = globals.forgalommezok ?: return false
        val db = adatbazis.kapcsolat()
        var sql = ""
        var siker = false
        // All rows, modifier rows, counters and the log go into one transaction, so a menu is
        // saved whole or not at all.
        db.beginTransaction()
        try {
            // Row and modifier counters are tracked locally and copied to memory only after the
            // success mark.
            var utolsorendeles = mz.rendeles
            var utolsomod = mz.rendeles_modositok
            val ido = globals.curtime()
            for (b in lista) {
                val t = b.t
                // Quantity changes from tipus 1 modifiers are added to the stored quantity. For
                // example, 1 unit with a +0.5 modifier stores termek_db 1.5 and termek_db_modos
                // 0.5.
                val dbmodos = t.modositok.filter { it.tipus == 1 }.sumOf { it.mennyiseg }
                // Modifier text is two comma lists joined by a newline, built by ModosstringId and
                // Modosstring2Csid. The fallback reader in asztalfeltolt uses only the first line.
                val modstr = if (t.modositok.isEmpty()) null
                else t.modositok.joinToString(",", transform = ModosstringId) + "\n" + t.modositok.joinToString(",", transform = Modosstring2Csid)
                sql = "INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_nev, ter_ki_id, gep_id, termek_id, termek_db, termek_db_modos, termek_ar, " +
                        " szek_id, rendelesido, user_id, rend_user_id, modosito_osszeg, modositok, extra_modos, menu_id, nyomt, rpult_id, kor_szam, elvitel, rtermekszerviz, idoszakos_ar) " +
                        " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?)"
                // nyomt is always inserted as 0. idoszakos_ar is filled only for discountable
                // products that are plain rows or menu headers, using the tile's category (szulo)
                // and main category.
                adatbazis.ExecuteNonQuery(
                    db, sql,
                    t.rendelesid, asztalrendelesid, App.ekezetconvert_vissza(t.nev), t.termekkiszerelesid, App.gepid, t.termekid,
                    t.darab + dbmodos, dbmodos, t.ar, t.vendeg, ido, globals.userid, globals.userid, t.modositoosszeg, modstr,
                    if (t.extramodos == "") null else App.ekezetconvert_vissza(t.extramodos), t.menu_id, App.helyszin, t.kor,
                    if (aktivelvitel == 1) 1 else null, b.termekszerviz,
                    if (b.kapkedvez == 1 && (t.menu_id == null || t.menu_id == t.rendelesid)) idoszakosar(t, b.szulo, b.fokat) else null
                )
                // The highest inserted id becomes the new row counter.
                if (t.rendelesid > utolsorendeles) utolsorendeles = t.rendelesid
                // Equal entries (same modifier id and group id) collapse into one row. Its
                // mod_darab is their count and its mod_ar is the first entry's price, so three
                // equal entries store mod_darab 3.
                for ((kulcs, csoport) in t.modositok.groupBy { Pair(it.id, it.csid) }) {
                    utolsomod++
                    adatbazis.ExecuteNonQuery(
                        db,
                        "INSERT INTO rendeles_modositok (rendelesmodositokid, rendeles_id, asztal_rendeles_id, modosito_id, modcsoportmod_id, mod_ar, mod_darab) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        utolsomod, t.rendelesid, asztalrendelesid, kulcs.first, kulcs.second, csoport[0].ar, csoport.size
                    )
                }
            }
            // The row counter is written to szinkron on every save; the modifier counter only when
            // it moved.
            db.execSQL("UPDATE szinkron SET rendeles = ?", arrayOf<Any>(utolsorendeles))
            if (utolsomod != mz.rendeles_modositok) db.execSQL("UPDATE szinkron SET rendeles_modositok = ?", arrayOf<Any>(utolsomod))
            // Only the first row is logged, so a menu is logged by its header.
            val elso = lista.firstOrNull()?.t
            if (elso != null) {
                val log = fruitlogtype()
                log.tipus = logtipusok.termekfelutes
                log.hivatkozas_id = elso.rendelesid
                log.asztal_rendeles_id = asztalrendelesid
                log.asztal_id = if (asztal_id > 0) asztal_id else null
                log.field1 = App.ekezetconvert_vissza(elso.nev)
                log.field2 = Math.ToString(elso.darab)
                App.fruigloginsert(log, db)
            }
            db.setTransactionSuccessful()
            mz.rendeles = utolsorendeles
            mz.rendeles_modositok = utolsomod
            siker = true
        } catch (e: Exception) {
            globals.hiba(sql + e.message + globals.stacktrace(e))
        } finally {
            db.endTransaction()
        }
        // Any failure shows a single message after the rollback.
        if (!siker) App.uzenet(this, szava("Hiba a tétel mentése közben!"), null)
        return siker
    }

    // ───────────────────────────── módosítók ─────────────────────────────

    // A termék módosító csoportjai: kötelező (termek_mod_kot, vagy a kategória/főkategória
    // kateg_kotmod mezője) és választható (termek_mod / kateg_mod); a mezők modcsoport azonosítók
    // vesszővel. Minden csoport fejsorral kezdődik.
    private fun modositocsoportok(termekid: Long): List<modositotype> {
        val ret = ArrayList<modositotype>()
        try {
            val db = adatbazis.kapcsolat()
            var kot = ""
            var mod = ""
            adatbazis.ExecuteReader(
                db,
                "SELECT IFNULL(termek.termek_mod_kot, '') as kot, IFNULL(termek.termek_mod, '') as mods, IFNULL(k1.kateg_kotmod, '') as k1kot, IFNULL(k1.kateg_mod, '') as k1mod, " +
                        " IFNULL(k2.kateg_kotmod, '') as k2kot, IFNULL(k2.kateg_mod, '') as k2mod FROM termek LEFT JOIN kategoria k1 ON k1.kategoriaid = termek.szulo " +
                        " LEFT JOIN kategoria k2 ON k2.kategoriaid = k1.kategoriaszulo WHERE termek.termekid = ?",
                termekid
            ).use { c ->
                if (c.moveToFirst()) {
                    // Each kind takes the first non-empty text from the product, then its
                    // category, then that category's parent. For example, an empty product field
                    // falls back to the category's list.
                    kot = listOf("kot", "k1kot", "k2kot").map { adatbazis.mezo(c, it).trim() }.firstOrNull { it != "" } ?: ""
                    mod = listOf("mods", "k1mod", "k2mod").map { adatbazis.mezo(c, it).trim() }.firstOrNull { it != "" } ?: ""
                }
            }
            // Ids may be separated by ',' or ';' and are parsed through Double. Ids listed as
            // mandatory are removed from the optional list, so each group appears once.
            val kotidk = kot.split(',', ';').mapNotNull { it.trim().toDoubleOrNull()?.toLong() }.distinct()
            val modidk = mod.split(',', ';').mapNotNull { it.trim().toDoubleOrNull()?.toLong() }.distinct().filter { !kotidk.contains(it) }
            val fordszerv = beall.forditottszerviz
            // Mandatory groups come first, and each group is a header row followed by its members.
            for (csid in kotidk + modidk) {
                var fej: modositotype? = null
                adatbazis.ExecuteReader(
                    db,
                    "SELECT IFNULL(modcsoportnev, '') as nev, IFNULL(mindarab, 0) as mindarab, IFNULL(maxdarab, 0) as maxdarab FROM modcsoport WHERE modcsoportid = ? AND IFNULL(modcsoportinaktiv, 0) = 0",
                    csid
                ).use { c ->
                    if (c.moveToFirst()) {
                        // The header carries min only for mandatory groups; optional groups get
                        // min 0. Both keep their max, where 0 means no limit.
                        fej = modositotype(
                            0, App.ekezetconvert(adatbazis.mezo(c, "nev")), 0.0, 0, 0.0, csid, null, true,
                            if (kotidk.contains(csid)) (adatbazis.mezo(c, "mindarab").toDoubleOrNull() ?: 0.0).toInt() else 0,
                            (adatbazis.mezo(c, "maxdarab").toDoubleOrNull() ?: 0.0).toInt(),
                            kotidk.contains(csid)
                        )
                    }
                }
                // Inactive or unknown groups are skipped.
                val f = fej ?: continue
                val tagok = ArrayList<modositotype>()
                adatbazis.ExecuteReader(
                    db,
                    "SELECT modcsoport_modositok.modcsoportmodid as csmid, modositok.modositoid as modositoid, IFNULL(modositok.modosito_nev, '') as nev, " +
                            " IFNULL(modositok.felar, 0) as felar, IFNULL(modositok.modosito_tipus, 0) as tipus, IFNULL(modositok.modosito_mennyiseg, 0) as mennyiseg " +
                            " FROM modcsoport_modositok JOIN modositok ON modositok.modositoid = modcsoport_modositok.modositok_id " +
                            " WHERE modcsoport_modositok.modcsoport_id = ? AND IFNULL(modcsoport_modositok.modcsoportmodinaktiv, 0) = 0 AND IFNULL(modositok.invalid, 0) = 0 " +
                            " ORDER BY modositok.modosito_nev",
                    csid
                ).use { c ->
                    while (c.moveToNext()) {
                        val mid = globals.ertekl(c, "modositoid")
                        val am = App.modositok[mid]
                        val ar = if (am != null) {
                            // When App.modositok holds the modifier, forditottszerviz 0 or 2 picks
                            // the total price and other values pick the reverse-service price.
                            // Otherwise the felar column is used.
                            if (fordszerv == 0 || fordszerv == 2) am.modosito_teljesar_total else am.modosito_teljesar_forditott_szerviz
                        } else adatbazis.mezo(c, "felar").toDoubleOrNull() ?: 0.0
                        tagok.add(
                            modositotype(
                                mid, App.ekezetconvert(adatbazis.mezo(c, "nev")), ar,
                                (adatbazis.mezo(c, "tipus").toDoubleOrNull() ?: 0.0).toInt(),
                                adatbazis.mezo(c, "mennyiseg").toDoubleOrNull() ?: 0.0,
                                csid, globals.ertekl(c, "csmid"), false, 0, f.max
                            )
                        )
                    }
                }
                // A group with no active members is dropped together with its header.
                if (tagok.isEmpty()) continue
                ret.add(f)
                ret.addAll(tagok)
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
        return ret
    }

    private fun kotmodnyit(cim: String, lista: List<modositotype>, meglevo: List<ModositoktobbBejegyzes>) {
        // Presets the counts from the entries already on the row. An entry without a group id
        // matches the modifier in any group; for example, entries [7, 7] set row 7 to 2.
        for (m in lista) {
            if (!m.fejlec) m.aktdarab = meglevo.count { it.id == m.modositoid && (it.csid == null || it.csid == m.csid) }
        }
        kotmodlista.clear()
        kotmodlista.addAll(lista)
        kotmodcim = cim
        kotmodablak = true
    }

    /**
     * Sum of the chosen counts of the members of one group.
     */
    private fun csoportdarab(csoportid: Long): Int = kotmodlista.filter { !it.fejlec && it.csoportid == csoportid }.sumOf { it.aktdarab }

    private fun modositoplusz(m: modositotype) {
        if (m.fejlec) return
        // max 1 works like a radio choice: picking a member clears the rest of the group and sets
        // it to 1.
        if (m.max == 1) {
            // egyetlen választható: a csoport többi eleme törlődik
            for (x in kotmodlista) if (!x.fejlec && x.csoportid == m.csoportid && x !== m) x.aktdarab = 0
            m.aktdarab = 1
            return
        }
        // A positive max caps the group's total; for example, max 3 with 3 already chosen ignores
        // the tap. max 0 means no cap.
        if (m.max > 0 && csoportdarab(m.csoportid) >= m.max) return
        m.aktdarab++
    }

    private fun modositominusz(m: modositotype) {
        if (!m.fejlec && m.aktdarab > 0) m.aktdarab--
    }

    // a kötelező módosítók ablakának egy sora (fejsor vagy módosító)
    @Composable
    fun modositosor(i: Int, m: modositotype) {
        if (m.fejlec) {
            // Limit label: "1-3" when a max exists, "min. 2" when only a min exists, and nothing
            // otherwise. Limits of mandatory groups show in orange.
            val hatar = if (m.max > 0) "${m.min}-${m.max}" else if (m.min > 0) "min. ${m.min}" else ""
            Row(
                Modifier.fillMaxWidth().padding(top = if (i > 0) 8.dp else 0.dp).height(34.dp).background(Color(0xFF5B5C5B)).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(m.modosito_nev, Modifier.weight(1f), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (hatar != "") Text(hatar, color = if (m.min > 0) Color(0xFFFFC080) else Color(0xFFDDDDDD), fontSize = 12.sp)
            }
            return
        }
        val kijelolt = m.aktdarab > 0
        Row(
            Modifier.fillMaxWidth().padding(top = 1.dp).height(48.dp)
                .kijelolthatter(kijelolt, Color(0xFFF2F2F2))
                .nemvillanokatt { modositoplusz(m) }
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(m.modosito_nev, color = if (kijelolt) Color.White else Color(0xFF333333), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // tipus 1 shows the quantity change, with "+" for positive values. Other types
                // show a non-zero price with its sign and the currency.
                val ar = if (m.tipus == 1) (if (m.mennyiseg > 0) "+" else "") + Math.ToString(m.mennyiseg)
                else if (m.ar != 0.0) (if (m.ar > 0) "+" else "") + globals.szamformaz(m.ar) + App.alappenznem else ""
                if (ar != "") Text(ar, color = if (kijelolt) Color(0xFFDDDDDD) else Color(0xFF666666), fontSize = 11.sp)
            }
            // Counter controls appear unless max is 1; a radio-style member shows a check mark
            // when chosen.
            if (m.max != 1) {
                Box(
                    Modifier.size(40.dp).clip(RoundedCornerShape(5.dp)).background(Color(0xFF73736F)).nemvillanokatt { modositominusz(m) },
                    contentAlignment = Alignment.Center
                ) { Text("−", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                Text(
                    m.aktdarab.toString(), Modifier.width(34.dp), color = if (kijelolt) Color.White else Color(0xFF333333),
                    fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
                )
            } else if (kijelolt) {
                Text("✓", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // A kötelező módosítók ablakának Ok gombja: min/max ellenőrzés, majd felvétel vagy módosítás.
    fun kotmodok_Click() {
        // Every group header is checked. The first group below its min or above its max shows a
        // message and keeps the dialog open.
        for (f in kotmodlista) {
            if (!f.fejlec) continue
            val n = csoportdarab(f.csoportid)
            if (n < f.min) {
                App.uzenet(this, szava("Kérem válasszon!") + "\n" + f.modosito_nev + ": " + szava("legalább") + " " + f.min, null)
                return
            }
            if (f.max > 0 && n > f.max) {
                App.uzenet(this, f.modosito_nev + ": " + szava("legfeljebb") + " " + f.max, null)
                return
            }
        }
        val bejegyzesek = ArrayList<ModositoktobbBejegyzes>()
        for (m in kotmodlista) {
            if (m.fejlec) continue
            // Each chosen count becomes that many entries, the form that beszur and modositokment
            // group back.
            for (i in 0 until m.aktdarab) bejegyzesek.add(ModositoktobbBejegyzes(m.modositoid, m.csid, m.ar, m.tipus, m.mennyiseg))
        }
        kotmodablak = false
        val szerk = kotmodtetel
        val termek = kotmodtermek
        // Pending state is cleared before saving, so a second Ok cannot reuse it.
        kotmodtetel = null
        kotmodtermek = null
        if (szerk != null) modositokment(szerk, bejegyzesek)
        else if (termek != null) tetelfelvesz(termek, kotmoddarab, bejegyzesek)
    }

    // kijelölt, még nem nyomtatott tétel módosítóinak szerkesztése
    private fun modositok_Click() {
        // Editing needs one selected row that is not yet printed, the modifier right, and at least
        // one modifier group for the product.
        val t = egykijelolt() ?: return
        if (t.nyomt != 0) {
            App.uzenet(this, szava("A tétel már nyomtatva van!"), null)
            return
        }
        if (jogos.modositok != 1) {
            App.uzenet(this, szava("Nincs jogosultsága!"), null)
            return
        }
        val csoportok = modositocsoportok(t.termekid)
        if (csoportok.isEmpty()) {
            App.uzenet(this, szava("A termékhez nincs módosító!"), null)
            return
        }
        // Setting kotmodtetel and clearing kotmodtermek makes Ok in the dialog save onto this row.
        kotmodtetel = t
        kotmodtermek = null
        kotmodnyit(t.nev, csoportok, t.modositok)
    }

    /**
     * Replaces the row's modifiers in one transaction: old entries are marked invalid, new ones
     * are inserted grouped, and the row's text, surcharge and quantity are rewritten. The screen
     * reloads even after a failure.
     */
    private fun modositokment(t: tetel, bejegyzesek: List<ModositoktobbBejegyzes>) {
        val mz = globals.forgalommezok ?: return
        val db = adatbazis.kapcsolat()
        db.beginTransaction()
        try {
            var utolsomod = mz.rendeles_modositok
            // Old entries stay in the table but are marked invalid, and asztalfeltolt reads only
            // entries whose invalid is NULL.
            adatbazis.ExecuteNonQuery(db, "UPDATE rendeles_modositok SET invalid = 1, " + syncfelcase + " WHERE rendeles_id = ? AND invalid IS NULL", t.rendelesid)
            for ((kulcs, csoport) in bejegyzesek.groupBy { Pair(it.id, it.csid) }) {
                utolsomod++
                adatbazis.ExecuteNonQuery(
                    db,
                    "INSERT INTO rendeles_modositok (rendelesmodositokid, rendeles_id, asztal_rendeles_id, modosito_id, modcsoportmod_id, mod_ar, mod_darab) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    utolsomod, t.rendelesid, asztalrendelesid, kulcs.first, kulcs.second, csoport[0].ar, csoport.size
                )
            }
            // t.darab already includes the old tipus 1 changes, so they are taken off before the
            // new ones are added. For example, stored 1.5 with an old +0.5 and no new change
            // becomes 1.0.
            val regimodos = t.modositok.filter { it.tipus == 1 }.sumOf { it.mennyiseg }
            val dbmodos = bejegyzesek.filter { it.tipus == 1 }.sumOf { it.mennyiseg }
            val modstr = if (bejegyzesek.isEmpty()) null
            else bejegyzesek.joinToString(",", transform = ModosstringId) + "\n" + bejegyzesek.joinToString(",", transform = Modosstring2Csid)
            adatbazis.ExecuteNonQuery(
                db,
                "UPDATE rendeles SET modositok = ?, modosito_osszeg = ?, termek_db_modos = ?, termek_db = ?, " + syncfelcase + " WHERE rendelesid = ?",
                modstr, bejegyzesek.filter { it.tipus != 1 }.sumOf { it.ar }, dbmodos, t.darab - regimodos + dbmodos, t.rendelesid
            )
            if (utolsomod != mz.rendeles_modositok) db.execSQL("UPDATE szinkron SET rendeles_modositok = ?", arrayOf<Any>(utolsomod))
            db.setTransactionSuccessful()
            mz.rendeles_modositok = utolsomod
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        } finally {
            db.endTransaction()
        }
        asztalfeltolt()
    }

    // ───────────────────────────── menü ─────────────────────────────

    private fun menunyit(t: csempetype, darab: Double) {
        // Slots are kept in the menu table's order, keyed by almenuid. Several rows of one slot
        // add their product ids to the same list.
        val helyek = LinkedHashMap<Int, Pair<String, ArrayList<Long>>>()
        try {
            adatbazis.ExecuteReader(
                adatbazis.kapcsolat(),
                "SELECT IFNULL(almenuid, 0) as almenuid, IFNULL(almenu_nev, '') as almenu_nev, IFNULL(almenu_termek, '') as almenu_termek FROM menu WHERE menuid = ? ORDER BY almenuid, menu_id",
                t.menu_id
            ).use { c ->
                while (c.moveToNext()) {
                    val aid = (adatbazis.mezo(c, "almenuid").toDoubleOrNull() ?: 0.0).toInt()
                    val h = helyek.getOrPut(aid) { Pair(App.ekezetconvert(adatbazis.mezo(c, "almenu_nev")), ArrayList()) }
                    h.second.addAll(adatbazis.mezo(c, "almenu_termek").split(',', ';').mapNotNull { it.trim().toDoubleOrNull()?.toLong() })
                }
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
        // A menu product without slots is ordered as a plain item.
        if (helyek.isEmpty()) {
            // helyek nélküli menü: sima termékként
            tetelfelvesz(t, darab, listOf())
            return
        }
        menutermek = t
        menudarab = darab
        menutetelek.clear()
        // Duplicate ids are removed per slot.
        for ((aid, h) in helyek) menutetelek.add(menuteteltype(aid, h.first, h.second.distinct()))
        menuablak = true
        // The first slot is selected, which also loads its choices.
        menutetel_valaszt(0)
    }

    fun menutetel_valaszt(i: Int) {
        menukijelolt = i
        ujszuro()
    }

    private fun menuhelybeallit(t: csempetype) {
        val mt = menutetelek.getOrNull(menukijelolt) ?: return
        // Fills the current slot; tapping another tile overwrites the choice.
        mt.termekkiszereles_id = t.termekkiszerelesid
        mt.termek_nev = t.nev
        mt.csempe = t
        // a következő üres helyre lép
        val kov = menutetelek.indexOfFirst { it.termekkiszereles_id == 0L }
        // Moves to the first slot that is still empty; when all are filled, the selection stays
        // where it is.
        if (kov >= 0) menutetel_valaszt(kov)
    }

    private fun menuzar() {
        // Menu state is cleared before ujszuro runs, so it loads the category tiles again.
        menuablak = false
        menutetelek.clear()
        menukijelolt = -1
        menutermek = null
        ujszuro()
    }

    // a menü felvétele: fejsor (a menü ára) és a helyek tételei (menu_id = a fejsor azonosítója)
    fun menuok_Click() {
        val fej = menutermek ?: return
        // Every slot must hold a tile.
        if (menutetelek.any { it.csempe == null }) {
            App.uzenet(this, szava("Kérem válasszon minden menühelyre!"), null)
            return
        }
        val mz = globals.forgalommezok ?: return
        // Each component's stock is checked with the menu quantity before anything is written.
        for (mt in menutetelek) if (!termekvisszaellenoriz(mt.csempe!!.termekid, menudarab)) return
        // The header id is the next counter value, and every component points to it. For example,
        // counter 499 gives header 500 with menu_id 500 and components 501 and 502.
        val fejid = mz.rendeles + 1
        val lista = ArrayList<MenuokClickBeszurtype>()
        lista.add(MenuokClickBeszurtype(ujtetel(fejid, fej, menudarab, fejid, listOf()), fej.termekszerviz, fej.afa_ertek, fej.kapkedvez, fej.kategoriaid, fej.fokat))
        var kov = fejid
        for (mt in menutetelek) {
            val c = mt.csempe!!
            kov++
            lista.add(MenuokClickBeszurtype(ujtetel(kov, c, menudarab, fejid, listOf()), c.termekszerviz, c.afa_ertek, c.kapkedvez, c.kategoriaid, c.fokat))
        }
        if (beszur(lista)) {
            // After the save, stock is reduced for the header product and for every component by
            // the quantity rounded up.
            for (b in lista) termekvisszasync.valtozas(b.t.termekid, -kotlin.math.ceil(menudarab).toInt())
            menuzar()
            asztalfeltolt()
        }
    }

    // ───────────────────────────── kijelölés, műveletek ─────────────────────────────

    // a menü tételei együtt jelölődnek
    private fun menucsoport(t: tetel): List<tetel> {
        // For a row without a menu id the group is the row itself. Otherwise it is the header
        // (rendelesid m) plus every row with menu_id m; for example, tapping 502 gives 500, 501
        // and 502.
        val m = t.menu_id ?: return listOf(t)
        return tetelek.filter { it.rendelesid == m || it.menu_id == m }
    }

    private fun kijeloles(t: tetel) {
        val csoport = menucsoport(t).map { it.rendelesid }
        // The tapped row decides: if it was selected, the whole group is deselected; otherwise
        // every member not yet selected is added.
        if (kijeloltek.contains(t.rendelesid)) kijeloltek.removeAll(csoport)
        else for (id in csoport) if (!kijeloltek.contains(id)) kijeloltek.add(id)
    }

    fun vendegkijeloles(v: Int) {
        // Guest 0 takes all rows. If every row of the guest is already selected, they are all
        // deselected; otherwise the rest are added. With no rows nothing happens.
        val idk = tetelek.filter { v == 0 || it.vendeg == v }.flatMap { menucsoport(it) }.map { it.rendelesid }.distinct()
        if (idk.isEmpty()) return
        if (kijeloltek.containsAll(idk)) kijeloltek.removeAll(idk)
        else for (id in idk) if (!kijeloltek.contains(id)) kijeloltek.add(id)
    }

    /**
     * Selected rows widened to whole menu groups, without duplicates.
     */
    private fun kijelolttetelek(): List<tetel> = tetelek.filter { kijeloltek.contains(it.rendelesid) }.flatMap { menucsoport(it) }.distinct()

    private fun egykijelolt(): tetel? {
        // Components are not counted, so a selected menu counts as its header alone. The message
        // shows for zero rows and for several.
        val k = tetelek.filter { kijeloltek.contains(it.rendelesid) && !it.menutetel }
        if (k.size != 1) {
            App.uzenet(this, szava("Kérem jelöljön ki egy tételt!"), null)
            return null
        }
        return k[0]
    }

    // kijelölt, nem nyomtatott tétel mennyiségének léptetése
    private fun darablepes(t: tetel, valtozas: Int) {
        // Printed rows and menu rows are not stepped. A step that would reach 0 or less is
        // ignored, for example minus on quantity 1.
        if (t.nyomt != 0 || t.menu_id != null) return
        if (valtozas < 0 && t.darab + valtozas <= 0.0) return
        if (valtozas > 0 && !termekvisszaellenoriz(t.termekid, valtozas.toDouble())) return
        try {
            // The SQL also requires nyomt 0 on the stored row.
            adatbazis.ExecuteNonQuery(
                adatbazis.kapcsolat(),
                "UPDATE rendeles SET termek_db = IFNULL(termek_db, 0) + ?, " + syncfelcase + " WHERE rendelesid = ? AND IFNULL(nyomt, 0) = 0",
                valtozas, t.rendelesid
            )
            // Stock moves the opposite way: minus gives one back, plus takes one.
            termekvisszasync.valtozas(t.termekid, -valtozas)
            termekvisszafrissit()
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
        asztalfeltolt()
    }

    private fun korlepes() {
        // Uses the maxkorszam setting, or 18 when it is not a number. The cycle is -1, 1, 2, …
        // max, -1; for example, with max 3: -1, 1, 2, 3, -1.
        val max = beall.ertek("maxkorszam").trim().toIntOrNull() ?: 18
        aktkor = if (aktkor < 1) 1 else if (aktkor >= max) -1 else aktkor + 1
    }

    private fun vendeghozzaad() {
        try {
            // The guest count is written first, and the screen copy follows only on success. The
            // new guest becomes the selected one.
            adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE asztal_rendeles SET szekszam = ?, " + syncfelcase + " WHERE asztalrendelesid = ?", szekszam + 1, asztalrendelesid)
            szekszam++
            aktvendeg = szekszam
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    // konyhai nyomtatás háttérszálon, utána újratöltés
    private fun kuldes(kovkor: Int? = null, utana: (() -> Unit)? = null) {
        // A second send is ignored while one runs. The flag also blocks new items and leaving the
        // screen.
        if (nyomtatasfolyamatban) return
        nyomtatasfolyamatban = true
        // The name is read here on the UI thread, before the worker starts.
        val nev = asztalnev
        Thread({
            try {
                // With kovkor the call passes true as its fifth argument together with that
                // course; otherwise it passes false and minkor.
                if (kovkor != null) konyhanyomtato.konyhanyomtato(this, asztalrendelesid, "", false, true, nev, false, asztal_id, kovkor)
                else konyhanyomtato.konyhanyomtato(this, asztalrendelesid, "", false, false, nev, false, asztal_id, minkor)
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
            // Back on the UI thread the flag is cleared, the order is reloaded unless the screen
            // is finishing, and the callback runs even when printing threw.
            runOnUiThread {
                nyomtatasfolyamatban = false
                if (!isFinishing) asztalfeltolt()
                utana?.invoke()
            }
        }, "termekfelutes_nyomtatas").start()
    }

    private fun kuldes_Click() {
        // Sending needs at least one unprinted row.
        if (tetelek.none { it.nyomt == 0 }) {
            App.uzenet(this, szava("Nincs nyomtatandó tétel!"), null)
            return
        }
        kuldes()
    }

    // a következő fogás kérése: naplózás (asztal_rendeles_korok) és blokk a konyhának
    private fun kovetkezofogas_Click() {
        val kor = minkor
        // 1000 is the value asztalfeltolt sets when no course is left to call.
        if (kor >= 1000) {
            App.uzenet(this, szava("Nincs következő fogás!"), null)
            return
        }
        val mz = globals.forgalommezok ?: return
        val db = adatbazis.kapcsolat()
        db.beginTransaction()
        try {
            // The next id of asztal_rendeles_korok comes from the counter. The called course, the
            // time and tipus 1 are stored, and aktiv_kor on the header is updated in the same
            // transaction.
            val id = mz.asztal_rendeles_korok + 1
            adatbazis.ExecuteNonQuery(
                db,
                "INSERT INTO asztal_rendeles_korok (asztalrendeleskorokid, asztal_rendeles_id, kor_mehet, kor_ido, tipus) VALUES (?, ?, ?, ?, 1)",
                id, asztalrendelesid, kor, globals.curtime()
            )
            db.execSQL("UPDATE szinkron SET asztal_rendeles_korok = ?", arrayOf<Any>(id))
            adatbazis.ExecuteNonQuery(db, "UPDATE asztal_rendeles SET aktiv_kor = ?, " + syncfelcase + " WHERE asztalrendelesid = ?", kor, asztalrendelesid)
            db.setTransactionSuccessful()
            mz.asztal_rendeles_korok = id
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
            // On error this return skips printing; the finally block still ends the transaction.
            return
        } finally {
            db.endTransaction()
        }
        // The kitchen print for that course runs after the commit.
        kuldes(kor)
    }

    private fun torles_Click() {
        val k = kijelolttetelek()
        if (k.isEmpty()) {
            App.uzenet(this, szava("Nincs kijelölt tétel!"), null)
            return
        }
        // Printed rows need the storno right and unprinted rows the delete right, so a mixed
        // selection needs both.
        if ((k.any { it.nyomt != 0 } && jogos.rendelesstorno != 1) || (k.any { it.nyomt == 0 } && jogos.rendelestorles != 1)) {
            App.uzenet(this, szava("Nincs jogosultsága!"), null)
            return
        }
        // Deletion runs only after the Yes answer (1).
        App.uzenet(this, szava("Biztosan törli a kijelölt tételeket?"), msgtipus.IgenNem) { v -> if (v == 1) torles(k) }
    }

    // törlés: storno sor és rendeles.storno_id; a nyomtatott tételekről sztornó blokk megy
    private fun torles(k: List<tetel>) {
        val mz = globals.forgalommezok ?: return
        val db = adatbazis.kapcsolat()
        var siker = false
        db.beginTransaction()
        try {
            // Each row gets its own storno id from the counter, stored with the log type as its
            // reason. The row then points to that storno row, and its modifier entries are marked
            // invalid.
            var stornoid = mz.storno
            for (t in k) {
                stornoid++
                adatbazis.ExecuteNonQuery(
                    db,
                    "INSERT INTO storno (stornoid, rendeles_id, storno_indok, storno_user_id, storno_datum) VALUES (?, ?, ?, ?, ?)",
                    stornoid, t.rendelesid, if (t.nyomt != 0) logtipusok.storno else logtipusok.torles, globals.userid, globals.curtime()
                )
                adatbazis.ExecuteNonQuery(db, "UPDATE rendeles SET storno_id = ?, " + syncfelcase + " WHERE rendelesid = ?", stornoid, t.rendelesid)
                adatbazis.ExecuteNonQuery(db, "UPDATE rendeles_modositok SET invalid = 1, " + syncfelcase + " WHERE rendeles_id = ? AND invalid IS NULL", t.rendelesid)
                val log = fruitlogtype()
                log.tipus = if (t.nyomt != 0) logtipusok.storno else logtipusok.torles
                log.hivatkozas_id = t.rendelesid
                log.asztal_rendeles_id = asztalrendelesid
                log.asztal_id = if (asztal_id > 0) asztal_id else null
                log.field1 = App.ekezetconvert_vissza(t.nev)
                log.field2 = Math.ToString(t.darab)
                App.fruigloginsert(log, db)
            }
            db.execSQL("UPDATE szinkron SET storno = ?", arrayOf<Any>(stornoid))
            db.setTransactionSuccessful()
            mz.storno = stornoid
            siker = true
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        } finally {
            db.endTransaction()
        }
        // After a rollback nothing else happens.
        if (!siker) return
        // Stock is given back rounded up; for example, 1.5 returns 2.
        for (t in k) termekvisszasync.valtozas(t.termekid, kotlin.math.ceil(t.darab).toInt())
        termekvisszafrissit()
        kijeloltek.clear()
        val nyomtatott = k.filter { it.nyomt != 0 }
        if (nyomtatott.isNotEmpty()) {
            // Printed rows are reported to the kitchen by id list on a separate thread that does
            // not set nyomtatasfolyamatban.
            val idk = nyomtatott.joinToString(",", transform = RendelesidSzoveg)
            val nev = asztalnev
            Thread({ konyhanyomtato.konyhanyomtato(this, asztalrendelesid, idk, true, false, nev, false, asztal_id, minkor) }, "storno_nyomtatas").start()
        }
        asztalfeltolt()
    }

    private fun megjegyzes_Click() {
        val t = egykijelolt() ?: return
        // Printed rows keep their note.
        if (t.nyomt != 0) {
            App.uzenet(this, szava("A tétel már nyomtatva van!"), null)
            return
        }
        megjegyzesertek = t.extramodos
        megjegyzestetel = t
    }

    private fun megjegyzesment() {
        val t = megjegyzestetel ?: return
        // The box closes before saving. Blank text stores NULL, and the SQL also requires the row
        // to be unprinted.
        megjegyzestetel = null
        try {
            adatbazis.ExecuteNonQuery(
                adatbazis.kapcsolat(),
                "UPDATE rendeles SET extra_modos = ?, " + syncfelcase + " WHERE rendelesid = ? AND IFNULL(nyomt, 0) = 0",
                if (megjegyzesertek.trim() == "") null else App.ekezetconvert_vissza(megjegyzesertek.trim()), t.rendelesid
            )
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
        asztalfeltolt()
    }

    // ───────────────────────────── kedvezmény ─────────────────────────────

    private fun kedvezmeny_Click() {
        // Either the discount right or the service-fee right opens the dialog.
        if (jogos.kedvezmeny != 1 && jogos.szervizdij != 1) {
            App.uzenet(this, szava("Nincs jogosultsága!"), null)
            return
        }
        try {
            val k = kedvezmeny(this, App.helyszin, nincsszerviz) { kk -> kedvezmenymentes(kk) }
            adatbazis.ExecuteReader(
                adatbazis.kapcsolat(),
                "SELECT IFNULL(asztal_rendeles.kedvezmeny_id, -1) as kedvezmeny_id, IFNULL(asztal_rendeles.szervizdij, 0) as szervizdij, " +
                        " IFNULL(asztal_rendeles.vip_id, -1) as vip_id, IFNULL(vip_ugyfel.szemelyzet, 0) as szemelyzet " +
                        " FROM asztal_rendeles LEFT JOIN vip_ugyfel ON vip_ugyfel.ugyfelid = asztal_rendeles.vip_id WHERE asztal_rendeles.asztalrendelesid = ?",
                asztalrendelesid
            ).use { c ->
                if (c.moveToFirst()) {
                    // Current values are preset, with -1 meaning none for both ids. viptipus is -1
                    // without a VIP, 1 when szemelyzet is "1", and 0 otherwise.
                    k.aktkedvezmeny = adatbazis.mezo(c, "kedvezmeny_id").toDoubleOrNull()?.toLong() ?: -1L
                    k.aktszerviz = adatbazis.mezo(c, "szervizdij").toDoubleOrNull() ?: 0.0
                    k.aktvip_id = adatbazis.mezo(c, "vip_id").toDoubleOrNull()?.toLong() ?: -1L
                    k.viptipus = if (k.aktvip_id == -1L) -1L else if (adatbazis.mezo(c, "szemelyzet") == "1") 1L else 0L
                }
            }
            // The dialog is shown only when betolt returns true.
            if (k.betolt()) kedvezmenyablak = k
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    private fun kedvezmenymentes(k: kedvezmeny) {
        kedvezmenyablak = null
        val db = adatbazis.kapcsolat()
        db.beginTransaction()
        try {
            // -1 values are stored as NULL and the service fee as text through Math.ToString. The
            // change is logged in the same transaction.
            adatbazis.ExecuteNonQuery(
                db,
                "UPDATE asztal_rendeles SET kedvezmeny_id = ?, szervizdij = ?, vip_id = ?, " + syncfelcase + " WHERE asztalrendelesid = ?",
                if (k.aktkedvezmeny == -1L) null else k.aktkedvezmeny, Math.ToString(k.aktszerviz),
                if (k.aktvip_id == -1L) null else k.aktvip_id, asztalrendelesid
            )
            val log = fruitlogtype()
            log.tipus = logtipusok.kedvezmeny
            log.hivatkozas_id = if (k.aktkedvezmeny == -1L) null else k.aktkedvezmeny
            log.asztal_rendeles_id = asztalrendelesid
            log.asztal_id = if (asztal_id > 0) asztal_id else null
            log.field1 = Math.ToString(k.aktszerviz)
            log.field2 = if (k.aktvip_id == -1L) "" else k.aktvip_id.toString()
            App.fruigloginsert(log, db)
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        } finally {
            db.endTransaction()
        }
        asztalfeltolt()
    }

    // ───────────────────────────── áthelyezés ─────────────────────────────

    private fun athelyezes_Click() {
        if (jogos.athelyezes != 1) {
            App.uzenet(this, szava("Nincs jogosultsága!"), null)
            return
        }
        if (kijeloltek.isEmpty()) {
            App.uzenet(this, szava("Nincs kijelölt tétel!"), null)
            return
        }
        // Targets are loaded fresh each time, and the previous choice is cleared.
        athelyezfeltolt()
        athelyezkijelolt = null
        athelyezujvirtualis = ""
        athelyezablak = true
    }

    private fun athelyezfeltolt() {
        try {
            val db = adatbazis.kapcsolat()
            val asztalok = ArrayList<athelyezasztaltype>()
            // Valid tables with their floor, map position and size (a NULL size counts as 60), and
            // whether any open order exists on them.
            adatbazis.ExecuteReader(
                db,
                "SELECT asztalid, IFNULL(nev, '') as nev, IFNULL(emelet, 1) as emelet, IFNULL(posx, 0) as posx, IFNULL(posy, 0) as posy, " +
                        " IFNULL(meretx, 60) as meretx, IFNULL(meretz, 60) as meretz, IFNULL(alakzat, 0) as alakzat, " +
                        " (SELECT COUNT(*) FROM asztal_rendeles WHERE asztal_rendeles.asztal_id = asztal.asztalid AND asztal_rendeles.status IS NULL) as nyitva " +
                        " FROM asztal WHERE valid = 1 ORDER BY emelet, nev"
            ).use { c ->
                while (c.moveToNext()) {
                    asztalok.add(
                        athelyezasztaltype(
                            globals.ertekl(c, "asztalid"),
                            App.ekezetconvert(adatbazis.mezo(c, "nev")),
                            (adatbazis.mezo(c, "emelet").toDoubleOrNull() ?: 1.0).toInt(),
                            (adatbazis.mezo(c, "posx").toDoubleOrNull() ?: 0.0).toFloat(),
                            (adatbazis.mezo(c, "posy").toDoubleOrNull() ?: 0.0).toFloat(),
                            (adatbazis.mezo(c, "meretx").toDoubleOrNull() ?: 60.0).toFloat(),
                            (adatbazis.mezo(c, "meretz").toDoubleOrNull() ?: 60.0).toFloat(),
                            (adatbazis.mezo(c, "alakzat").toDoubleOrNull() ?: 0.0).toInt(),
                            (adatbazis.mezo(c, "nyitva").toDoubleOrNull() ?: 0.0) > 0.0
                        )
                    )
                }
            }
            athelyezasztalok.clear()
            athelyezasztalok.addAll(asztalok)
            val celok = ArrayList<athelyezceltype>()
            // Open virtual orders except this one and home-delivery orders. Their list id is
            // negative, so order 812 becomes -812 and cannot clash with a table id in
            // athelyezkijelolt.
            adatbazis.ExecuteReader(
                db,
                "SELECT asztalrendelesid, IFNULL(virt_nev, '') as virt_nev FROM asztal_rendeles WHERE IFNULL(virt_nev, '') != '' AND hazhoz_tipus IS NULL " +
                        " AND status IS NULL AND asztalrendelesid != ? ORDER BY virt_nev",
                asztalrendelesid
            ).use { c ->
                while (c.moveToNext()) {
                    val id = globals.ertekl(c, "asztalrendelesid")
                    celok.add(athelyezceltype(-id, App.ekezetconvert(adatbazis.mezo(c, "virt_nev")), id))
                }
            }
            athelyezlista.clear()
            athelyezlista.addAll(celok)
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    // a kijelölt tételek áthelyezése a választott asztal / virtuális asztal / új virtuális asztal rendelésére
    private fun athelyezok_Click() {
        val k = kijelolttetelek()
        if (k.isEmpty()) {
            athelyezablak = false
            return
        }
        val ujnev = athelyezujvirtualis.trim()
        val jel = athelyezkijelolt
        if (ujnev == "" && jel == null) {
            App.uzenet(this, szava("Kérem válassza ki a cél asztalt!"), null)
            return
        }
        // A workday is required whenever the target is a name or a table, because a new order may
        // have to be opened for it.
        if ((ujnev != "" || (jel != null && jel > 0)) && (App.aktmunkanap == -1L || App.aktmuszak == -1L)) {
            App.uzenet(this, szava("Nincs nyitott munkanap!"), null)
            return
        }
        val db = adatbazis.kapcsolat()
        var cel = -1L
        var azonos = false
        db.beginTransaction()
        try {
            // A typed name reuses the open virtual order with that name, or opens one with 0
            // guests. A table uses its open order or opens one with 1 guest. A negative value is
            // minus an existing order id.
            cel = if (ujnev != "") {
                adatbazis.ExecuteScalar(db, "SELECT asztalrendelesid FROM asztal_rendeles WHERE status IS NULL AND virt_nev = ?", App.ekezetconvert_vissza(ujnev))
                    ?.toDoubleOrNull()?.toLong() ?: ujasztalrendeles(db, null, ujnev, 0)
            } else if (jel!! > 0) {
                nyitottrendeles(db, jel) ?: ujasztalrendeles(db, jel, null, 1)
            } else {
                -jel
            }
            // Moving onto this same order writes nothing, and the transaction is not committed.
            if (cel == asztalrendelesid) azonos = true
            else for (t in k) {
                // The rows and their modifier entries move to the target order.
                adatbazis.ExecuteNonQuery(db, "UPDATE rendeles SET asztal_rendeles_id = ?, " + syncfelcase + " WHERE rendelesid = ?", cel, t.rendelesid)
                adatbazis.ExecuteNonQuery(db, "UPDATE rendeles_modositok SET asztal_rendeles_id = ?, " + syncfelcase + " WHERE rendeles_id = ?", cel, t.rendelesid)
            }
            val log = fruitlogtype()
            log.tipus = logtipusok.athelyezes
            log.hivatkozas_id = cel
            log.asztal_rendeles_id = asztalrendelesid
            log.asztal_id = if (asztal_id > 0) asztal_id else null
            log.field1 = k.joinToString(",", transform = RendelesidekText)
            if (!azonos) {
                App.fruigloginsert(log, db)
                db.setTransactionSuccessful()
            }
        } catch (e: Exception) {
            // After an error, -1 makes the code below stop without closing the dialog.
            cel = -1
            globals.hiba(e.message + globals.stacktrace(e))
        } finally {
            db.endTransaction()
        }
        if (azonos) {
            App.uzenet(this, szava("A tételek már ezen az asztalon vannak!"), null)
            return
        }
        if (cel == -1L) return
        athelyezablak = false
        kijeloltek.clear()
        asztalfeltolt()
    }

    // ───────────────────────────── bontás, fizetés ─────────────────────────────

    private fun bontas_Click() {
        if (fizethet != 1 || jogos.fizetes != 1 || jogos.bontottfizetes != 1) {
            App.uzenet(this, szava("Nincs jogosultsága!"), null)
            return
        }
        // The source is the selection, or every row when nothing is selected. Menu headers and
        // components are left out.
        val forras = (if (kijeloltek.isEmpty()) tetelek.toList() else tetelek.filter { kijeloltek.contains(it.rendelesid) }).filter { it.menu_id == null }
        if (forras.isEmpty()) {
            App.uzenet(this, szava("Nincs bontható tétel!"), null)
            return
        }
        bontaslista.clear()
        bontaslista.addAll(forras.map { bontastype(it) })
        bontasablak = true
    }

    fun bontas_lepes(b: bontastype, up: Boolean) {
        // Steps by one within 0 and the row's quantity. With 2.5, up gives 1, 2, 2.5, and down
        // from 2.5 gives 1.5.
        b.darab = if (up) minOf(b.t.darab, b.darab + 1.0) else maxOf(0.0, b.darab - 1.0)
    }

    // A bontott mennyiségek leválasztása új rendeles sorokba, majd a kiválasztottak fizetése.
    private fun bontasok_Click() {
        // Only rows with a chosen amount take part. The full quantity pays the row itself; a
        // partial amount is split off into a new row.
        val valasztott = bontaslista.filter { it.darab > 0.0 }
        if (valasztott.isEmpty()) {
            App.uzenet(this, szava("Nincs kiválasztott mennyiség!"), null)
            return
        }
        val mz = globals.forgalommezok ?: return
        val db = adatbazis.kapcsolat()
        val fizetendo = HashSet<Long>()
        var siker = false
        db.beginTransaction()
        try {
            val oszlopok = ArrayList<String>()
            // The column list of rendeles is read at run time, so the copy includes every column.
            adatbazis.ExecuteReader(db, "PRAGMA table_info(rendeles)").use { c ->
                while (c.moveToNext()) oszlopok.add(adatbazis.mezo(c, "name"))
            }
            // Select list for the copy: rendelesid and termek_db become parameters, syncfel
            // becomes NULL, and every other column is copied from the source row.
            val ertekek = oszlopok.map { if (it == "rendelesid" || it == "termek_db") "?" else if (it == "syncfel") "NULL" else it }
            var utolsorendeles = mz.rendeles
            var utolsomod = mz.rendeles_modositok
            for (b in valasztott) {
                // The full quantity (or more) pays the existing row without making a copy.
                if (b.darab >= b.t.darab) {
                    fizetendo.add(b.t.rendelesid)
                    continue
                }
                utolsorendeles++
                val ujid = utolsorendeles
                // rendelesid és termek_db paraméter, a többi oszlop az eredeti sorból
                val parameterek = oszlopok.filter { it == "rendelesid" || it == "termek_db" }.map { if (it == "rendelesid") ujid as Any else b.darab as Any }
                // The parameters follow column order, so they line up with the two placeholders,
                // and the source id binds last. For example, a row of 3 split by 1 gives a new row
                // of 1 and leaves 2 on the original.
                adatbazis.ExecuteNonQuery(
                    db,
                    "INSERT INTO rendeles (" + oszlopok.joinToString(",") + ") SELECT " + ertekek.joinToString(",") + " FROM rendeles WHERE rendelesid = ?",
                    *(parameterek + b.t.rendelesid).toTypedArray()
                )
                adatbazis.ExecuteNonQuery(db, "UPDATE rendeles SET termek_db = IFNULL(termek_db, 0) - ?, " + syncfelcase + " WHERE rendelesid = ?", b.darab, b.t.rendelesid)
                val modsorok = ArrayList<Array<Any?>>()
                // Valid modifier entries are read completely first, then copied to the new row
                // with the same counts.
                adatbazis.ExecuteReader(
                    db,
                    "SELECT modosito_id, modcsoportmod_id, mod_ar, mod_darab FROM rendeles_modositok WHERE rendeles_id = ? AND invalid IS NULL",
                    b.t.rendelesid
                ).use { c ->
                    while (c.moveToNext()) {
                        modsorok.add(arrayOf(
                            globals.ertekl(c, "modosito_id"), adatbazis.mezo(c, "modcsoportmod_id").toDoubleOrNull()?.toLong(),
                            adatbazis.mezo(c, "mod_ar").toDoubleOrNull(), adatbazis.mezo(c, "mod_darab").toDoubleOrNull()?.toInt()
                        ))
                    }
                }
                for (m in modsorok) {
                    utolsomod++
                    adatbazis.ExecuteNonQuery(
                        db,
                        "INSERT INTO rendeles_modositok (rendelesmodositokid, rendeles_id, asztal_rendeles_id, modosito_id, modcsoportmod_id, mod_ar, mod_darab) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        utolsomod, ujid, asztalrendelesid, m[0], m[1], m[2], m[3]
                    )
                }
                // The new row is the one paid, not the original.
                fizetendo.add(ujid)
            }
            if (utolsorendeles != mz.rendeles) db.execSQL("UPDATE szinkron SET rendeles = ?", arrayOf<Any>(utolsorendeles))
            if (utolsomod != mz.rendeles_modositok) db.execSQL("UPDATE szinkron SET rendeles_modositok = ?", arrayOf<Any>(utolsomod))
            db.setTransactionSuccessful()
            mz.rendeles = utolsorendeles
            mz.rendeles_modositok = utolsomod
            siker = true
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        } finally {
            db.endTransaction()
        }
        // The dialog closes and the order reloads whatever the outcome.
        bontasablak = false
        asztalfeltolt()
        if (!siker) return
        kijeloltek.clear()
        // The paid rows become the selection while payment runs.
        kijeloltek.addAll(fizetendo)
        fizetesnyitva = true
        fizetes.megnyit(this, asztalrendelesid, asztal_id, asztalnev, minkor, fizetendo)
    }

    fun fizetesclick() {
        if (fizethet != 1 || jogos.fizetes != 1) {
            App.uzenet(this, szava("Nincs jogosultsága!"), null)
            return
        }
        if (tetelek.isEmpty()) {
            App.uzenet(this, szava("Nincs tétel a rendelésen!"), null)
            return
        }
        // Pays the whole order; onResume reads the payment result afterwards.
        fizetesnyitva = true
        fizetes.megnyit(this, asztalrendelesid, asztal_id, asztalnev, minkor)
    }

    fun kijeloltfizetes_Click() {
        if (fizethet != 1 || jogos.fizetes != 1 || jogos.bontottfizetes != 1) {
            App.uzenet(this, szava("Nincs jogosultsága!"), null)
            return
        }
        val k = kijelolttetelek()
        if (k.isEmpty()) {
            App.uzenet(this, szava("Nincs kijelölt tétel!"), null)
            return
        }
        fizetesnyitva = true
        // Pays the selected rows together with their menu groups.
        fizetes.megnyit(this, asztalrendelesid, asztal_id, asztalnev, minkor, k.map { it.rendelesid }.toSet())
    }

    // Vissza az asztaltérképre: a nem nyomtatott tételek előbb a konyhára mennek.
    fun visszaclick() {
        // Ignored while printing; when unprinted rows exist, the screen waits for the send to
        // finish and exits in its callback.
        if (nyomtatasfolyamatban) return
        if (asztalrendelesid > 0 && tetelek.any { it.nyomt == 0 }) kuldes { kilepes() }
        else kilepes()
    }

    // kilépés: az üresen maradt rendelés lezárul, logoutonexit esetén kijelentkezés
    private fun kilepes() {
        try {
            if (asztalrendelesid > 0) {
                val db = adatbazis.kapcsolat()
                // An order left with no non-cancelled row is closed with status 2 and an end time,
                // but only while it is still open.
                val db2 = adatbazis.ExecuteScalarLong(db, "SELECT COUNT(*) FROM rendeles WHERE asztal_rendeles_id = ? AND " + nemstorno, asztalrendelesid)
                if (db2 == 0L) {
                    adatbazis.ExecuteNonQuery(
                        db,
                        "UPDATE asztal_rendeles SET status = 2, vegeido = ?, " + syncfelcase + " WHERE asztalrendelesid = ? AND status IS NULL",
                        globals.curtime(), asztalrendelesid
                    )
                }
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
        // With logoutonexit set to "1", the table map is closed as well.
        if (beall.ertek("logoutonexit") == "1") App.asztalform?.finish()
        if (aktiv === this) aktiv = null
        finish()
    }

    // ───────────────────────────── felület ─────────────────────────────

    @Composable
    private fun felulet() {
        // Overlays come after the main column inside one Box, so they draw on top in this order,
        // with the wait indicator last.
        Box(Modifier.fillMaxSize().background(Color(0xFF333333))) {
            Column(Modifier.fillMaxSize()) {
                felsosav()
                if (kereses) keresosor()
                // The tile area gets weight 1.3 against 1 for the order list.
                Row(Modifier.fillMaxWidth().weight(1.3f)) {
                    if (menuablak) menuhelyek() else kategoriak()
                    csempegrid(Modifier.weight(1f).fillMaxHeight())
                }
                valasztosav()
                rendeleslista(Modifier.fillMaxWidth().weight(1f))
                menusor()
                alsosav()
            }
            if (kotmodablak) kotmodfelulet()
            if (bontasablak) bontasfelulet()
            if (athelyezablak) athelyezfelulet()
            darabcsempe?.let {
                inputbox(szava("Mennyiség") + ": " + it.nev, darabertek, false, { v -> darabertek = v }, { darabok() }, { darabcsempe = null }, KeyboardType.Decimal)
            }
            megjegyzestetel?.let {
                inputbox(szava("Megjegyzés") + ": " + it.nev, megjegyzesertek, false, { v -> megjegyzesertek = v }, { megjegyzesment() }, { megjegyzestetel = null }, KeyboardType.Text)
            }
            kedvezmenyablak?.felulet { kedvezmenyablak = null }
            szekszamablak?.felulet(asztalnev.ifEmpty { szava("Vendégek száma") })
            keremvarjon(nyomtatasfolyamatban)
        }
    }

    @Composable
    private fun felsosav() {
        Box(
            Modifier.fillMaxWidth().height(50.dp)
                .clip(RoundedCornerShape(0.dp, 0.dp, 5.dp, 5.dp))
                .background(Color(0xFFCBCCCC))
        ) {
            Box(
                Modifier.align(Alignment.CenterStart).padding(5.dp).width(60.dp).fillMaxHeight()
                    .clip(RoundedCornerShape(5.dp)).background(Color(0xFF73736F))
                    .nemvillanokatt(FelsosavVissza(this@termekfelutes)),
                contentAlignment = Alignment.Center
            ) {
                Image(painterResource(R.drawable.ic_visszanyil), null, Modifier.size(24.dp))
            }
            Text(
                asztalnev + (if (szekszam > 0) " (" + szekszam + " " + szava("fő") + ")" else "") + "\n" + globals.username,
                Modifier.align(Alignment.Center).padding(horizontal = 70.dp),
                color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                lineHeight = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            Box(
                Modifier.align(Alignment.CenterEnd).padding(5.dp).width(60.dp).fillMaxHeight()
                    .clip(RoundedCornerShape(5.dp)).background(if (kereses) Color(0xFF0E40AD) else Color(0xFF73736F))
                    .nemvillanokatt {
                        // Toggling search clears the text and refilters, so turning it off returns
                        // to the category tiles.
                        kereses = !kereses
                        keresoszoveg = ""
                        CsempefrissitUjszuro(this@termekfelutes).invoke()
                    },
                contentAlignment = Alignment.Center
            ) {
                Image(painterResource(R.drawable.ic_search), null, Modifier.size(24.dp))
            }
        }
    }

    @Composable
    private fun keresosor() {
        val fokusz = remember { FocusRequester() }
        // Focus is requested once, when the search row appears.
        LaunchedEffect(Unit) { KeresosorFocusCoroutine(fokusz).invoke() }
        Row(Modifier.fillMaxWidth().padding(horizontal = 5.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each keystroke refilters the tiles.
            bevitelimezo("", keresoszoveg, Modifier.weight(1f).focusRequester(fokusz), KeyboardType.Text, helyorzo = szava("Keresés")) {
                keresoszoveg = it
                CsempefrissitUjszuro(this@termekfelutes).invoke()
            }
        }
    }

    @Composable
    private fun kategoriak() {
        // Keys are category ids, so rows keep their identity across reloads.
        LazyColumn(Modifier.width(96.dp).fillMaxHeight()) {
            items(
                kategorialista.size,
                key = KategoriakKulcs({ _, k -> (k as kategoriatype).kategoriaid }, kategorialista),
                contentType = KategoriakTartalom(kategorialista)
            ) { i ->
                KategoriakItemContent(kategorialista, this@termekfelutes).invoke(this, i)
            }
        }
    }

    @Composable
    private fun menuhelyek() {
        Column(Modifier.width(110.dp).fillMaxHeight()) {
            Text(
                menutermek?.nev ?: "", Modifier.fillMaxWidth().background(Color(0xFF0E40AD)).padding(5.dp),
                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                items(
                    menutetelek.size,
                    key = MenuhelyekItemKey({ _, m -> (m as menuteteltype).almenuid }, menutetelek),
                    contentType = MenuhelyekItemContentType(menutetelek)
                ) { i ->
                    with(MenuhelyekItem(menutetelek, this@termekfelutes)) { invoke(i) }
                }
            }
            // Ok saves the menu through MenusorMenuokClick; Mégsem drops it through menuzar.
            Box(Modifier.padding(3.dp)) { FeketeGomb(szava("Ok"), true, 0, 44, betumeret = 15) { MenusorMenuokClick(this@termekfelutes).invoke() } }
            Box(Modifier.padding(3.dp)) { FeketeGomb(szava("Mégsem"), true, 0, 44, betumeret = 15, szurke = true) { menuzar() } }
        }
    }

    @Composable
    private fun csempegrid(modifier: Modifier) {
        // Adaptive cells: as many columns as fit with a minimum width of 92 dp each.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(92.dp),
            modifier = modifier,
            contentPadding = PaddingValues(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // Tiles are keyed by csempetype.kulcs.
            items(csempek.size, key = { csempek[it].kulcs }) { i -> csempe(csempek[i]) }
        }
    }

    @Composable
    private fun csempe(t: csempetype) {
        // The flash colour is remembered per tile object, so a reload creates new objects and new
        // animations that start at the base colour.
        val villanas = remember(t) { androidx.compose.animation.Animatable(csempeszin(t)) }
        val hatokor = rememberCoroutineScope()
        // Tap handling lives in CsempeTapGesture, created once per tile object.
        val gesztus = remember(t) { CsempeTapGesture(hatokor, t, this@termekfelutes, villanas) }
        Box(
            Modifier.fillMaxWidth().height(66.dp).clip(RoundedCornerShape(5.dp)).background(villanas.value)
                .pointerInput(t) { with(gesztus) { detect() } }
                .padding(4.dp)
        ) {
            Text(
                t.nev, Modifier.align(Alignment.TopStart), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                lineHeight = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis
            )
            if (t.tipus == 0) {
                Text(globals.szamformaz(t.ar) + App.alappenznem, Modifier.align(Alignment.BottomEnd), color = Color(0xFFEEEEEE), fontSize = 11.sp)
            }
            val d = t.darab
            if (d != null) {
                // Stock badge: red at 0 or below, blue otherwise, and hidden when darab is null.
                Text(
                    d.toString(), Modifier.align(Alignment.BottomStart).clip(RoundedCornerShape(3.dp))
                        .background(if (d <= 0) Color(0xFFC00000) else Color(0xFF0E40AD)).padding(horizontal = 3.dp),
                    color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }

    @Composable
    private fun valasztosav() {
        LazyRow(
            Modifier.fillMaxWidth().height(40.dp).padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            contentPadding = PaddingValues(horizontal = 3.dp)
        ) {
            // Item 0 is "Mind" and items 1 to szekszam are the guests, each shown with its row
            // count; item 0 counts every row.
            items(szekszam + 1) { v ->
                val ez = v == aktvendeg
                val db = tetelek.count { v == 0 || it.vendeg == v }
                Box(
                    Modifier.height(34.dp).width(if (v == 0) 64.dp else 48.dp).clip(RoundedCornerShape(5.dp))
                        .background(if (ez) Color(0xFF0E40AD) else Color(0xFF73736F))
                        .nemvillanokatt(ValasztosavAction(ez, this@termekfelutes, v)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        (if (v == 0) szava("Mind") else v.toString()) + if (db > 0) " ($db)" else "",
                        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1
                    )
                }
            }
            item {
                // The last item adds a guest through egykatt.
                Box(
                    Modifier.height(34.dp).width(48.dp).clip(RoundedCornerShape(5.dp)).background(Color(0xFF5B5C5B))
                        .nemvillanokatt { egykatt { vendeghozzaad() } },
                    contentAlignment = Alignment.Center
                ) {
                    Image(painterResource(R.drawable.ic_szekplusz), null, Modifier.size(24.dp))
                }
            }
        }
    }

    // a pager oldalán látható tételek: 0 időrend, 1 fogásonként; a választott vendég szerint szűrve
    private fun lathatotetelek(oldal: Int): List<tetel> {
        val v = aktvendeg
        val lista = tetelek.filter { v == 0 || it.vendeg == v }
        // Course page: rows are sorted by course with no-course rows last. The sort is stable, so
        // time order stays within a course; for example, courses 2, -1, 1 become 1, 2, -1.
        return if (oldal == 1) lista.sortedBy { if (it.kor < 0) Int.MAX_VALUE else it.kor } else lista
    }

    @Composable
    private fun rendeleslista(modifier: Modifier) {
        // The start page comes from the saved aktnezet value, clamped to 0..1. Page changes are
        // collected into RendeleslistaAktnezet.
        val allapot = rememberPagerState(initialPage = pref().getInt("aktnezet", 0).coerceIn(0, 1), pageCount = MenusorLapok)
        LaunchedEffect(allapot) {
            snapshotFlow(RendeleslistaCurrentPage(allapot)).collect(RendeleslistaAktnezet<Int>(this@termekfelutes))
        }
        // One scroll state is shared by every detail line, so they all scroll sideways together.
        val gorgetes = rememberScrollState()
        Column(modifier.padding(horizontal = 3.dp)) {
            Box(Modifier.fillMaxWidth().height(40.dp).drawBehind { RendeleslapVonal.invoke(this) }) {
                Row(Modifier.fillMaxSize().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painterResource(if (allapot.currentPage == 0) R.drawable.idorend1 else R.drawable.fogas1), null, Modifier.size(22.dp)
                    )
                    Text(
                        if (allapot.currentPage == 0) szava("Időrend") else szava("Fogásonként"),
                        Modifier.weight(1f).padding(start = 6.dp), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold
                    )
                    Text(
                        globals.szamformaz(osszesen) + App.alappenznem, Modifier.padding(end = 60.dp),
                        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
            HorizontalPager(allapot, Modifier.fillMaxWidth().weight(1f).background(Color(0xFF444444))) { oldal ->
                val lista = lathatotetelek(oldal)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(lista.size, key = RendeleslapKey({ _, t -> t.rendelesid }, lista), contentType = RendeleslapContentType(lista)) { i ->
                        with(RendeleslapItem(lista, this@termekfelutes, oldal, gorgetes)) { invoke(i) }
                    }
                }
            }
            // The quantity bar shows when exactly one row is selected, and that row is unprinted
            // and not part of a menu.
            val egy = tetelek.filter { kijeloltek.contains(it.rendelesid) }
            val t = egy.singleOrNull()
            if (t != null && t.nyomt == 0 && t.menu_id == null) {
                meretsor(t)
            }
        }
    }

    // a kijelölt, nem nyomtatott tétel mennyiségének − / + sora
    @Composable
    private fun meretsor(t: tetel) {
        Row(
            Modifier.fillMaxWidth().height(40.dp).background(Color(0xFF5B5C5B)).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(t.nev, Modifier.weight(1f), color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Both steppers go through egykatt and darablepes, which writes the quantity at once.
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(5.dp)).background(Color(0xFF73736F))
                    .nemvillanokatt(MeretsorMinusAction { egykatt { darablepes(t, -1) } }),
                contentAlignment = Alignment.Center
            ) { Image(painterResource(R.drawable.ic_minus), null, Modifier.size(20.dp)) }
            Text(Math.ToString(t.darab), Modifier.width(50.dp), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(5.dp)).background(Color(0xFF73736F))
                    .nemvillanokatt(MeretsorPlusAction { egykatt { darablepes(t, 1) } }),
                contentAlignment = Alignment.Center
            ) { Image(painterResource(R.drawable.ic_plus), null, Modifier.size(20.dp)) }
        }
    }

    // a rendelés egy sora: fogás, mennyiség, név, módosítók, ár; érintésre kijelölés
    @Composable
    fun rendelessor(tetelindex: Int, t: tetel, oldal: Int, gorgetes: ScrollState) {
        // The visible list is rebuilt to find the previous row, so on the course page a course
        // heading starts each group.
        val lista = lathatotetelek(oldal)
        val elozo = lista.getOrNull(tetelindex - 1)
        Column(Modifier.fillMaxWidth()) {
            if (oldal == 1 && (elozo == null || elozo.kor != t.kor)) {
                Text(
                    if (t.kor < 0) szava("Fogás nélkül") else t.kor.toString() + ". " + szava("Fogás"),
                    Modifier.fillMaxWidth().background(Color(0xFF2B2B2B)).padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color(0xFFFFC080), fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            }
            val kijelolt = kijeloltek.contains(t.rendelesid)
            // Unprinted rows show in yellow.
            val szin = if (t.nyomt == 0) Color(0xFFFFE080) else Color.White
            Row(
                Modifier.fillMaxWidth().padding(bottom = 1.dp)
                    .kijelolthatter(kijelolt, if (t.menutetel) Color(0xFF505050) else Color(0xFF5B5C5B))
                    .nemvillanokatt { kijeloles(t) }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(if (t.kor < 0) "-" else t.kor.toString(), Modifier.width(22.dp), color = Color(0xFFCCCCCC), fontSize = 12.sp)
                Text(if (t.menutetel) "" else Math.ToString(t.darab) + "x", Modifier.width(40.dp), color = szin, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Column(Modifier.weight(1f).padding(start = if (t.menutetel) 12.dp else 0.dp)) {
                    // The packaging is appended to the name; the guest number is added only in the
                    // all-guests view.
                    Text(
                        t.nev + (if (t.kiszerelesnev != "") " " + t.kiszerelesnev else "") + (if (t.vendeg > 0 && aktvendeg == 0) " [" + t.vendeg + "]" else ""),
                        color = szin, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis
                    )
                    val reszlet = listOf(t.modositonevek, t.extramodos).filter { it != "" }.joinToString(", ")
                    if (reszlet != "") {
                        Text(reszlet, Modifier.horizontalScroll(gorgetes), color = Color(0xFFBBBBBB), fontSize = 11.sp, maxLines = 1, softWrap = false)
                    }
                }
                // Components show no price, because their price is carried by the header.
                Text(
                    if (t.menutetel) "" else globals.szamformaz(t.osszeg) + App.alappenznem,
                    color = szin, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End
                )
            }
        }
    }

    @Composable
    private fun menugomb(szoveg: String, kep: Int, aktiv: Boolean, modifier: Modifier, kattintas: () -> Unit) {
        Column(
            modifier.height(56.dp).clip(RoundedCornerShape(5.dp)).background(if (aktiv) Color(0xFF5B5C5B) else Color(0xFF3F3F3F)).nemvillanokatt(kattintas),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Inactive buttons are dimmed; the click goes through the given action object.
            Image(painterResource(kep), null, Modifier.size(24.dp), alpha = if (aktiv) 1f else 0.4f)
            Text(szoveg, color = if (aktiv) Color.White else Color.Gray, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }

    @Composable
    private fun menusor() {
        // Two pages of action buttons: order handling first, then payment and table actions.
        val allapot = rememberPagerState(pageCount = MenusorLapok)
        val vankijelolt = kijeloltek.isNotEmpty()
        val vannyomtatatlan = tetelek.any { it.nyomt == 0 }
        HorizontalPager(allapot, Modifier.fillMaxWidth().height(62.dp).padding(3.dp)) { lap ->
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                val m = Modifier.weight(1f)
                if (lap == 0) {
                    // Send is active only with unprinted rows and no print in progress.
                    menugomb(szava("Küldés"), R.drawable.ic_kuldes_nyomtato, vannyomtatatlan && !nyomtatasfolyamatban, m, MenugombAction(vannyomtatatlan && !nyomtatasfolyamatban) { kuldes_Click() })
                    menugomb(szava("Fogás") + ": " + (if (aktkor < 0) "-" else aktkor.toString()), R.drawable.kor1, true, m, MenugombAction(true) { korlepes() })
                    menugomb(szava("Köv. fogás"), R.drawable.ic_nextround, minkor < 1000, m, MenugombAction(minkor < 1000) { kovetkezofogas_Click() })
                    menugomb(szava("Módosítók"), R.drawable.opcio, vankijelolt, m, MenugombAction(vankijelolt) { modositok_Click() })
                    menugomb(szava("Megjegyzés"), R.drawable.szerkesztesfeher, vankijelolt, m, MenugombAction(vankijelolt) { megjegyzes_Click() })
                    menugomb(szava("Törlés"), R.drawable.ic_delete, vankijelolt, m, MenugombAction(vankijelolt) { torles_Click() })
                } else {
                    // Selected payment needs a selection and this table's payment right.
                    val fizetheto = vankijelolt && fizethet == 1
                    menugomb(szava("Kijelölt fizetése"), R.drawable.ic_fizetes, fizetheto, m, Menusorlap2Fizetheto(fizetheto, this@termekfelutes))
                    menugomb(szava("Áthelyezés"), R.drawable.ic_athelyezes, vankijelolt, m, MenugombAction(vankijelolt) { athelyezes_Click() })
                    menugomb(szava("Bontás"), R.drawable.ic_bontas, tetelek.isNotEmpty() && fizethet == 1, m, MenugombAction(tetelek.isNotEmpty() && fizethet == 1) { bontas_Click() })
                    menugomb(szava("Kedvezmény"), R.drawable.ic_kedvezmeny, true, m, MenugombAction(true) { kedvezmeny_Click() })
                    menugomb(szava("Vendég"), R.drawable.ikon_vendeg, true, m, MenugombAction(true) { vendegkijeloles(aktvendeg) })
                }
            }
        }
    }

    @Composable
    private fun alsosav() {
        // The payment button is active when rows exist and the table has the payment right;
        // AlsosavFizetesCheck receives this flag.
        val fizetheto = fizethet == 1 && tetelek.isNotEmpty()
        Row(
            Modifier.fillMaxWidth().height(56.dp).background(Color(0xFFCBCCCC)).padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(szava("Összesen") + ":", color = Color(0xFF333333), fontSize = 12.sp)
                Text(globals.szamformaz(osszesen) + App.alappenznem, color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Row(
                Modifier.width(150.dp).fillMaxHeight().clip(RoundedCornerShape(5.dp))
                    .background(if (fizetheto) Color(0xFF0E40AD) else Color(0xFF8A8A8A))
                    .nemvillanokatt(AlsosavFizetesCheck(fizetheto, this@termekfelutes)),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(painterResource(R.drawable.ic_fizetes), null, Modifier.size(24.dp))
                Text(szava("Fizetés"), Modifier.padding(start = 6.dp), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    @Composable
    private fun ablakfej(cim: String) {
        Box(
            Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(0.dp, 0.dp, 5.dp, 5.dp)).background(Color(0xFFCBCCCC)),
            contentAlignment = Alignment.Center
        ) {
            Text(cim, Modifier.padding(horizontal = 10.dp), color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }

    @Composable
    private fun okmegsem(ok: () -> Unit, megsem: () -> Unit) {
        // Cancel on the left, Ok on the right, with equal widths.
        Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) { FeketeGomb(szava("Mégsem"), true, 0, 50, katt = megsem) }
            Box(Modifier.weight(1f)) { FeketeGomb(szava("Ok"), true, 0, 50, katt = ok) }
        }
    }

    @Composable
    private fun kotmodfelulet() {
        Column(Modifier.fillMaxSize().background(Color(0xFF333333)).nemvillanokatt()) {
            ablakfej(kotmodcim)
            // Names of the chosen modifiers are shown above the list.
            val valasztott = kotmodlista.filter { !it.fejlec && it.aktdarab > 0 }
            Text(
                valasztott.joinToString(", ", transform = FelutesModosnev),
                Modifier.fillMaxWidth().padding(8.dp), color = Color(0xFFFFE080), fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis
            )
            LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 6.dp)) {
                // Keys combine group, modifier and header flag, because every header has modifier
                // id 0 and one modifier can belong to several groups.
                items(
                    kotmodlista.size,
                    key = KotmodablakItemKey({ _, m -> (m as modositotype).let { "${it.csoportid}-${it.modositoid}-${it.fejlec}" } }, kotmodlista),
                    contentType = KotmodablakItemContentType(kotmodlista)
                ) { i ->
                    KotmodablakItemContent(kotmodlista, this@termekfelutes).invoke(this, i)
                }
            }
            // Ok runs through egykatt; Cancel closes the panel and drops the pending product and
            // row.
            okmegsem({ egykatt(KotmodokClickAction(this@termekfelutes)) }, {
                kotmodablak = false
                kotmodtermek = null
                kotmodtetel = null
            })
        }
    }

    @Composable
    private fun bontasfelulet() {
        Column(Modifier.fillMaxSize().background(Color(0xFF333333)).nemvillanokatt()) {
            ablakfej(szava("Bontás") + " – " + asztalnev)
            LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(6.dp)) {
                items(bontaslista.size) { i ->
                    val b = bontaslista[i]
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 2.dp).height(52.dp).clip(RoundedCornerShape(5.dp))
                            .kijelolthatter(b.darab > 0.0, Color(0xFFF2F2F2)).padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(b.t.nev, color = if (b.darab > 0.0) Color.White else Color(0xFF333333), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(globals.szamformaz(b.t.ar + b.t.modositoosszeg) + App.alappenznem, color = if (b.darab > 0.0) Color(0xFFDDDDDD) else Color(0xFF666666), fontSize = 11.sp)
                        }
                        Box(
                            Modifier.size(40.dp).clip(RoundedCornerShape(5.dp)).background(Color(0xFF73736F)).nemvillanokatt(BontasLepesFalse(this@termekfelutes, b)),
                            contentAlignment = Alignment.Center
                        ) { Text("−", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                        Text(
                            Math.ToString(b.darab) + " / " + Math.ToString(b.t.darab), Modifier.width(76.dp),
                            color = if (b.darab > 0.0) Color.White else Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
                        )
                        Box(
                            Modifier.size(40.dp).clip(RoundedCornerShape(5.dp)).background(Color(0xFF73736F)).nemvillanokatt(BontasLepesTrue(this@termekfelutes, b)),
                            contentAlignment = Alignment.Center
                        ) { Text("+", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
            // Amount to pay: each row's unit price plus surcharge times the chosen amount, rounded
            // per row, then summed.
            val osszeg = bontaslista.sumOf { Math.Round((it.t.ar + it.t.modositoosszeg) * it.darab, App.alappenzkerek, MidpointRounding.AwayFromZero) }
            Text(
                szava("Fizetendő") + ": " + globals.szamformaz(osszeg) + App.alappenznem,
                Modifier.fillMaxWidth().padding(horizontal = 10.dp), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End
            )
            okmegsem({ egykatt { bontasok_Click() } }, { bontasablak = false })
        }
    }

    @Composable
    private fun athelyezfelulet() {
        Column(Modifier.fillMaxSize().background(Color(0xFF333333)).nemvillanokatt()) {
            ablakfej(szava("Áthelyezés") + " – " + asztalnev)
            // One pager page per floor, in ascending order.
            val emeletek = athelyezasztalok.map { it.emelet }.distinct().sorted()
            if (emeletek.isNotEmpty()) {
                val allapot = rememberPagerState(pageCount = { emeletek.size })
                HorizontalPager(allapot, Modifier.fillMaxWidth().weight(1f).padding(6.dp)) { lap ->
                    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                        AthelyezterkepEmeletBox(this@termekfelutes, emeletek[lap]).invoke(this)
                    }
                }
            }
            Text(szava("Virtuális asztalok") + ":", Modifier.padding(horizontal = 8.dp), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            LazyColumn(Modifier.fillMaxWidth().height(140.dp).padding(horizontal = 6.dp).background(Color.White)) {
                if (athelyezlista.isEmpty()) {
                    item { AthelyezUresSzoveg(this@termekfelutes) }
                } else {
                    items(athelyezlista.size, key = { athelyezlista[it].id }) { i -> AthelyezSorItem(this@termekfelutes, i) }
                }
            }
            Row(Modifier.fillMaxWidth().padding(6.dp).background(Color(0xFFCBCCCC), RoundedCornerShape(5.dp)).padding(horizontal = 6.dp)) {
                bevitelimezo(szava("Új virtuális asztal"), athelyezujvirtualis, Modifier.weight(1f), KeyboardType.Text) {
                    athelyezujvirtualis = it
                    // Typing a name clears the chosen table or virtual target.
                    if (it.trim() != "") athelyezkijelolt = null
                }
            }
            okmegsem({ egykatt { athelyezok_Click() } }, { athelyezablak = false })
        }
    }
}
