/*
 * Loads the restaurant's tables and their open orders from the database and shows them as a
 * per-floor map on a horizontal pager, with a three-column list beneath. Virtual tables, which are
 * open orders that have a name but no table, are listed too. asztalfeltolt fills asztalok,
 * statusok and virtualisok, and a one-second loop in the surface calls it again on every fifth
 * pass. Opening a table first checks its VIP PIN and its permission levels, then hands over to
 * termekfelutes.megnyit. In edit mode tables can be moved, resized, added, marked deleted and
 * given permissions or a VIP; each change sets kellment, and mentes_Click writes all of them in
 * one transaction and then leaves edit mode. A popup edits the floor names, which are kept in the
 * emeletnevek setting.
 */
package hu.ixsavan.fruitmobil

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.fruitmobil.App.Companion.szava
import hu.ixsavan.fruitmobil.tableload.Math
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each screen value is a snapshot state with a private setter wrapped in a plain property, so
 * composables that read the property recompose when the value is assigned.
 */
class asztalterkep : FruitForm() {

    //Adatstrukturák
    class asztaltypealap (asztalid : Long, nev : String, emelet : Int, posx: Double, posy: Double, meretx : Int, meretz : Int, alakzat : Int) {
        /**
         * -1 marks a table created in the editor and not yet saved; mentes_Click inserts such rows
         * under a fresh id, while rows with a real id are updated in place.
         */
        var asztalid : Long = asztalid
        /**
         * The name, position, size and shape are snapshot states, so dragging, resizing or
         * renaming redraws the map cell at once.
         */
        var nev by mutableStateOf(nev)
        /**
         * Map coordinates are offset from the stored ones: loading subtracts 5 from posx and 68
         * from posy, and saving adds them back.
         */
        var posx by mutableStateOf(posx)
        var posy by mutableStateOf(posy)
        var meretx by mutableStateOf(meretx)
        var meretz by mutableStateOf(meretz)
        /**
         * A plain field rather than state: a table's floor is set when it is loaded or created and
         * does not change while it is on screen.
         */
        var emelet = emelet
        var alakzat by mutableStateOf(alakzat)
        /**
         * Cleared by asztaltorles_Click when the table is marked for deletion.
         */
        var lathato by mutableStateOf(true)
        /**
         * The seat count stored in the szek column; it is edited as text in szekszam and copied
         * back only when it parses as a number.
         */
        var szekszam = 4
        /**
         * Up to three newline-separated lines of comma-separated permission level ids: no access,
         * ordering, payment. It is empty when no level is set.
         */
        var jogszintek : String = ""
        /**
         * 1 when the "Ne kérjen tulajdonságokat" checkbox is on; it is saved as NULL when 0.
         */
        var atulkeres : Int = 0
        /**
         * The VIP customer the table is reserved for; opening such a table asks for that
         * customer's PIN first.
         */
        var avip_id : Long? = null
        /**
         * 1 when the table has unsaved edits; entering edit mode resets it to 0 on every table,
         * and mentes_Click writes only the rows that have it.
         */
        var kellment : Int = 0
        var nincsszerviz : Int = 0 //1, ha az asztal nincs szervizelve
        var torlendo : Int = 0 //1, ha az asztal törlendő
    }

    /**
     * One permission level in the editor's permission grid. Each of the three 0/1 flags is rebuilt
     * from the selected table's jogszintek by asztalvalaszt and flipped by
     * Asztaljoggrid_CellClick.
     */
    class asztaljogosultsagtype (val jogszintekid : Long, val jogszintnev : String){
        var nincsjoga by mutableIntStateOf(0)
        var rendeles by mutableIntStateOf(0)
        var fizetes by mutableIntStateOf(0)
    }

    /**
     * One row of the floor editor popup; emeletid is renumbered 1..n after a removal, so it always
     * equals its position plus one.
     */
    class emelettype(
        var emeletid: Int,
        var emeletnev: String
        )

    /**
     * One cell of the table list. asztalid is -1 for virtual tables. status is 0 without an open
     * order, 1 with one, and 2 when the order has items with kds_megkapta 3 that are not marked
     * kds_kiadva.
     */
    class listaasztal(
        val asztalid: Long,
        val nev: String,
        val status: Int,
        val asztalrendelesid: Long?,
    )

    /**
     * A VIP customer or staff member offered on the Személyzet tab; pinkod is the card PIN, and
     * its absence skips the PIN prompt.
     */
    class viptype(
        val ugyfelid: Long,
        val nev: String,
        val pinkod: String,
    )

    /**
     * 1 once the VIP list has loaded in the current edit session, so switching tabs does not query
     * again; entering edit mode resets it.
     */
    private var voltvipfeltoltes: Int = 0

    /**
     * All physical tables sorted by name. During editing it also holds unsaved new tables and rows
     * marked torlendo, because reloads leave it untouched while szerkesztes is on.
     */
    internal val asztalok = mutableStateListOf<asztaltypealap>()
    /**
     * asztalid to (status, asztalrendelesid) for tables with an open order; tables without one
     * have no entry and show status 0.
     */
    private val statusok = HashMap<Long, Pair<Int,Long?>>()
    /**
     * Virtual tables, replaced on every reload, even in edit mode.
     */
    private val virtualisok = mutableStateListOf<listaasztal>()
    /**
     * The sorted floor numbers shown as pager pages and floor dots; emeletfeltolt never leaves it
     * empty.
     */
    internal val emeletek = mutableStateListOf<Int>()
    private val aktemeletState = mutableIntStateOf(1)
    /**
     * The floor on screen. It is restored from the aktemelet preference in onResume and saved
     * there by emeletvalt.
     */
    private var aktemelet: Int
        get() = aktemeletState.intValue
        private set(value) {
            aktemeletState.intValue = value
        }

    private val keresesState = mutableStateOf(false)
    /**
     * Search mode: the floor row, map pager and menu row give way to the search row, and the list
     * then covers all floors.
     */
    private var kereses: Boolean
        get() = keresesState.value
        private set(value) {
            keresesState.value = value
        }

    private val keresoszovegState = mutableStateOf("")
    private var keresoszoveg: String
        get() = keresoszovegState.value
        private set(value) {
            keresoszovegState.value = value
        }

    /**
     * The two-line header text: the current time, then the location name, machine id and user
     * name; the loop in asztalterkepfelulet rewrites it each second.
     */
    private val toraState = mutableStateOf("")
    private var tora: String
        get() = toraState.value
        private set(value) {
            toraState.value = value
        }

    /**
     * True when the sync service reports onlinee() == 1; it picks the on or off icon in the top
     * bar.
     */
    private val onlineState = mutableStateOf(false)
    private var online: Boolean
        get() = onlineState.value
        private set(value) {
            onlineState.value = value
        }

    private val valtozasState = mutableIntStateOf(0)
    /**
     * Bumped after each reload and after saving floor names; composables read it only to subscribe
     * to changes that plain fields would not signal.
     */
    private var valtozas: Int
        get() = valtozasState.intValue
        private set(value) {
            valtozasState.intValue = value
        }

    /**
     * Width and height of the map in map units. They bound resizing and the clamping of new
     * tables, and are the scale basis for the map drawing.
     */
    internal val terkepszel: Double = 721.0
    internal val terkepmag: Double = 610.0

    // szerkesztési mód
    private val szerkesztesState = mutableStateOf(false)
    /**
     * Edit mode. While it is on, asztalfeltolt refreshes only the order states, the map reacts to
     * press and drag instead of opening tables, and the edit panel replaces the list.
     */
    private var szerkesztes: Boolean
        get() = szerkesztesState.value
        private set(value) {
            szerkesztesState.value = value
        }

    private val aktszuroState = mutableIntStateOf(1)
    /**
     * The edit panel tab: 1 = basic settings, 2 = staff/VIP, 3 = permissions. The middle tab on
     * screen is 3, not 2.
     */
    private var aktszuro: Int
        get() = aktszuroState.intValue
        private set(value) {
            aktszuroState.intValue = value
        }

    /**
     * The table selected in the editor; the three field mirrors below are copied from it by
     * asztalvalaszt.
     */
    private val aktivasztalState = mutableStateOf<asztaltypealap?>(null)
    private var aktivasztal: asztaltypealap?
        get() = aktivasztalState.value
        private set(value) {
            aktivasztalState.value = value
        }

    private val asztalnevState = mutableStateOf("")
    private var asztalnev: String
        get() = asztalnevState.value
        private set(value) {
            asztalnevState.value = value
        }

    /**
     * Kept as text so the field can be empty while typing; only a number is written into the
     * table.
     */
    private val szekszamState = mutableStateOf("")
    private var szekszam: String
        get() = szekszamState.value
        private set(value) {
            szekszamState.value = value
        }

    private val nincsszervizState = mutableIntStateOf(0)
    private var nincsszerviz: Int
        get() = nincsszervizState.intValue
        private set(value) {
            nincsszervizState.intValue = value
        }

    private val atulkeresState = mutableStateOf(false)
    private var atulkeres: Boolean
        get() = atulkeresState.value
        private set(value) {
            atulkeresState.value = value
        }

    /**
     * Every permission level from jog_szintek, by rank descending, loaded on entering edit mode;
     * the flags describe the selected table.
     */
    internal val asztaljogok = mutableStateListOf<asztaljogosultsagtype>()

    private val viplista = mutableStateListOf<viptype>()

    /**
     * Filter text for the VIP list, matched without regard to accents or case.
     */
    private val vipkeresoState = mutableStateOf("")
    private var vipkereso : String
        get() = vipkeresoState.value
        private set(value) {
            vipkeresoState.value = value
        }

    private val vipkijelolState = mutableStateOf<Long?>(null)
    /**
     * Id of the VIP assigned to the selected table; the VIP list highlights that row.
     */
    internal var vipkijelolt : Long?
        get() = vipkijelolState.value
        private set(value) {
            vipkijelolState.value = value
        }

    private val emeletablakState = mutableStateOf(false)
    private var emeletablak : Boolean
        get() = emeletablakState.value
        private set(value) {
            emeletablakState.value = value
        }

    /**
     * Working copy of the floors while the popup is open; it reaches the setting only through
     * emeletokgomb_Click.
     */
    internal val emeletlista = mutableStateListOf<emelettype>()

    /**
     * Index into emeletlista; -1 means nothing is selected, which disables the name field.
     */
    private val emeletkijelolesState = mutableIntStateOf(-1)
    private var emeletkijelolt: Int
        get() = emeletkijelolesState.intValue
        private set(value) {
            emeletkijelolesState.intValue = value
        }

