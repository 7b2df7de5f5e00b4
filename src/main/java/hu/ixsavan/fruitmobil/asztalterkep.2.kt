package hu.ixsavan.fruitmobil

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class asztalterkep : FruitForm() {

    class emelettype(
        var emeletid: Int,
        var emeletnev: String
        )

    class listaasztal(
        val asztalid: Long,
        val nev: String,
        val status: Int,
        val asztalrendelesid: Long?,
    )

    class viptype(
        val ugyfelid: Long,
        val nev: String,
        val pinkod: String,
    )

    private var voltvipfeltoltes: Int = 0

    internal val asztalok = mutableStateListOf<asztaltypealap>()
    /**
     * Maps asztalid to the pair (status, asztalrendelesid) of the order shown for that table.
     */
    private val statusok = HashMap<Long, Pair<Int,Long?>>()
    private val virtualisok = mutableStateListOf<listaasztal>()
    internal val emeletek = mutableStateListOf<Int>()
    private val aktemeletState = mutableIntStateOf(1)
    private var aktemelet: Int
        get() = aktemeletState.intValue
        private set(value) {
            aktemeletState.intValue = value
        }

    private val keresesState = mutableStateOf(false)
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

    private val toraState = mutableStateOf("")
    private var tora: String
        get() = toraState.value
        private set(value) {
            toraState.value = value
        }

    private val onlineState = mutableStateOf(false)
    private var online: Boolean
        get() = onlineState.value
        private set(value) {
            onlineState.value = value
        }

    private val valtozasState = mutableIntStateOf(0)
    private var valtozas: Int
        get() = valtozasState.intValue
        private set(value) {
            valtozasState.intValue = value
        }

    internal val terkepszel: Double = 721.0
    internal val terkepmag: Double = 610.0

    // szerkesztési mód
    private val szerkesztesState = mutableStateOf(false)
    private var szerkesztes: Boolean
        get() = szerkesztesState.value
        private set(value) {
            szerkesztesState.value = value
        }

    private val aktszuroState = mutableIntStateOf(1)
    private var aktszuro: Int
        get() = aktszuroState.intValue
        private set(value) {
            aktszuroState.intValue = value
        }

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

    internal val asztaljogok = mutableStateListOf<asztaljogosultsagtype>()

    private val viplista = mutableStateListOf<viptype>()

    private val vipkeresoState = mutableStateOf("")
    private var vipkereso : String
        get() = vipkeresoState.value
        private set(value) {
            vipkeresoState.value = value
        }

    private val vipkijelolState = mutableStateOf<viptype?>(null)
    private var vipkijelolt : viptype?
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

    internal val emeletlista = mutableStateListOf<emelettype>()

    private val emeletkijelolesState = mutableIntStateOf(-1)
    private var emeletkijelolt: Int
        get() = emeletkijelolesState.intValue
        private set(value) {
            emeletkijelolesState.intValue = value
        }

    private val emeletnevmezoState = mutableStateOf("")
    private var emeletnevmezo: String
        get() = emeletnevmezoState.value
        private set(value) {
            emeletnevmezoState.value = value
        }

    private var asztalosemeletek = arrayListOf<Int>()

    private val extraborformState = mutableStateOf<Any?>(null);
    private var extraborform : Any?
        get() = extraborformState.value
        private set(value) {
            extraborformState.value = value
        }

    private fun pref(): SharedPreferences =
        App.context.getSharedPreferences("fruitmobil", Context.MODE_PRIVATE)

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        App.asztalform = this

        setContent {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                asztalterkepfelulet()
                logoutpopup()
            }
        }
    }

    override fun onDestroy() {
        // Clears the global reference only if it still points here, so a newer instance that
        // registered itself is not dropped.
        if (App.asztalform == this) App.asztalform = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        globals.aktstack = "asztalterkep"

        // Every return to the screen reloads the saved floor and view, clears the search text and
        // reloads the tables.
        aktemelet = pref().getInt("aktemelet", 1)
        // The view is stored as an int; only 1 turns on the search view.
        kereses = pref().getInt("aktasztalnezet", 0) == 1
        keresoszoveg = ""
        asztalfeltolt()
    }

    override fun tetlenkilepes() {
        finish()
    }

    fun asztalfeltolt() {
        try {
            //ADATBAZIS
            val listaf = ArrayList<asztaltypealap>()
            val volt = HashSet<Long>()
            val lista: HashMap<Long, Pair<Int,Long?>> = HashMap()
            val listafvirt = ArrayList<listaasztal>()

            // The first part returns real tables joined to their open orders
            // (asztal_rendeles.status IS NULL). Invalid tables still appear while they have an
            // open order. The second part returns open virtual orders with a virt_nev that are not
            // delivery orders (hazhoz_tipus is null), tagged atipus 3.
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
                    // Status 2 means the order has items with kds_megkapta = 3 and kds_kiadva
                    // still 0 or null; otherwise 1. Virtual rows select 0 as vankds, so they
                    // always get 1.
                    val status = if (egesz(adatbazis.mezo(Cursor, "vankds"), 0) > 0) 2 else 1
                    if (atipus == "1") {
                        val asztalid = globals.ertekl(Cursor, "asztalid")
                        // The query groups by asztalid and asztalrendelesid, so a table with
                        // several open orders comes back in several rows. Only the first row
                        // builds the table object, but every row still reaches the status map
                        // below.
                        if (volt.add(asztalid)) {
                            // Stored positions are shifted by -5 on x and -68 on y before use,
                            // e.g. posx 105 and posy 168 become 100.0 and 100.0.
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
                            // Parsed through Double so a value like "12.0" still gives 12; an
                            // empty or non-numeric value gives null.
                            asztal.avip_id = adatbazis.mezo(Cursor, "avip_id").toDoubleOrNull()?.toLong()

                            listaf.add(asztal)
                        }
                        if (asztalrendelesid != "") {
                            val id = asztalrendelesid?.toDoubleOrNull()?.toLong()

                            //ha a status 2 akkor felülírunk mindent, ha 1 akkor csak ha nem volt korábban lista elem ilyen id-val
                            if (id != null && (status == 2 || !lista.containsKey(asztalid))) lista.put(asztalid, Pair(status, id))
                        }
                    } else if (atipus == "3") {
                        //virtuális asztal
                        val id = asztalrendelesid?.toDoubleOrNull()?.toLong()
                        // Virtual tables have no asztal row, so -1 stands in as their asztalid.
                        val asztalvirt = listaasztal(-1L, App.ekezetconvert(adatbazis.mezo(Cursor, "virt_nev")), status, id)
                        listafvirt.add(asztalvirt)
                    }
                }
            }

            // Virtual tables are sorted by name whether or not edit mode is on.
            listafvirt.sortBy { it.nev }

            // The new data is built in local lists and swapped in only here, so an exception while
            // reading leaves the previous tables, statuses and virtual tables on screen.
            statusok.clear()
            statusok.putAll(lista)
            virtualisok.clear()
            virtualisok.addAll(listafvirt)

            // In edit mode the table list being edited is not replaced; only statuses and virtual
            // tables are refreshed.
            if (!szerkesztes) {
                listaf.sortBy { it.nev }

                asztalok.clear()
                asztalok.addAll(listaf)

                //emeletszűrő feltöltése
                emeletfeltolt()
            }

            // Bumped on every successful load so composables reading it redraw even when the lists
            // come out equal.
            valtozas++
        } catch (ex: Exception) {
            // Errors are reported with their stack trace and the lists keep their previous
            // contents.
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
    /**
     * Accepts a comma as the decimal separator and truncates toward zero, e.g. "3,7" gives 3 and
     * "-2,5" gives -2. Empty or non-numeric text gives alap.
     */
    private fun egesz(s:String, alap:Int): Int
    {
        val ki = s.replace(',', '.').toDoubleOrNull()?.toInt()
        return ki ?: alap
    }

}