    /**
     * The name field of the popup, mirroring the selected floor's name.
     */
    private val emeletnevmezoState = mutableStateOf("")
    private var emeletnevmezo: String
        get() = emeletnevmezoState.value
        private set(value) {
            emeletnevmezoState.value = value
        }

    /**
     * The distinct floors that had non-deleted tables when the popup opened; emelettorolheto
     * compares the selected floor against them.
     */
    private var asztalosemeletek = arrayListOf<Int>()

    /**
     * The open extra tip panel, drawn over the surface; null when closed, and its close callback
     * sets it back to null.
     */
    private val extraborformState = mutableStateOf<extrabor?>(null);
    private var extraborform : extrabor?
        get() = extraborformState.value
        private set(value) {
            extraborformState.value = value
        }

    // kijelentkezés ablak (a felső sáv fruit jelére nyílik)
    private val logoutablakState = mutableStateOf(false)
    /**
     * Shows the logout popup; the fruit icon in the top bar sets it.
     */
    private var logoutablak : Boolean
        get() = logoutablakState.value
        private set(value) {
            logoutablakState.value = value
        }

    // Set while a floor page of the pager is laid out.
    private var isLayoutDone = false

    /**
     * The app's private preferences that hold the current floor and the search mode between
     * visits.
     */
    private fun pref(): SharedPreferences =
        App.context.getSharedPreferences("fruitmobil", Context.MODE_PRIVATE)

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Makes this screen reachable through App.asztalform while it exists.
        App.asztalform = this

        setContent {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // The logout popup is composed after the surface, so it draws on top of it.
                asztalterkepfelulet()
                logoutpopup()
            }
        }
    }

    override fun onDestroy() {
        // Cleared only when it still points to this instance, so a newer map screen that has
        // already registered keeps its entry.
        if (App.asztalform == this) App.asztalform = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Records this screen as the current one in globals.aktstack.
        globals.aktstack = "asztalterkep"

        // Every return to the screen restores the saved floor (default 1) and the search mode,
        // then reloads tables and statuses.
        aktemelet = pref().getInt("aktemelet", 1)
        kereses = pref().getInt("aktasztalnezet", 0) == 1
        keresoszoveg = ""
        // The reload also recomputes the floors, which may move aktemelet when the saved floor no
        // longer exists.
        asztalfeltolt()
    }

    /**
     * The idle timeout closes the map screen.
     */
    override fun tetlenkilepes() {
        finish()
    }

    /**
     * Runs one UNION query and builds new lists, replacing statusok and virtualisok only after the
     * whole cursor is read, so a failing read leaves the screen's previous data in place. asztalok
     * and the floor list are replaced only outside edit mode, so the periodic reload does not
     * overwrite unsaved edits.
     */
    fun asztalfeltolt() {
        try {
            //ADATBAZIS
            val listaf = ArrayList<asztaltypealap>()
            // The query groups by table and order, so a table with two open orders returns two
            // rows; only the first row builds the table object.
            val volt = HashSet<Long>()
            val lista: HashMap<Long, Pair<Int,Long?>> = HashMap()
            val listafvirt = ArrayList<listaasztal>()

            // The first branch (atipus 1) gives one row per valid table and open order, or a row
            // for an invalid table that still has an order. The second branch (atipus 3) gives the
            // named open orders with no hazhoz_tipus, which are the virtual tables.
            var SQL =
                "SELECT 1 as atipus, asztalid, posx, posy, szek, meretx, meretz, nev, alakzat, hatterszin, betuszin," +
                        " emelet, nyit_osszeg,status,kezdoido,szekszam,asztalrendelesid, elonyugta_nyomdb, jogszintek, valid, " +
                        "  null as virt_nev, null as gep_id, null as rnev, aktfizet as osszeg, " +
                        "  SUM(CASE WHEN tar_start  is not NULL THEN 1 ELSE 0 END) AS vantarifa, avip_id, IFNULL(atulkeres,0 ) as atulkeres, " +
                        "CASE WHEN asztalrendelesid IS NULL THEN avip_id ELSE vip_id END as vip_id, " +
                        "SUM(CASE WHEN kds_megkapta = 3 AND IFNULL(kds_kiadva, 0) = 0 THEN 1 ELSE 0 END) AS vankds, IFNULL(nincsszerviz, 0) as nincsszerviz, kaszino_uuid " +
                        " FROM asztal " +
                        "LEFT JOIN asztal_rendeles ON  asztal_id = asztalid AND status IS NULL " +
                        "LEFT JOIN rendeles ON asztalrendelesid = asztal_rendeles_id " +
                        " WHERE valid = 1 OR asztalrendelesid IS NOT NULL" +
                        " GROUP BY asztalid, asztalrendelesid " +
                        " UNION ALL  " +
                        " SELECT 3 as atipus, null as asztalid, null as posx, null as posy, null as szek,  " +
                        " null as meretx, null as meretz, null as nev, null as alakzat, null as hatterszin, null as betuszin,  " +
                        " null as emelet, null as nyit_osszeg, null as status, kezdoido, null as szekszam, asztalrendelesid,  " +
                        " null as elonyugta_nyomdb, null as jogszintek, null as valid, virt_nev, null as gep_id, null as rnev, " +
                        " null as osszeg, null as vantarifa , null as avip_id, null as atulkeres, vip_id, 0 as vankds, 0 as nincsszerviz, kaszino_uuid " +
                        " FROM asztal_rendeles" +
                        " WHERE IFNULL(virt_nev, '') != ''" + " AND hazhoz_tipus is null" + " AND status is null   ";

            adatbazis.ExecuteReader(adatbazis.kapcsolat(), SQL).use { Cursor ->
                while (Cursor.moveToNext()) {
                    val atipus: String? = adatbazis.mezo(Cursor, "atipus")
                    val asztalrendelesid: String? = adatbazis.mezo(Cursor, "asztalrendelesid")
                    // vankds counts items with kds_megkapta 3 and no kds_kiadva on that order. Any
                    // such item gives status 2, otherwise 1; tables without an order keep status
                    // 0, since they get no statusok entry.
                    val status = if (egesz(adatbazis.mezo(Cursor, "vankds"), 0) > 0) 2 else 1
                    if (atipus == "1") {
                        val asztalid = globals.ertekl(Cursor, "asztalid")
                        if (volt.add(asztalid)) {
                            // Stored coordinates are shifted into map units; posx 105 and posy 168
                            // in the table become 100 and 100 on the map, and saving adds 5 and 68
                            // back.
                            val asztal = asztaltypealap(
                                asztalid,
                                App.ekezetconvert(adatbazis.mezo(Cursor, "nev")),
                                egesz(adatbazis.mezo(Cursor, "emelet"), 1),
                                egesz(adatbazis.mezo(Cursor, "posx"), 0).toDouble() - 5.0,
                                egesz(adatbazis.mezo(Cursor, "posy"), 0).toDouble() - 68.0,
                                egesz(adatbazis.mezo(Cursor, "meretx"), 0),
                                egesz(adatbazis.mezo(Cursor, "meretz"), 0),
                                egesz(adatbazis.mezo(Cursor, "alakzat"), 1),
                            )

                            asztal.szekszam = egesz(adatbazis.mezo(Cursor, "szek"), 0)
                            asztal.jogszintek = adatbazis.mezo(Cursor, "jogszintek")
                            asztal.nincsszerviz = egesz(adatbazis.mezo(Cursor, "nincsszerviz"), 0)
                            asztal.atulkeres = egesz(adatbazis.mezo(Cursor, "atulkeres"), 0)
                            asztal.avip_id = adatbazis.mezo(Cursor, "avip_id").toDoubleOrNull()?.toLong()

                            listaf.add(asztal)
                        }
                        if (asztalrendelesid != "") {
                            // When a table has several open orders, status 2 always wins. Rows (1,
                            // A) then (2, B) store (2, B), while (2, B) then (1, A) keep (2, B).
                            val id = asztalrendelesid?.toDoubleOrNull()?.toLong()

                            //ha a status 2 akkor felülírunk mindent, ha 1 akkor csak ha nem volt korábban lista elem ilyen id-val
                            if (id != null && (status == 2 || !lista.containsKey(asztalid))) lista.put(asztalid, Pair(status, id))
                        }
                    } else if (atipus == "3") {
                        //virtuális asztal
                        val id = asztalrendelesid?.toDoubleOrNull()?.toLong()
                        // Virtual tables take asztalid -1, so asztalbelep opens them by their
                        // order id instead of a table.
                        val asztalvirt = listaasztal(-1L, App.ekezetconvert(adatbazis.mezo(Cursor, "virt_nev")), status, id)
                        listafvirt.add(asztalvirt)
                    }
                }
            }

            // Virtual tables are sorted separately; listaasztalok always puts them after the
            // physical tables.
            listafvirt.sortWith(ListaasztalNevSzerint())

            statusok.clear()
            statusok.putAll(lista)
            virtualisok.clear()
            virtualisok.addAll(listafvirt)

            // Edit mode skips this, so moves, new -1 rows and deletion marks survive the
            // five-second refresh; the floors are not recomputed then either.
            if (!szerkesztes) {
                listaf.sortWith(AsztaltypealapNevSzerint())

                asztalok.clear()
                asztalok.addAll(listaf)

                //emeletszűrő feltöltése
                emeletfeltolt()
            }

            // The plain HashMap statusok does not notify Compose, so this bump makes the cells
            // read the new statuses.
            valtozas++
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
    /**
     * Parses a database string as a number truncated toward zero, accepting a comma decimal. "2,9"
     * gives 2, "-1.5" gives -1, and an unparsable value gives alap.
     */
    private fun egesz(s:String, alap:Int): Int
    {
        val ki = s.replace(',', '.').toDoubleOrNull()?.toInt()
        return ki ?: alap
    }

	/**
	 * The floors are those with non-deleted tables plus 1..n for the n entries of the emeletnevek
	 * setting. Tables on 1 and 4 with names "A,B" give [1, 2, 4].
	 */
	private fun emeletfeltolt()
	{
		val emeletekset = mutableSetOf<Int>()
		emeletekset.addAll(asztalok.filter {it.torlendo==0}.map {it.emelet})
		val emeletnevek= App.beallitasok?.ertek("emeletnevek")?:""
		if(emeletnevek.trim().isNotEmpty())
			// Empty entries count too: "A,,C" adds floors 1 to 3.
			for(i in 1..emeletnevek.split(',').size)
				emeletekset.add(i)
		emeletek.clear()
		// With no tables and no names the list becomes [1], so emeletek[0] below always exists.
		emeletek.addAll(emeletekset.sorted().ifEmpty {listOf(1)})
		// A saved floor that vanished falls back to the lowest floor; the value is not written to
		// preferences here.
		if(aktemelet !in emeletek)
			aktemelet=emeletek[0]
	}

/**
 * Toggles edit mode. Entering it requires the map editing right, while leaving it is always
 * allowed and discards unsaved edits.
 */
private fun asztalterkepszerkesztes_Click()
{
	try
	{
		if(jogos.asztalterkep==0 && !szerkesztes)
			return
		if(szerkesztes)
		{
			// szerkesztes must be false before asztalfeltolt, because the reload replaces asztalok
			// only outside edit mode; that is how unsaved edits are dropped and saved rows get
			// their database ids.
			szerkesztes=false
			asztalvalaszt(null)
			// Restores the search mode saved in the aktasztalnezet preference, which entering edit
			// mode switched off.
			keresesclick(pref().getInt("aktasztalnezet", 0) == 1)
			asztalfeltolt()
		}
		else
		{
			kereses=false
			keresoszoveg=""
			// Edit mode always starts on the basic tab, with the VIP list marked for a reload and
			// every kellment flag reset.
			aktszuro=1
			voltvipfeltoltes=0
			for(asztal in asztalok)
				asztal.kellment=0
			asztaljogok.clear()
			// Loads the permission levels fresh each time, highest rank first; that order also
			// fixes the id order written into jogszintek.
			adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT jogszintekid, nev FROM jog_szintek ORDER BY rank DESC").use {jegysor ->
				while(jegysor.moveToNext())
				{
					asztaljogok.add(asztaljogosultsagtype(globals.ertekl(jegysor, "jogszintekid"), App.ekezetconvert(adatbazis.mezo(jegysor, "nev"))))
				}
			}
			// Clears the selection and the field mirrors before the editor appears.
			asztalvalaszt(null)
			szerkesztes=true
		}
	}
	catch(ex:Exception)
		{
			globals.hiba(ex.message + globals.stacktrace(ex))
		}
}

/**
 * Copies the selected table into the editor fields and rebuilds the permission flags from its
 * jogszintek; null clears everything. For example, "3\n\n1,2" flags level 3 as no access and
 * levels 1 and 2 for payment.
 */
internal fun asztalvalaszt(a:asztaltypealap?)
{
	aktivasztal=a
	nincsszerviz=a?.nincsszerviz?:0
	asztalnev=a?.nev?:""
	szekszam=a?.szekszam?.toString()?:""
	atulkeres = a?.atulkeres==1
	vipkijelolt=a?.avip_id
	for(asztaljog in asztaljogok)
	{
		asztaljog.nincsjoga=0
		asztaljog.rendeles=0
		asztaljog.fizetes=0
	}
	if(a==null)
		return
	// jogszintek: line 1 = no access, line 2 = ordering, line 3 = payment; each a comma separated id list
	for(i in 0.until(minOf(3, a.jogszintek.replace("\r","").split('\n').size)))
		for (s in a.jogszintek.replace("\r","").split('\n')[i].split(','))
		{
			if(s!="")
				for(asztaljog in asztaljogok)
					// Ids are compared as text, so an entry matches only when it equals the level
					// id written in decimal.
					if(asztaljog.jogszintekid.toString()==s)
					{
						when(i)
						{
							0 -> asztaljog.nincsjoga=1
							1 -> asztaljog.rendeles=1
							2 -> asztaljog.fizetes=1
						}
					}
		}
}

/**
 * Switches the edit panel tab. Tab 2 loads the VIP and staff list once per edit session; the flag
 * is set only after a successful load, so a failure lets the next click try again.
 */
private fun szuro_Click(sorszam:Int)
{
	aktszuro=sorszam
	if(sorszam==2 && voltvipfeltoltes==0)
	{
		try
		{
			viplista.clear()
			vipkereso=""
			// Lists active customers (vipinaktiv null or 1) who are guests (0) or staff (1), staff
			// first and then by name. GROUP BY keeps one row per customer even when they have
			// several cards.
			adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT ugyfelid, nev, IFNULL(kartya_id, '') as kartya_id, IFNULL(szemelyzet, 0) as szemelyzet, IFNULL(pin, '') as pin FROM vip_ugyfel " +
					" JOIN vip_szemely on szemely_id = szemelyid " +
					" LEFT JOIN vip_kartya on ugyfel_id = ugyfelid " +
					" WHERE (szemelyzet = 0 OR szemelyzet = 1) AND (vip_ugyfel.vipinaktiv is null OR vipinaktiv = 1) GROUP BY ugyfelid ORDER BY IFNULL(szemelyzet, 0) DESC, nev").use {
					jegysor ->
				while (jegysor.moveToNext())
				{
					var nev = App.ekezetconvert(adatbazis.mezo(jegysor, "nev"))
					val ugyfelid = globals.ertekl(jegysor, "ugyfelid")
					// Guests get a "VIP: " prefix; staff names stay plain.
					if (adatbazis.mezo(jegysor, "szemelyzet") == "0")
						nev = App.szava("VIP") + ": " + nev
					viplista.add(viptype(ugyfelid, nev, adatbazis.mezo(jegysor, "pin")))
				}
			}
			voltvipfeltoltes=1
		}
		catch(ex:Exception)
		{
			globals.hiba(ex.message + globals.stacktrace(ex))
		}
	}
}

/**
 * Choosing another VIP for the selected table asks for that VIP's PIN and assigns it only after a
 * correct entry; an empty PIN assigns at once. Tapping the VIP already assigned removes it without
 * a PIN.
 */
internal fun viplist_Click(v:viptype)
{
	val aktasztal=aktivasztal?:return
	if(vipkijelolt==null || vipkijelolt!=v.ugyfelid)
	{
		pinkeres(App.szava("Kérem adja meg a pin kódot"), v.pinkod.trim())
		{
				vipkijelolt=v.ugyfelid
				aktasztal.avip_id=v.ugyfelid
				aktasztal.kellment=1
		}
	}
	else
	{
		vipkijelolt=null
		aktasztal.avip_id=null
		aktasztal.kellment=1
	}
}

/**
 * Flips one flag between 0 and 1 (1 - x), then rebuilds the table's jogszintek from all levels.
 * Level 3 with no access and levels 1 and 2 with payment give "3\n\n1,2"; all flags off give "".
 */
internal fun Asztaljoggrid_CellClick(j:asztaljogosultsagtype, oszlop:Int)
{
	val aktasztal=aktivasztal?:return
	when(oszlop)
	{
		1 -> j.nincsjoga=1-j.nincsjoga
		2 -> j.rendeles=1-j.rendeles
		3 -> j.fizetes=1-j.fizetes
	}
	val nincsjoga: String = asztaljogok.filter{it.nincsjoga==1 }.joinToString(",", transform = {it.jogszintekid.toString()})
	val rendeles: String = asztaljogok.filter{it.rendeles==1 }.joinToString(",", transform = {it.jogszintekid.toString()})
	val fizetes: String = asztaljogok.filter{it.fizetes==1 }.joinToString(",", transform = {it.jogszintekid.toString()})
	aktasztal.jogszintek= if (nincsjoga!="" || rendeles!="" || fizetes!="") "$nincsjoga\n$rendeles\n$fizetes" else ""
	aktasztal.kellment=1
}

/**
 * Resizes the selected table by 2 map units per call, with the sign of each argument giving the
 * direction. Growth stops below 500 and at the map edge, and shrinking stops above 50. Width 70 at
 * posx 600 grows to 72, since 672 < 721.
 */
private fun meretvaltas(dswipe:Int, dzoom:Int)
{
	val aktasztal=aktivasztal?:return
	if(dswipe>0 && aktasztal.meretx+2<500 && aktasztal.posx+aktasztal.meretx+2<terkepszel)
	{
		aktasztal.meretx+=2
		aktasztal.kellment=1
	}
	if(dswipe<0 && aktasztal.meretx-2>50)
	{
		aktasztal.meretx-=2
		aktasztal.kellment=1
	}
	if(dzoom>0 && aktasztal.meretz+2<500 && aktasztal.posy+aktasztal.meretz+2<terkepmag)
	{
		aktasztal.meretz+=2
		aktasztal.kellment=1
	}
	if(dzoom<0 && aktasztal.meretz-2>50)
	{
		aktasztal.meretz-=2
		aktasztal.kellment=1
	}
}

/**
 * Adds a 70×70 shape-1 table on the current floor, named with the lowest positive number that no
 * non-deleted table on any floor uses. Names "1", "2" and "4" give "3".
 */
private fun ujasztal_Click()
{
	try
	{
		var ujsorszam=1
		while(asztalok.any {it.torlendo==0 && it.nev==ujsorszam.toString()})
			ujsorszam++
		val asztal=asztaltypealap(-1, ujsorszam.toString(), aktemelet, terkepszel/2-35, terkepmag/2-35, 70, 70, 1)
		// Each nudge moves it by -25..24 units on both axes, clamped to the map. After 20 tries
		// the table is placed even if it still overlaps.
		val r= Random()
		var rr=0
		// nudge the new table randomly, at most 20 times, while it overlaps another one on the same floor
		while(asztalok.any {it.torlendo==0 && it.emelet==asztal.emelet && atfed(it, asztal)} && rr<20)
		{
			asztal.posx = (asztal.posx + r.nextInt(50) - 25).coerceIn(0.0, terkepszel-70)
			asztal.posy = (asztal.posy + r.nextInt(50) - 25).coerceIn(0.0, terkepmag-70)
			rr++
		}
		// With id -1 and kellment set, saving inserts it; it is also selected for editing at once.
		asztal.kellment=1
		asztalok.add(asztal)
		asztalvalaszt(asztal)
	}
	catch(ex:Exception)
	{
		globals.hiba(ex.message + globals.stacktrace(ex))
	}
}

/**
 * True when the point lies in the rectangle, edges included.
 */
private fun atfedBenne(x:Double, y:Double, a:asztaltypealap):Boolean=y in a.posy..(a.posy+a.meretz) && x in a.posx..(a.posx+a.meretx)

/**
 * Two tables overlap when a corner of either lies inside the other, so tables that only touch
 * along an edge count as overlapping.
 */
private fun atfed(a:asztaltypealap, b:asztaltypealap):Boolean=atfedBenne(a.posx, a.posy, b) || atfedBenne(b.posx, b.posy, a) || atfedBenne(a.posx+a.meretx, a.posy, b) || atfedBenne(b.posx+b.meretx, b.posy, a) ||
		atfedBenne(a.posx, a.posy+a.meretz, b) || atfedBenne(b.posx, b.posy+b.meretz, a) || atfedBenne(a.posx+a.meretx, a.posy+a.meretz, b) || atfedBenne(b.posx+b.meretx, b.posy+b.meretz, a)

/**
 * A table with an open order cannot be deleted. Otherwise it is only marked and hidden;
 * mentes_Click writes valid = 0, or skips a -1 row entirely.
 */
private fun asztaltorles_Click()
{
	val aktasztal=aktivasztal?:return
	if(statusok.containsKey(aktasztal.asztalid))
		App.uzenet(this, App.szava("Az asztalon nyitott rendelés van!"), null)
	else
	{
		aktasztal.torlendo=1
		aktasztal.kellment=1
		aktasztal.lathato = false
		asztalvalaszt(null)
	}
}

    /**
     * Saves every row marked kellment in one transaction and leaves edit mode on success. With
     * nothing to save it only leaves edit mode; on failure it reports the error, rolls back and
     * stays in edit mode with the edits still marked.
     */
    private fun mentes_Click() {
        try {
            var kellmentes = false
            for(rekord in asztalok) {
                if(rekord.kellment == 1) {
                    kellmentes = true
                    break
                }
            }
            if(!kellmentes) {
                asztalterkepszerkesztes_Click()
                return
            }
            val adatb = adatbazis.kapcsolat()
            adatb.beginTransaction()
            try {
                var maxid = 0L
                for (rekord in asztalok) {
                    if (rekord.kellment == 1) {
                        // A table created and deleted before saving (-1 and torlendo) never
                        // reaches the database.
                        if (rekord.asztalid != -1L || rekord.torlendo != 1) {
                            // An atulkeres of 0 and an empty permission string are stored as NULL.
                            val atulkeres: Int? = if (rekord.atulkeres == 0) null else 1
                            val jogszintek: String? = if (rekord.jogszintek == "") null else rekord.jogszintek
                            // Deletion is a soft delete: valid becomes 0, and the loader shows
                            // valid = 0 tables only while they still have an open order.
                            val aktiv = if (rekord.torlendo == 1) 0 else 1
                            if (rekord.asztalid == -1L) {
                                // The highest id is read once per save and then counted up, so two
                                // new tables after max 40 get 41 and 42.
                                if(maxid == 0L) {
                                    maxid = globals.maxid("asztal", adatb)
                                }
                                maxid++
                                adatbazis.ExecuteNonQuery(
                                    adatb, "INSERT INTO asztal (asztalid, nev, szek, alakzat, posx, posy, meretx, meretz, emelet, valid, gep_id, avip_id, jogszintek, atulkeres, nincsszerviz) VALUES  (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                    maxid,
                                    App.ekezetconvert_vissza(rekord.nev),
                                    rekord.szekszam,
                                    rekord.alakzat,
                                    rekord.posx + 5,
                                    rekord.posy + 68,
                                    rekord.meretx,
                                    rekord.meretz,
                                    rekord.emelet,
                                    aktiv,
                                    App.gepid,
                                    rekord.avip_id,
                                    jogszintek,
                                    atulkeres,
                                    rekord.nincsszerviz
                                )
                            } else {
                                // syncfel moves 1 to 2 and 3 to 4, while 2, 4 and NULL stay; by
                                // CASE semantics any other value becomes NULL.
                                adatbazis.ExecuteNonQuery(
                                    adatb,
                                    "UPDATE asztal SET syncfel =  CASE WHEN syncfel = 2 THEN 2 WHEN syncfel is null  THEN  null WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END,  nincsszerviz=?, atulkeres=?, nev = ?, szek = ?, alakzat = ?,valid = ?, posx = ?, posy = ?, meretx  = ?, meretz = ?, avip_id = ?, jogszintek=? WHERE  asztalid = " + rekord.asztalid,
                                    rekord.nincsszerviz,
                                    atulkeres,
                                    App.ekezetconvert_vissza(rekord.nev),
                                    rekord.szekszam,
                                    rekord.alakzat,
                                    aktiv,
                                    rekord.posx + 5,
                                    rekord.posy + 68,
                                    rekord.meretx,
                                    rekord.meretz,
                                    rekord.avip_id,
                                    jogszintek
                                )
                            }
                        }
                    }
                }
                // Without this mark, endTransaction in finally rolls every statement back.
                adatb.setTransactionSuccessful()
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
                App.uzenet(this@asztalterkep, App.szava("Sikertelen mentés!"), null)
                // Returning here keeps edit mode and the kellment flags, so the user can retry.
                return
            } finally {
                adatb.endTransaction()
            }
            // Leaving edit mode reloads from the database, so new tables pick up their real ids.
            asztalterkepszerkesztes_Click()
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Opens the floor popup with floors 1..max(highest floor in use, number of stored names),
     * named by emeletnev, and selects the current floor or nothing when that floor is missing.
     */
    internal fun emelszerk_Click() {
        if(jogos.asztalterkep == 0 || emeletablak) {
            return
        }
        try {
            emeletlista.clear()
            val maxemelet = emeletek.maxOrNull() ?: 1
            val emeletszovegek = App.beallitasok?.ertek("emeletnevek") ?: ""
            val emeletszovegsor = if(emeletszovegek.trim() == "") ArrayList<String>() else emeletszovegek.split(',')
            val max = maxOf(maxemelet,  emeletszovegsor.size)
            for (i in 1..max) {
                emeletlista.add(emelettype(i, emeletnev(i)))
            }
            // A snapshot taken at opening: tables moved or added later are not reflected until the
            // popup is opened again.
            asztalosemeletek = ArrayList(asztalok.filter { it.torlendo == 0 }.map { it.emelet }.distinct())
            emeletkijelolt = emeletlista.indexOfFirst{it.emeletid == aktemelet}
            emeletnevmezo = emeletlista.getOrNull(emeletkijelolt)?.emeletnev ?: ""
            emeletablak = true
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    internal fun emeletgrid_Click(i: Int) {
        emeletkijelolt = i
        emeletnevmezo = emeletlista.getOrNull(i)?.emeletnev ?: ""
    }

    // Only a floor above every floor that still has tables can be removed
    private fun emelettorolheto(): Boolean {
        // The selected floor can be removed only when it is above every floor that has non-deleted
        // tables and it is not the last one. With tables on 1 and 2 and four floors, 3 and 4 can
        // go but 2 cannot.
        val rekord = emeletlista.getOrNull(emeletkijelolt) ?: return false
        if(emeletlista.size <= 1) {
            return false
        }
        return asztalosemeletek.all { it < rekord.emeletid }
    }

    /**
     * The new floor is numbered size + 1, gets a default name and is selected.
     */
    internal fun emeletuj_Click() {
        emeletlista.add(emelettype(emeletlista.size + 1, App.szava("Új emelet")))
        emeletgrid_Click(emeletlista.size - 1)
    }

    internal fun emelettorles_Click() {
        if(!emelettorolheto()) {
            return
        }
        val index = emeletkijelolt
        // After removal the floors are renumbered 1..n, so the names of later floors move down one
        // number, and the selection stays at the same position or moves to the new last row.
        emeletlista.removeAt(index)
        for ((i, rekord) in emeletlista.withIndex()) {
            rekord.emeletid = i + 1
        }
        emeletgrid_Click(if(index >= emeletlista.size) emeletlista.size - 1 else index)
    }

    /**
     * Refuses to save while any floor name is blank and selects the first blank one. Otherwise it
     * writes the names comma-joined into the emeletnevek setting with modo 2, updates the
     * in-memory settings, and recomputes the floors.
     */
    internal fun emeletokgomb_Click() {
        for ((i, rekord) in emeletlista.withIndex()) {
            if(rekord.emeletnev.trim() == "") {
                emeletgrid_Click(i)
                return
            }
        }
        try {
            // Without loaded settings nothing is saved and the popup stays open.
            val beallitasok = App.beallitasok?: return
            val ertek = emeletlista.joinToString(",") { it.emeletnev }
            val adatb = adatbazis.kapcsolat()
            // True when the setting row already exists, which chooses UPDATE over INSERT.
            val var_id_kell = adatbazis.ExecuteReader(adatb, "SELECT var FROM settings WHERE var = 'emeletnevek'").use {
                it.moveToFirst()
            }
            if(var_id_kell) {
                adatbazis.ExecuteNonQuery(adatb, "UPDATE settings SET modo = 2, value = ? WHERE var = 'emeletnevek'", App.ekezetconvert_vissza(ertek))
            } else {
                adatbazis.ExecuteNonQuery(adatb, "INSERT INTO settings (var, value, modo) VALUES ('emeletnevek', ?, 2)", App.ekezetconvert_vissza(ertek))
            }
            beallitasok["emeletnevek"] = ertek
            emeletablak = false
            emeletfeltolt()
            valtozas++
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Called every fifth second by the surface loop; it runs the full reload.
     */
    fun asztalstatus() {
        asztalfeltolt()
    }

    /**
     * Without search, the current floor's tables plus every virtual table. With search, all floors
     * and virtual tables whose name contains the text, ignoring accents and case; blank text lists
     * everything.
     */
    private fun listaasztalok(): List<listaasztal> {
        val kulcsszavak = globals.ekezetcsere(keresoszoveg).lowercase().trim()
        return (if(!kereses) {
            asztalok.filter { it.emelet == aktemelet }
        } else {
            asztalok.filter {
                kulcsszavak == "" || globals.ekezetcsere(it.nev).lowercase().contains(kulcsszavak)
            }
        }.map {
            val status = statusok.get(it.asztalid)
            // A table with no open order gets status 0 and a null order id.
            listaasztal(it.asztalid, it.nev, status?.first ?: 0, status?.second)
        } + virtualisok.filter {
            !kereses || kulcsszavak == "" || globals.ekezetcsere(it.nev).lowercase().contains(kulcsszavak)
        })
    }

    /**
     * Opens a table or a virtual order. A negative id opens the order directly; a physical table
     * reads its permissions, service flag and VIP fresh from the database, asks the VIP PIN,
     * checks permissions, and then opens with the two permission flags.
     */
    internal fun asztalbelep(asztalid: Long, asztalrendelesid: Long?) {
        try {
            if(asztalid < 0) {
                if(asztalrendelesid != null) {
                    termekfelutes.megnyit(this, asztalrendelesid, 0L, 0, 1, 1)
                }
                return
            }

            var jogszintek = ""
            var nincsszerviz = 0
            val avip_id = adatbazis.ExecuteReader(
                    adatbazis.kapcsolat(),
                    "SELECT IFNULL(asztal.jogszintek, '') as jogszintek, IFNULL(asztal.nincsszerviz, 0) as nincsszerviz, asztal.avip_id as avip_id FROM asztal WHERE asztal.asztalid = ?",
                    asztalid
            ).use {
                if (it.moveToFirst()) {
                    jogszintek = adatbazis.mezo(it, "jogszintek")
                    nincsszerviz = egesz(adatbazis.mezo(it, "nincsszerviz"), 0)
                    // The use block returns the VIP id, so an unknown table id leaves the defaults
                    // and opens with no VIP check.
                    adatbazis.mezo(it, "avip_id",).toDoubleOrNull()?.toLong()
                } else {
                    null
                }
            }

            vippinellenorzes(avip_id) {
                val jogcafok = asztaljogellenorzes(jogszintek) ?: return@vippinellenorzes
                termekfelutes.megnyit(this, -1L, asztalid, nincsszerviz, jogcafok[0], jogcafok[1])
            }
        } catch(e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    // ─── PIN ellenőrzés ───

    private fun vippinellenorzes(avipId: Long?, folytat: () -> Unit) {
        // A table without a VIP opens at once. When the VIP has no card with a PIN, pinkod stays
        // empty and pinkeres continues without asking.
        if (avipId == null) { folytat(); return }

        var vipnev = ""; var pinkod = ""
        adatbazis.ExecuteReader(adatbazis.kapcsolat(),
            "SELECT IFNULL(pin, '') as pin, IFNULL(nev, '') as nev FROM vip_kartya " +
            " JOIN vip_ugyfel ON ugyfelid = ugyfel_id " +
            " JOIN vip_szemely ON szemelyid = szemely_id " +
            " WHERE IFNULL(pin, '') != '' AND ugyfel_id = ?", avipId).use { cursor ->
            while (cursor.moveToNext()) {
                // With several cards holding a PIN, the last row read wins.
                pinkod = adatbazis.mezo(cursor, "pin").trim()
                vipnev = App.ekezetconvert(adatbazis.mezo(cursor, ""))
            }
        }

        pinkeres(App.szava("Kérem adja meg a pin kódot") + if (vipnev != "") " ($vipnev)" else "", pinkod, folytat)
    }

    /**
     * Shows a modal numeric password dialog. Ok or the keyboard's Done compares the trimmed input
     * with pinkod: a match runs folytat, a mismatch shows an error and stops, and Mégsem stops
     * silently.
     */
    private fun pinkeres(cim: String, pinkod: String, folytat: () -> Unit) {
        if (pinkod == "") { folytat(); return }  // Nincs PIN beállítva → ellenőrzés kihagyása

        val pinedit = android.widget.EditText(this).apply {
            isSingleLine = true
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            imeOptions = android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI or android.view.inputmethod.EditorInfo.IME_ACTION_DONE
        }

        val input = android.widget.FrameLayout(this).apply {
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, pad / 2)
            addView(pinedit)
        }

        // Not cancelable, so only the buttons or the Done key close it.
        val dialog = android.app.AlertDialog.Builder(this)
            .setTitle(cim)
            .setView(input)
            .setPositiveButton(App.szava("")) { _, _ -> pinkeresOk(pinedit, pinkod, this, folytat) }
            .setNegativeButton(App.szava("Mégsem"), null)
            .setCancelable(false)
            .create()

        // The Done key does not close an AlertDialog by itself, so the handler dismisses it before
        // checking.
        pinedit.setOnEditorActionListener { _, actId, _ ->
            if (actId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                dialog.dismiss()
                pinkeresOk(pinedit, pinkod, this, folytat)
                true
            } else false
        }

        teljeskepernyosmutat(dialog)
        billentyuzetfel(dialog, pinedit)
    }

    private fun pinkeresOk(pinedit: android.widget.EditText, pinkod: String, asztalterkep1: asztalterkep, folytat: () -> Unit) {
        if (pinedit.text.toString().trim() != pinkod) {
            App.uzenet(asztalterkep1, App.szava("Hibás pin kód!"), null)
            return
        }
        folytat()
    }

    // ─── Jogosultság-ellenőrzés ───
    // Három szakasz:
    // [0]: ha benne van a felhasználó jogszintje → nincs jogosultság (null)
    // [1], [2]: 1, ha benne van a jogszint vagy a szakasz üres, különben 0
    // Ha nincs pontosan három szakasz: [1, 1]

    private fun asztaljogellenorzes(jogszintek: String): IntArray? {
        if (jogszintek == "") return intArrayOf(1, 1)
        val reszek = jogszintek.split(*charArrayOf())
        if (reszek.size != 3) return intArrayOf(1, 1)

        // The user's level is compared as text with each comma-separated entry, so level 1 does
        // not match an entry of 10.
        val igenny = globals.jogszint.toString()
        // Both flags start at 1, so a section that is empty or names the user's level grants that
        // right.
        var ellen = IntArray(2) { 1 }

        for (i in 0 until 3) {
            val lenne = reszek[i].split(',').contains(igenny)
            when (i) {
                // A no-access match shows a message and stops, so the table is not opened.
                0 -> if (lenne) { App.uzenet(this, App.szava("Nincs jogosultsága!"), null); return null }
                1 -> ellen[0] = if (lenne || reszek[i] == "") 1 else 0
                2 -> ellen[1] = if (lenne || reszek[i] == "") 1 else 0
            }
        }
        return ellen
    }

    // ─── Új virtuális asztal ───

    private fun ujvirtualis(nev: String) {
        var sql = ""
        try {
            // A blank name does nothing.
            val nev1 = nev.trim(); if (nev1 == "") return

            val db = adatbazis.kapcsolat()

            sql = "SELECT asztalrendelesid FROM asztal_rendeles WHERE status IS NULL AND virt_nev = ?"
            var virtualisid = adatbazis.ExecuteReader(db, sql, App.ekezetconvert_vissza(nev1)).use { cursor ->
                if (cursor.moveToFirst()) adatbazis.mezo(cursor, "asztalrendelesid").toDouble().toLong() else -1L
            }
            var ujvirt = virtualisid

            if (virtualisid == -1L) {
                val mz = globals.forgalommezok ?: return
                // The new order id is the in-memory counter plus one: 500 gives 501. The counter
                // is advanced only once the transaction is marked successful.
                ujvirt = mz.asztal_rendeles + 1
                if (App.aktmunkanap == -1L || App.aktmuszak == -1L) {
                    App.uzenet(this, App.szava("Nincs nyitott munkanap!"), null); return
                }
                val beallitasok1 = App.beallitasok ?: return

                db.beginTransaction()
                try {
                    // The service charge is set only when auto_szerviz is "1"; otherwise it is 0.
                    val szervizdij = if (beallitasok1.ertek("auto_szerviz") == "1") App.pultszervizdij(App.helyszin) else 0.0

                    sql = "INSERT INTO asztal_rendeles (asztalrendelesid, virt_nev, szekszam, asztal_id, kezdoido, gep_id," +
                          "munkanap_id, rendeles_user_id,  helyszin_id, szervizdij, aktivelvitel) VALUES " +
                          " (?, ?, '0', null, ?, ?, ?, ?, ?, ?, ?)"
                    // The order has seat count '0' and no table, and aktivelvitel is 1 only in
                    // takeaway mode, otherwise NULL.
                    adatbazis.ExecuteNonQuery(db, sql, ujvirt, App.ekezetconvert_vissza(nev1), globals.curtime(), App.gepid,
                        App.aktmunkanap, globals.userid, App.helyszin, Math.ToString(szervizdij), if (beallitasok1.elviteles == 1) 1 else null)

                    db.execSQL("UPDATE szinkron SET asztal_rendeles = '$ujvirt'")

                    val log = fruitlogtype(); log.tipus = "nyitas"; log.hivatkozas_id = ujvirt
                    log.asztal_rendeles_id = ujvirt; log.asztal_id = null; App.fruigloginsert(log, db)

                    db.setTransactionSuccessful()
                    mz.asztal_rendeles = ujvirt
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                    // -1 stops the order from being opened after the rollback.
                    ujvirt = -1
                } finally {
                    db.endTransaction()
                }
            }

            if (ujvirt != -1L) termekfelutes.megnyit(this, ujvirt, 0L, 0, 1, 1)
        } catch (e: Exception) {
            // The failing SQL text goes into the error log for diagnosis.
            globals.hiba(sql + e.message + globals.stacktrace(e))
        }
    }

    // ─── Gombkattintás kezelő függvények ───

    private fun addclick() {
        try {
            val virtname = EditText(this).apply {
                isSingleLine = true; inputType = android.text.InputType.TYPE_CLASS_TEXT
                imeOptions = android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI or android.view.inputmethod.EditorInfo.IME_ACTION_SEND
            }
            val input = android.widget.FrameLayout(this).apply {
                val pad = (20 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad / 2, pad, pad / 2); addView(virtname)
            }

            val dialog = android.app.AlertDialog.Builder(this)
                .setTitle(App.szava("Kérem adja meg az új virtuális asztal nevét!"))
                .setView(input)
                .setPositiveButton(App.szava("")) { _, _ -> if (virtname.text.toString().trim() != "") ujvirtualis(virtname.text.toString()) }
                .setNegativeButton(App.szava("Mégsem"), null).setCancelable(false).create()

            // Send does not dismiss the dialog by itself, hence the explicit dismiss.
            virtname.setOnEditorActionListener { _, actId, _ ->
                if (actId == EditorInfo.IME_ACTION_SEND) {
                    dialog.dismiss()
                    if (virtname.text.toString().trim() != "") ujvirtualis(virtname.text.toString())
                    true
                } else false
            }

            teljeskepernyosmutat(dialog)
            billentyuzetfel(dialog, virtname)
        } catch (e: Exception) { globals.hiba(e.message + globals.stacktrace(e)) }
    }

    private fun keresesclick(be: Boolean) {
        // Turning search on or off always clears the search text, so the list starts unfiltered.
        kereses = be; keresoszoveg = ""
        pref().edit().putInt("", if (be) 1 else 0).apply()
    }

    /**
     * Saves the floor to preferences so onResume returns to it; the pager follows through its
     * LaunchedEffect on aktemelet.
     */
    internal fun emeletvalt(emelet: Int) {
        if (aktemelet == emelet) return
        aktemelet = emelet
        pref().edit().putInt("aktemelet", emelet).apply()
    }

    /**
     * The name comes from the floor's position in emeletnevek, trimmed, and missing or blank
     * entries use fixed defaults. With "Terasz,,Pince", floor 1 is Terasz, floor 2 I. emelet,
     * floor 3 Pince and floor 6 "6. emelet".
     */
    private fun emeletnev(emelet: Int): String {
        val nevek = (App.beallitasok?.ertek("emeletnevek") ?: "")
            .split(',').map { it.trim() }
        return if (emelet - 1 in nevek.indices && nevek[emelet - 1] != "") nevek[emelet - 1]
        else when (emelet) {
            1 -> "Földszint"
            2 -> "I. emelet"
            3 -> "II. emelet"
            4 -> "III. emelet"
            5 -> "Kert"
            else -> "$emelet. emelet"
        }
    }

    // Draws the table map surface: top bar, floor and menu rows or the search row,
    // the table list or the edit panel, the extra panel and the floor edit popup.
    @Composable
    private fun asztalterkepfelulet() {
        // Refreshes the clock line and online state every second, table status every 5 seconds.
        LaunchedEffect(Unit) {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            var i = 0
            while (true) {
                tora = format.format(Date()) + "\n" + App.helyszinnev + " / T" + App.gepid + " / " + globals.username
                // A missing sync service counts as offline.
                online = App.szinkronszerv?.onlinee() == 1
                // Every fifth one-second pass reloads the tables, which refreshes the cell
                // colours.
                if (++i % 5 == 0) {
                    asztalstatus()
                }
                delay(1000L)
            }
        }
        // Read so that the surface recomposes when it changes.
        valtozas
        // Back is taken over only while something can be closed, in this order: the extra tip
        // panel, the floor popup, then edit mode; otherwise the system back applies.
        BackHandler(extraborform != null || emeletablak || szerkesztes) {
            if (extraborform != null) {
                extraborform = null
            } else if (emeletablak) {
                emeletablak = false
            } else {
                // Back in edit mode leaves it without saving, so unsaved edits are lost.
                asztalterkepszerkesztes_Click()
            }
        }
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF333333))
                    .then(if (szerkesztes) Modifier.imePadding() else Modifier)
            ) {
                felsosav()
                Spacer(Modifier.height(2.dp))
                if (!kereses) {
                    emeletsor()
                    // The map takes 40 and the lower area 50 of the remaining height.
                    Box(modifier = Modifier.fillMaxWidth().weight(40f)) {
                        terkeplapozo()
                    }
                    menusor()
                } else {
                    keresosor()
                }
                if (szerkesztes) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(50f)
                            .background(Color(0xFFCBCCCC))
                    ) {
                        asztalterkepszerkesztespanel()
                    }
                } else {
                    // Outside edit mode the list recomputes from listaasztalok on each
                    // recomposition, which follows the search text and the valtozas bumps.
                    LazyColumn(modifier = Modifier.fillMaxWidth().weight(50f)) {
                        // Tables are listed three per row.
                        val list = listaasztalok().chunked(3)
                        items(list.size) { index ->
                            Row(modifier = Modifier.fillMaxWidth()) {
                                for (asztal in list[index]) {
                                    Box(modifier = Modifier.weight(1f).height(50.dp).padding(1.dp)) {
                                        listacella(asztal)
                                    }
                                }
                                // A short last row keeps the cell width of the full rows.
                                for (i in list[index].size until 3) {
                                    Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }
            }
            // Drawn after the column, so the extra tip panel covers it; the floor popup comes
            // last, on top.
            extraborform?.felulet()
            popupanim(emeletablak) {
                emeletszerkesztesablak()
            }
        }
    }

    @Composable
    private fun felsosav() {     
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 5.dp, bottomStart = 5.dp))
                .background(Color(0xFFCBCCCC))
                ,
            contentAlignment = Alignment.TopStart
        ) {
            // The two lines of the clock text are shown centred, with no wrapping and cut with an
            // ellipsis.
            val szoveg = tora
            Text(
                 text = szoveg,
                 modifier = Modifier
                     .align(Alignment.Center)
                     .padding(horizontal = 70.dp, vertical = 0.dp),
                 color = Color.Black,
                 fontSize = 13.sp,
                 fontWeight = FontWeight.Bold,
                 textAlign = TextAlign.Center,  lineHeight = 15.sp,                 
                 overflow = TextOverflow.Ellipsis,
                 softWrap = false,
                 maxLines = 2  )
             
             // online/offline jelző, kattintásra kijelentkezés ablak
             Image(painter = painterResource(id = if(online) R.drawable.fruiton else R.drawable.fruitoff), contentDescription = null, modifier = Modifier
                 .align(Alignment.CenterStart)
                 .padding(start = 10.dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
                 .size(width = 34.dp, height = 40.dp).nemvillanokatt {
				// The fruit icon opens the logout popup.
				logoutablak=true
			})  

            // Exit-nav 60x40, jobbra igazítva
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(5.dp)
                    .width(60.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFF73736F))
                                        .nemvillanokatt { finish() },
                contentAlignment = Alignment.Center
            ) {
                // The arrow button on the right closes the map screen.
                Image(painterResource(R.drawable.ic_visszanyil), contentDescription = null, modifier = Modifier.size(24.dp))
            }
        }
    }

    /**
     * One pager page per entry of emeletek, kept in step with aktemelet in both directions:
     * swiping calls emeletvalt, and a changed aktemelet scrolls the pager.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun terkeplapozo() {
        // indulás: aktuális emelet pozíciója (fallback: 0)
        val initialPage = emeletek.indexOf(aktemelet).coerceAtLeast(0)
        // The page count is read from emeletek each time, so adding floors adds pages.
        val pagerState = rememberPagerState(initialPage = initialPage) { emeletek.size }
        val scope = rememberCoroutineScope()

        // lapozás → aktemelet frissítés
        LaunchedEffect(pagerState) {
            // Each settled page switches to its floor through emeletvalt, which also saves it
            // (pref aktemelet). A page with no entry in the list leaves the floor as it is.
            TerkeplapozoCoroutine(pagerState, this@asztalterkep)()
        }

        // aktemelet/emeletek változás → lapozás
        LaunchedEffect(aktemelet, emeletek.size) {
            val idx = emeletek.indexOf(aktemelet)
            // The current-page check stops a swipe-driven change from scrolling the pager again.
            if (idx >= 0 && idx != pagerState.currentPage) {
                scope.launch { TerkeplapozoScrollCoroutine(pagerState, idx)() }
            }
        }

        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize()
        ) { page ->
            val emelet = emeletek.getOrNull(page) ?:1
            BoxWithConstraints(modifier = Modifier
				.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                val asztalmennyi = asztalok.count { it.emelet == emelet }
				 
                // The keys restart the effect when the page's floor or table count changes,
                // toggling the flag off and on again.
                DisposableEffect(emelet, asztalmennyi) {
                    isLayoutDone = true
                    onDispose { isLayoutDone = false }
                }
                // the tables of this floor on the floor plan
                with(AsztalterkepEmeletContent(this@asztalterkep, emelet)) { Content() }
            }
        }
    }

    // Egy asztal kirajzolása a térképen: pozíció, méret, gesztusok és felirat
    @Composable
    internal fun terkepasztal(asztal: asztaltypealap, arany: Float) {
        // Read so the table recomposes after reloads, which refresh statusok.
        val tmp = valtozas // rekomponálás miatt
        // Status 0 for tables without an open order.
        val statusz = statusok[asztal.asztalid]?.first ?: 0

        val suruseg = LocalDensity.current.density

        // Map units are scaled by arany into dp: posx 100 with arany 1.5 is placed at 150 dp.
        val m = Modifier
                    .offset(x = (asztal.posx * arany).toFloat().dp, y = (asztal.posy * arany).toFloat().dp)
                    .size(width = (asztal.meretx * arany).dp, height = (asztal.meretz * arany).dp)
        // In edit mode a press or tap selects the table and a drag moves it; outside edit mode a
        // tap opens it through asztalbelep.
        val m2 = if (szerkesztes)
                    // Keyed on the table and scale, so the gesture handlers restart with the
                    // current values when either changes.
                    m.pointerInput(asztal,arany) {
                        detectTapGestures(
                            onPress = { TerkepasztalPressCoroutine(this@asztalterkep, asztal)(this, it) },
                            onTap = TerkepasztalTapAction(this@asztalterkep, asztal)
                        )
                    }.pointerInput(asztal,arany) {
                        // A 30 px drag at density 3 and arany 2 moves the table 5 map units; the table
                        // stays on the map and is marked for saving.
                        detectDragGestures(
                            onDragStart = { aktivasztal = asztal },
                            onDrag = TerkepasztalDragAction(asztal, arany, suruseg, this@asztalterkep)
                        )
                    }
                else m.nemvillanokatt { asztalbelep(asztal.asztalid,null) }
        Box(
            contentAlignment = Alignment.Center,
            modifier = m2
        ) {
            // The selected table is tinted only in edit mode.
            asztalalak(asztal.alakzat,statusz,arany,if (szerkesztes && aktivasztal == asztal) Color(0xB0752867) else null)
            Text(
                text = asztal.nev,
                color = Color.White,
                textAlign = TextAlign.Center,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
            )
        }
    }

    @Composable
    private fun emeletsor() {
        // With one floor the row is shown only in edit mode, where it gives access to the floor
        // popup.
        if ((emeletek.size <= 1) && !szerkesztes) return
        // Ha csak egy emeletünk van, csak akkor jelenítjük meg, ha szerkesztünk
        Row(modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .padding(horizontal = 5.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // One dot per floor, highlighted for the current one; a tap switches floors.
            for (e in emeletek) {
                Box(modifier = Modifier
                    .padding(end = 5.dp)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(Color(if (e == aktemelet) 0xFFFF4081 else 0xFF555555))
                    .border(1.dp, Color.Black, CircleShape)
                    .nemvillanokatt { emeletvalt(e) })
            }
            Text(emeletnev(aktemelet), modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp)
                .pointerInput(Unit) {
                    // The edit check sits inside the handlers because pointerInput(Unit) keeps the
                    // first handlers across recompositions, and szerkesztes is read at tap time.
                    // Double tap and long press both open the floor editor.
                    detectTapGestures(
                        onDoubleTap = { if (szerkesztes) emelszerk_Click() },
                        onLongPress = { if (szerkesztes) emelszerk_Click() })
                }, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp,
                textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
    @Composable
    private fun menusor() {
        // The add, search, extra tip, admin and settings buttons are disabled while editing, and
        // some also need their own right.
        var en = !szerkesztes
        Row (modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp, bottom = 1.dp)
            .height(50.dp),
            verticalAlignment = Alignment.Top) {

            szurkegomb(R.drawable.ic_plus,Modifier
                .weight(0.5f)
                .padding(end = 1.dp),en) { addclick() }

            szurkegomb(R.drawable.ic_search,Modifier
                .weight(0.5f)
                .padding(end = 1.dp),en) { keresesclick(true) }

           szurkegomb(R.drawable.ic_extraborravalo,Modifier
                .weight(0.5f)
                .padding(end = 1.dp),en && (jogos.extraborravalo!=0)) { extraborravalo_Click() }

            szurkegomb(R.drawable.adminvektor,Modifier
                .weight(0.5f)
                .padding(end = 1.dp),en && (jogos.admin!=0)) { adminclick() }

            szurkegomb(R.drawable.fogasvektor,Modifier
                .weight(0.5f)
                .padding(end = 1.dp),en && (jogos.beallitasok!=0)) { beallitasokclick() }

            // The edit button needs only the map editing right and stays highlighted while edit
            // mode is on.
            szurkegomb(R.drawable.szerkesztesfeher,Modifier
                .weight(0.5f),jogos.asztalterkep!=0,szerkesztes) { asztalterkepszerkesztes_Click() }
        }
    }

    /**
     * Kisebb, szürke gombot csinál
     */
    @Composable
    private fun szurkegomb(
        ikon: Int,
        modifier: Modifier = Modifier,
        aktiv: Boolean = true,
        kiemelt: Boolean = false,
        katt: () -> Unit
    ) {
        // A highlighted button uses the active gradient; otherwise dark grey when active and light
        // grey when disabled.
        val szin = if (kiemelt)
            fruitszin.feketeGombAktiv2
        else
            SolidColor(Color(if (aktiv) 0xFF73736F else 0xFFACACAC))
        Box(
            modifier
                .fillMaxHeight()
                .background(szin)
                // inactive buttons ignore clicks
                .nemvillanokatt(remember(aktiv, katt) { { if (aktiv) katt() } }),
            Alignment.Center
        ) {
            Image(
                painterResource(ikon),
                null,
                Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )
        }
    }

    private fun extraborravalo_Click() {
        try {
            // The right is checked again here, not only through the button's enabled state.
            if (jogos.extraborravalo == 0)
                return
            extraborform = extrabor(this, {
                extraborform = null
            })
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    private fun beallitasokclick() {
        beallitasok.megnyit(this)
    }

    private fun adminclick() {
        admin.megnyit(this)
    }

    /**********
     *
     *  Szerkesztő panel
     *
     */

    @Composable
    private fun asztalterkepszerkesztespanel(){ // a szerkesztő panel tartalma a kiválasztott fültől és asztaltól függ
        // The tab row, the selected tab's page and the Új asztal / Törlés / Mentés buttons,
        // stacked top to bottom.
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            // szerkesztési eszközök menüsora
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ){
                ful(
                    App.szava("Alap beállítások"),
                    1,
                    aktszuro == 1,
                    Modifier.weight(1f),
                    { szuro_Click(1) }
                )
                Box( Modifier
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF333333)))
                // The middle tab is aktszuro 3 (permissions), and the right tab is aktszuro 2
                // (staff/VIP).
                ful(
                    App.szava("Jogosultságok"),
                    2,
                    aktszuro == 3,
                    Modifier.weight(1f),
                    { szuro_Click(3) }
                )
                Box( Modifier
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF333333)))
                ful(
                    App.szava("Személyzet"),
                    3,
                    aktszuro == 2,
                    Modifier.weight(1f),
                    { szuro_Click(2) }
                )
            }
            Box( Modifier
                .weight(1f)
                .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ){
                // The permission and VIP tabs need a selected table; the basic tab shows with
                // disabled fields instead.
                if((aktivasztal == null) && (aktszuro != 1))
                    Text(
                        text = App.szava("Válasszon asztalt a térképen!"),
                        Modifier.align(Alignment.Center).padding(10.dp),
                        color = fruitszin.sotetszurke,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                else
                    when(aktszuro){
                        1 -> asztalszerk1()
                        2 -> asztalszerk2()
                        3 -> asztalszerk3()
                    }
            }
            // asztal műveletek kezelését segítő gombok sora
            Row( modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ){
                Box(modifier = Modifier
                    .weight(1f)
                    .padding(end = 3.dp),
                    contentAlignment = Alignment.TopStart
                ){ FeketeGomb (
                    App.szava("Új asztal"),
                    true,
                    0,
                    45,
                    false,
                    15,
                    katt = { ujasztal_Click() }
                ) }
                Box(modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 2.dp),
                    contentAlignment = Alignment.TopStart
                ){
                    // Törlés is enabled only with a selected table.
                    FeketeGomb(
                        App.szava("Törlés"),
                        aktivasztal != null,
                        0,
                        45,
                        false,
                        15,
                        katt = { asztaltorles_Click() }
                    ) }
                Box(modifier = Modifier
                    .weight(1f)
                    .padding(start = 3.dp),
                    contentAlignment = Alignment.TopStart
                ){ FeketeGomb (
                    App.szava("Mentés"),
                    true,
                    0,
                    45,
                    false,
                    15,
                    katt = { mentes_Click() }
                )
                }
            }
        }
    }

    // Editor panel of the selected table: shape picker, name, seat count, size and service charge.
    @Composable
    private fun asztalszerk1(){
        // A local copy, so each composition of the panel works with the table selected at that
        // moment.
        val aktivasztal = this.aktivasztal
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 5.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){
          Row(modifier = Modifier.fillMaxWidth().height(48.dp).padding(top = 3.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){
              // Seven shape choices, 1 to 7; the current shape is framed in red.
              for (j in 1 until 8) {
                    val kivalaszt = (aktivasztal != null) && (aktivasztal!!.alakzat == j)
                    Box(modifier = Modifier.weight(1f).fillMaxHeight().padding(1.dp).let { it ->
                        if (kivalaszt) it.border(width = 3.dp, color = Color(0xFFD40030))
                        else it }.nemvillanokatt(AsztalAlakzatValt(aktivasztal, j)), contentAlignment = Alignment.TopStart) { asztalalak(alakzat = j, status = 1, 0.3f) }
                }
                  }
            // Every keystroke renames the selected table and marks it for saving.
            bevitelimezo(cimke = App.szava("Asztal neve:"), ertek = asztalnev, valtozas = {asztalnev = it
                if (aktivasztal != null) {
                        aktivasztal!!.nev = asztalnev
                        aktivasztal!!.kellment = 1
                    } },enabled = aktivasztal != null, modifier = Modifier.fillMaxWidth(), rendez = TextAlign.Start)
            // Non-digits are dropped, so "1a2" becomes "12"; an empty field changes nothing in the
            // table.
            bevitelimezo(cimke = App.szava("Székek száma:"), ertek = szekszam, valtozas = {
                var seged = ""
                for (p in it) if (p.isDigit()) seged += p
                szekszam = seged
                val sz = szekszam.toIntOrNull()
                if ((aktivasztal != null) && (sz != null)) {
                    aktivasztal!!.szekszam = sz
                    aktivasztal!!.kellment = 1
                } },enabled = aktivasztal != null, modifier = Modifier.fillMaxWidth(), tipus = KeyboardType.Number,
                rendez = TextAlign.Start)
            // Each press steps the size by 2 units through meretvaltas, within its limits.
            meretsor(App.szava("Vízszintes méret:"), { meretvaltas(-1, 0) }, { meretvaltas(1, 0) })
            meretsor(App.szava("Függőleges méret:"), { meretvaltas(0, -1) }, { meretvaltas(0, 1) })
                Row(modifier = Modifier.fillMaxWidth().padding(top = 5.dp, bottom = 5.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically){
                    Text(text = App.szava("Szervizdíj:"), modifier = Modifier.weight(1f),
                        color = fruitszin.sotetszurke, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // Van means nincsszerviz 0 and Nincs means 1; the active choice is
                    // highlighted.
                    FeketeGomb(App.szava("Van"), aktivasztal != null, 80, 40, nincsszerviz == 0,
                        15) { nincsszerviz_SelectionChange(0) }
                    Spacer(Modifier.width(5.dp))
                    FeketeGomb(App.szava("Nincs"), aktivasztal != null, 80, 40, nincsszerviz == 1,
                        15) { nincsszerviz_SelectionChange(1) } }
        }
    }

/**
 * Writes the service flag both to the screen mirror and to the table, and marks the table for
 * saving.
 */
private fun nincsszerviz_SelectionChange(nn:Int){
    val asztal=aktivasztal ?: return
    nincsszerviz=nn
   asztal.nincsszerviz=nn
    asztal.kellment=1
}
  @Composable
  private fun meretsor(cimke:String,minusz:()->Unit,plusz:()->Unit){
    Row(Modifier.fillMaxWidth().padding(top=5.dp),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically,){
      Text(text=cimke,Modifier.weight(1f),fontSize=16.sp,fontWeight=FontWeight.Bold,color=fruitszin.sotetszurke)
      FeketeGomb("-",aktivasztal!=null,80,40,false,18,true,false,false,false,false,false,false){minusz()}
      Spacer(Modifier.width(5.dp))
      FeketeGomb("+",aktivasztal!=null,80,40,false,18,true,false,false,false,false,false,false){plusz()}
      }
  }
@Composable  
private fun asztalszerk2(){
  Column(Modifier.fillMaxSize().padding(horizontal=5.dp),Arrangement.Top,Alignment.Start){
    // The VIP filter text field.
    bevitelimezo ("",vipkereso,Modifier.fillMaxWidth(),helyorzo=szava("Keresés"),rendez=TextAlign.End,kep=hu.ixsavan.fruitmobil.R.drawable.szurimage,valtozas={vipkereso=it})
    // accent-insensitive, case-insensitive search on the VIP names
    val s = globals.ekezetcsere(vipkereso).lowercase().trim()
    // The filter runs on every recomposition from the VIP search text; an empty text keeps every
    // row.
    val list: MutableList<viptype> = ArrayList<viptype>(viplista.filter { if(s.isEmpty())true else  (globals.ekezetcsere(it.nev).lowercase().contains(s)) })
  // One row per VIP customer, the selected one highlighted; a tap asks for that VIP's PIN and
  // then reserves the table for it (viplist_Click).
  LazyColumn(Modifier.fillMaxSize(), content = AsztalVipLista(list, this@asztalterkep))
}
}

    // 3. szerkesztői lap tartalma: asztaljogosultságok és a tulajdonságkérés kapcsolója
    @Composable
    private fun asztalszerk3() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                jogfejlec(App.szava("Jogosultsági szintek"), 49f, TextAlign.Start)
                jogfejlec(App.szava("Nincs joga"), 27f, TextAlign.Center)
                jogfejlec(App.szava("Rendelés"), 27f, TextAlign.Center)
                jogfejlec(App.szava("Fizetés"), 27f, TextAlign.Center)
            }
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // one row per permission level: its name and the three toggles
                items(asztaljogok.size) { AsztalJogSor(this@asztalterkep)(this, it) }
            }
            // The checkbox sets the mirror and the table together and marks it for saving; with no
            // table selected it is disabled.
            checkbox2(App.szava("Ne kérjen tulajdonságokat"), atulkeres, aktivasztal != null, 40) { z ->
                aktivasztal.let {
                    if (it != null) {
                        atulkeres = z
                        it.atulkeres = if (z) 1 else 0
                        it.kellment = 1
                    }
                }
            }
        }
    }

    @Composable
    private fun RowScope.jogfejlec(szoveg: String, suly: Float, igazitas: TextAlign) {
        Text(
            modifier = Modifier.weight(suly),
            text = szoveg,
            color = fruitszin.sotetszurke,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = igazitas
        )
    }

    @Composable
    fun RowScope.jogkocka(be: Boolean, suly: Float, katt: () -> Unit) {
        // A toggle cell of the permission grid, filled red when on.
        Box(
            modifier = Modifier
                .weight(suly)
                .fillMaxHeight()
                .padding(horizontal = 6.dp, vertical = 5.dp)
                .background(if (be) Color(170, 20, 20, 255) else Color.Transparent)
                .border(1.dp, Color(150, 150, 150))
                .nemvillanokatt { katt() }
        )
    }

    // One tab button: tipus 1 rounds the top-left corner, 3 the top-right one;
    // an active tab gets the lighter gradient.
    @Composable
    private fun ful(szoveg: String, tipus: Int, aktiv: Boolean, modifier: Modifier, katt: () -> Unit) {
        // tipus 1 rounds the top-left corner and 3 the top-right; any other value is square.
        val shape = when (tipus) {
            1 -> RoundedCornerShape(topStart = 5.dp)
            3 -> RoundedCornerShape(topEnd = 5.dp)
            else -> RoundedCornerShape(0.dp)
        }
        val backgroundColor = if (aktiv) {
            Brush.verticalGradient(listOf(Color(0xFFF0F0F0), Color(0xFFC8C8C8)))
        } else {
            Brush.verticalGradient(listOf(Color(0xFF8C8C8C), Color(0xFFAAAAAA)))
        }
        Box(
            modifier = modifier
                .fillMaxHeight()
                .clip(shape)
                .background(backgroundColor)
                .nemvillanokatt { katt() }
                .padding(horizontal = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = szoveg,
                color = Color(0xFF333333),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
                maxLines = 2
            )
        }
    }

	// The floor editor popup: the list of floors (emeletlista), the name field of the selected
	// floor and the action buttons. Ok saves the names into the emeletnevek setting.
	@Composable
	private fun emeletszerkesztesablak() {
		// The popup: floor list, name field, Új and Törlés buttons, then Ok and Mégsem.
		felugro(330, 540) {
			Column(
					Modifier
										.padding(start = 10.dp, top = 10.dp, end = 10.dp)
										.fillMaxWidth()
										.height(390.dp).FruitHatter(2)
									.padding(horizontal = 10.dp),
					Arrangement.Top,
					Alignment.Start) {
				Text(App.szava("Emeletek:"),
					 Modifier.padding(top = 10.dp),
					 fruitszin.sotetszurke,
					 16.sp,
					 fontWeight = FontWeight.Bold)
				LazyColumn(
						Modifier
							.padding(top = 10.dp)
							.fillMaxWidth()
							.weight(1f)) {
					// emeletkijelolt is a position in emeletlista; -1 means no floor is selected.
					items(emeletlista.size) { emeletnr ->
						Text(emeletlista[emeletnr].emeletnev,
							 Modifier
								 .fillMaxWidth()
								 .height(30.dp)
								 .background(if (emeletkijelolt == emeletnr) fruitszin.zold else Color.Transparent)
								 .clickable(onClick = { emeletgrid_Click(emeletnr) })
								 .padding(horizontal = 10.dp),
							 if (emeletkijelolt == emeletnr) Color.White else fruitszin.sotetszurke,
							 fontSize = 16.sp)
					}
				}
				// The field holds the name of the selected floor, and typing renames it; it is
				// editable only while a floor is selected.
				bevitelimezo("", emeletnevmezo, Modifier
					.padding(top = 10.dp, bottom = 10.dp)
					.fillMaxWidth(), enabled = emeletkijelolt != -1, rendez = TextAlign.Start) {
					emeletnevmezo = it
					val rekord = emeletlista.getOrNull(emeletkijelolt)
					// The element is replaced rather than changed, because emelettype fields are
					// not state, and only a replaced entry makes the list redraw. The floor's id
					// is kept.
					if (rekord != null) emeletlista[emeletkijelolt] = emelettype(rekord.emeletid, it)
				}
			}
			Row(Modifier
					.align(Alignment.BottomCenter)
					.padding(bottom = 75.dp),
				Arrangement.spacedBy(10.dp),
				Alignment.Top) {
				// A new floor is added at the end and selected, so it can be named at once.
				FeketeGomb(App.szava("Új"), true, 120) {
					emeletuj_Click()
				}
				// Only a floor above every floor that still has tables can be removed.
				FeketeGomb(App.szava("Törlés"), emelettorolheto(), 120, katt = {
					emelettorles_Click()
				})
			}
			Row(Modifier
					.align(Alignment.BottomCenter)
					.padding(bottom = 15.dp),
				Arrangement.spacedBy(10.dp),
				Alignment.Top) {
				// Ok validates and saves the names; see emeletokgomb_Click.
				FeketeGomb(App.szava("Ok"), true, 120, katt = { emeletokgomb_Click() })
				// Closing without saving drops the working copy, since emelszerk_Click rebuilds it
				// on the next opening.
				FeketeGomb(App.szava("Mégsem"), true, 120, katt = { emeletablak = false })
			}
		}
	}

    // ======================= UI =======================

    // Search row: label, search text field and a button that runs the search.
    @Composable
    private fun keresosor() {
        // The search field takes focus when the row appears.
        val keresodoboz = remember { FocusRequester() }
        LaunchedEffect(Unit) {
            keresodoboz.requestFocus()
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(60.dp).padding(bottom = 1.dp).background(Color(0xFFE6E6E6)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                App.szava("Keresés:"),
                modifier = Modifier.padding(5.dp, end = 10.dp),
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // Each change filters the list below at once through listaasztalok.
            BasicTextField(
                value = keresoszoveg,
                onValueChange = { keresoszoveg = it },
                modifier = Modifier.weight(1f).padding(end = 10.dp).height(35.dp).focusRequester(keresodoboz),
                textStyle = TextStyle(color = Color.Black, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = billentyuzetle(),
                singleLine = true,
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxSize().padding(0.dp, end = 10.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        innerTextField()
                    }
                }
            )
            // This button leaves search mode and clears the text.
            Box(
                modifier = Modifier.padding(1.dp, end = 5.dp).size(50.dp, 35.dp).clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFF73736F)).nemvillanokatt { keresesclick(false) },
                contentAlignment = Alignment.Center
            ) {
                Image(painterResource(R.drawable.ic_reply_feher), null, modifier = Modifier.size(24.dp))
            }
        }
    }

    @Composable
    internal fun listacella(listaasztal: listaasztal){
        val flashanimacio = remember { Animatable(Color.Transparent) }
        val scope = rememberCoroutineScope()
        // Status 1 gives a blue gradient, status 2 a green one, and anything else white with black
        // text.
        val cellabackground : Brush = when (listaasztal.status) {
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
        val fordsszoveg : Color = if (listaasztal.status == 0) Color.Black else Color.White
        Box(modifier = Modifier
            .fillMaxSize()
            .background(cellabackground)
            .background(color = flashanimacio.value)
            // rövid villanás kattintáskor, és az asztal megnyitása
            .nemvillanokatt(ListacellaClick(scope, this@asztalterkep, listaasztal, flashanimacio))
            .padding(1.dp)
            ,
            contentAlignment = Alignment.Center){
            Text(text = kiemelt(listaasztal.nev,), color = fordsszoveg, fontSize = 12.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 3)
        }
    }

    // A keresett szövegrészt kiemeli a névben (kis- és nagybetűtől és ékezettől függetlenül, mint a
    // keresés; az ékezetcsere betűnként cserél, így a pozíciók a névre is érvényesek)
    private fun kiemelt(nev : String): AnnotatedString {
        // The trimmed search text is located in the accent- and case-folded name, and the span of
        // the same length is coloured. With "Kert 12" and the search "KERT", the characters 0..3
        // ("Kert") are highlighted.
        val keres = keresoszoveg.trim()
        // Searching only happens when kereses is on and the trimmed search text is not blank;
        // otherwise kezdo is -1 and the name comes back unstyled.
        val kezdo = if (kereses && keres != "") globals.ekezetcsere(nev).lowercase(Locale.ROOT).indexOf(globals.ekezetcsere(keres).lowercase(Locale.ROOT)) else -1
        if (kezdo < 0) return AnnotatedString(nev)
        return buildAnnotatedString {
            append(nev.substring(0, kezdo))
            withStyle(SpanStyle(color = Color(0xFFFF4081))) {
                append(nev.substring(kezdo, kezdo + keres.length))
            }
            append(nev.substring(kezdo + keres.length))
        }
    }

    // Kijelentkezés ablak: a felső sáv fruit jelére nyílik. Igen: kilépés a bejelentkezéshez
    // (a login képernyő onResume-ja törli a felhasználót), Nem: az ablak bezárása. A képre
    // koppintva az amőba játék indul.
    @Composable
    private fun logoutpopup() {
        // Igen closes the popup and this screen; Nem only closes the popup.
        popupanim(logoutablak) {
            logout(igen = {
                logoutablak = false
                finish()
            }, nem = { logoutablak = false })
        }
    }
}
