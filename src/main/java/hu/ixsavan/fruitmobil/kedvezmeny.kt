/*
 * Holds the state and Compose screen of a dialog that picks a discount, a service charge and a
 * staff or VIP client, then hands itself to the `kesz` callback. `betolt` resets the dialog and
 * loads the current user's rank and the valid discounts. The three tabs share the in-dialog
 * selections (`kedvkijelolt`, `szemkijelolt`, `vipkijelolt`, `szer0`), and the staff and VIP lists
 * load only on their first visit. Discounts above the user's level and clients with a PIN go
 * through one shared PIN overlay, which runs a stored continuation once the PIN matches.
 * `ok_Click` copies the selections into the committed fields (`aktkedvezmeny`, `aktvip_id`,
 * `viptipus`, `aktszerviz`), so callers read the result from those fields inside `kesz`.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.fruitmobil.tableload.Math

/**
 * `akthelyszin` picks the location whose own service charge comes from `App.pultszervizdij`. Any
 * non-zero `nincsszerviz` hides the service-charge card and blocks the automatic charge in
 * `ok_Click`.
 */
class kedvezmeny(
    private val f: Activity,
    private val akthelyszin: Long,
    private val nincsszerviz: Int,
    private val kesz: (kedvezmeny) -> Unit
) {

    /**
     * One client row from `ugyfelek`. `kartya_id` and `pinkod` can be empty strings; an empty PIN
     * lets the client be selected without the overlay.
     */
    class viptype(val ugyfelid: Long, val nev: String, val kartya_id: String, val pinkod: String)
    /**
     * An approver offered in the PIN overlay; `pin` holds that user's password column, with NULL
     * read as an empty string.
     */
    class jogfelhasznalo(val nev: String, val pin: String)
    /**
     * `rank` is null when the discount has no permission level (the LEFT JOIN finds no row) or the
     * value is not numeric; a null rank never asks for approval.
     */
    class kedvezmenytype(val kedvezmenyid: Long, val kedvezmeny_nev: String, val rank: Int?)
    /**
     * One category line of the selected discount; the name is either a category alone or "parent -
     * child".
     */
    class kedvezmenykattype(val kategorianev: String, val kedvezmeny_szazalek: Double)

    /**
     * Read on every access, so setting changes made elsewhere show up on the next recomposition or
     * click.
     */
    private val beall: FruitBeallitas? get() = App.beallitasok

    /**
     * The committed result, written only by `ok_Click` and read back by `betolt` and the selection
     * restores. `-1` means nothing chosen; `viptipus` is 1 for a staff client and 0 for a VIP
     * client.
     */
    var aktkedvezmeny: Long = -1
    var aktvip_id: Long = -1
    var viptipus: Long = -1
    var aktszerviz = 0.0
    var aktrank = 0

    /**
     * Active tab: 1 discounts, 2 staff, 3 VIP. `felulet` numbers its tab buttons to match.
     */
    var ful by mutableStateOf(1)

    /**
     * Snapshot-state lists, so clearing and refilling them recomposes the tabs that read them.
     */
    val kedvezmenylist = mutableStateListOf<kedvezmenytype>()
    val kedvezmenykatlist = mutableStateListOf<kedvezmenykattype>()
    /**
     * Selected discount id inside the dialog; `-1` is the "no discount" row.
     */
    var kedvkijelolt by mutableStateOf(-1L)

    /**
     * Both lists are filled by `ugyfelek` with disjoint staff/non-staff filters, so one client id
     * appears in at most one of them.
     */
    val szemelyzetlist = mutableStateListOf<viptype>()
    val viplist = mutableStateListOf<viptype>()
    /**
     * At most one of these two is non-null after any selection change, because each
     * `*_SelectionChange` clears the other.
     */
    var szemkijelolt by mutableStateOf<Long?>(null)
    var vipkijelolt by mutableStateOf<Long?>(null)
    var szemkereso by mutableStateOf("")
    var vipkereso by mutableStateOf("")
    /**
     * Service-charge percentage as typed text; comma or dot decimals are both accepted, and "0"
     * means no charge selected.
     */
    var szer0 by mutableStateOf("0")

    /**
     * PIN overlay state: `pinablak` shows it, `pinertek` is the typed text, `pincim` the title and
     * `pinhiba` the red frame after a mismatch.
     */
    var pinablak by mutableStateOf(false)
    var pinertek by mutableStateOf("")
    var pincim by mutableStateOf("")
    var pinhiba by mutableStateOf(false)
    /**
     * Expected PIN, used only when `jogfelhasznalok` is empty (the client PIN case).
     */
    private var pinkod = ""
    /**
     * Action to run after a correct PIN; it is not cleared afterwards but is replaced by every
     * `pinmegnyit`.
     */
    private var pinfolytat: (() -> Unit)? = null
    /**
     * Approvers for a discount; a non-empty list switches `pin_ok` from `pinkod` to the chosen
     * approver's password.
     */
    val jogfelhasznalok = mutableStateListOf<jogfelhasznalo>()
    /**
     * Index into `jogfelhasznalok`, stored as Long because `lenyilo` reports Long keys.
     */
    var jogkijelolt by mutableStateOf(-1L)

    /**
     * 1 once the matching list has been loaded during this session of the dialog. `ok_Click` uses
     * these to tell "tab never opened" (keep the old client) from "opened and nothing selected"
     * (clear it).
     */
    private var szemelyzetbetolt = 0
    private var vipbetolt = 0

    /**
     * Must run before the dialog is shown: it rewinds the tab, load flags and client selections,
     * fills `szer0` from the committed charge and restores the committed discount. Returns false
     * after reporting any database error.
     */
    fun betolt(): Boolean {
        szemelyzetbetolt = 0
        vipbetolt = 0
        szemkijelolt = null
        vipkijelolt = null
        ful = 1
        szer0 = Math.ToString(aktszerviz)

        try {
            // The last returned row wins; with no row `aktrank` keeps its previous value, and a
            // non-numeric rank becomes 0.
            adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT jog_szintek.rank as rank from user join jog_szintek ON user.jog_szint_id = jogszintekid WHERE userid = ?", globals.userid).use { rd ->
                while (rd.moveToNext()) aktrank = adatbazis.mezo(rd, "rank").toDoubleOrNull()?.toInt() ?: 0
            }

            kedvezmenylist.clear()
            // Only `valid = 1` discounts, sorted by name; the LEFT JOIN keeps discounts that have
            // no permission level.
            adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT kedvezmeny_nev, kedvezmenyid, rank FROM kedvezmeny LEFT JOIN jog_szintek ON kedv_jogosultsag_szint = jogszintekid WHERE valid = 1 ORDER BY kedvezmeny_nev").use { rd ->
                while (rd.moveToNext()) {
                    kedvezmenylist.add(
                        kedvezmenytype(
                            globals.ertekl(rd, "kedvezmenyid"),
                            App.ekezetconvert(adatbazis.mezo(rd, "kedvezmeny_nev")),
                            adatbazis.mezo(rd, "rank").toDoubleOrNull()?.toInt()
                        )
                    )
                }
            }

            // A committed discount that is no longer in the valid list falls back to "no discount"
            // instead of pointing at a missing row.
            val aktuallis = if (kedvezmenylist.any { it.kedvezmenyid == aktkedvezmeny }) aktkedvezmeny else -1L
            kedvezmenypanel_SelectionChange(aktuallis)
            return true
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
            return false
        }
    }

    /**
     * Sets the selection and reloads its category percentages; `-1` clears both. Errors are
     * reported and leave the list partly filled.
     */
    fun kedvezmenypanel_SelectionChange(id: Long) {
        try {
            kedvkijelolt = id
            kedvezmenykatlist.clear()
            if (id == -1L) return

            // `k2` is either `k` itself or a direct child of `k`, so a parent row is named alone
            // and a child row "parent - child". The ORDER BY puts each parent before its children,
            // and only categories that have a percentage for this discount are returned.
            adatbazis.ExecuteReader(
                adatbazis.kapcsolat(),
                "select CASE WHEN k.kategoriaid = k2.kategoriaid THEN k.kategorianev ELSE k.kategorianev || ' - ' || k2.kategorianev END as kategorianev, " +
                        " kedvezmeny_szazalek from kategoria k " +
                        " join kategoria k2 ON k.kategoriaid = k2.kategoriaszulo OR k.kategoriaid = k2.kategoriaid " +
                        " JOIN kedvezmeny_kategoria ON kategoria_id = k2.kategoriaid AND kedvezmeny_id = ? " +
                        " WHERE kedvezmeny_szazalek IS NOT NULL " +
                        " ORDER BY k.kategorianev, CASE WHEN k.kategoriaid = k2.kategoriaid THEN 0 ELSE 1 END, k2.kategorianev",
                id
            ).use { rd ->
                while (rd.moveToNext()) {
                    // Rows whose percentage text does not parse as a number are skipped.
                    val proc = adatbazis.mezo(rd, "kedvezmeny_szazalek").toDoubleOrNull() ?: continue
                    kedvezmenykatlist.add(kedvezmenykattype(App.ekezetconvert(adatbazis.mezo(rd, "kategorianev")), proc))
                }
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Click on a discount row: it deselects a selected one, selects an allowed one directly, or
     * routes through approval.
     */
    fun kedvezmenykatt(k: kedvezmenytype) {
        try {
            // Deselecting never needs approval.
            if (kedvkijelolt == k.kedvezmenyid) {
                kedvezmenypanel_SelectionChange(-1)
                return
            }

            // the discount needs a lower rank than the current user's: approval by a permitted user's PIN
            if (k.rank != null && k.rank < aktrank) {
                jogfelhasznalok.clear()
                // Approvers are valid users whose level rank is at most the discount's rank. For
                // example, a discount of rank 2 and a user of rank 3 list every valid user with
                // rank 1 or 2, sorted case-insensitively by name.
                adatbazis.ExecuteReader(
                    adatbazis.kapcsolat(),
                    "SELECT user.nev AS nev, IFNULL(user.password, '') AS password FROM user JOIN jog_szintek ON jog_szintek.jogszintekid = user.jog_szint_id WHERE jog_szintek.rank <= ? AND user.valid = 1 ORDER BY lower(user.nev)",
                    k.rank
                ).use { rd ->
                    while (rd.moveToNext()) {
                        jogfelhasznalok.add(jogfelhasznalo(App.ekezetconvert(adatbazis.mezo(rd, "nev")), adatbazis.mezo(rd, "password")))
                    }
                }

                // With no possible approver the discount stays unselected and only the message is
                // shown.
                if (jogfelhasznalok.isEmpty()) {
                    App.uzenet(f, App.szava("Nincs jogosultsága!"), null)
                    return
                }

                // The id is copied out so the continuation selects this discount even if `k` is no
                // longer referenced.
                val id = k.kedvezmenyid
                // Preselects the first approver in the dropdown.
                jogkijelolt = 0
                pinmegnyit(App.szava("Nincs jogosultsága!"), "") { kedvezmenypanel_SelectionChange(id) }
            } else {
                kedvezmenypanel_SelectionChange(k.kedvezmenyid)
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * The service-charge card needs the global service permission and a caller that did not switch
     * service off.
     */
    val szervizlathato: Boolean
        get() = jogos.szervizdij == 1 && nincsszerviz == 0

    /**
     * Setting "1" limits the card to the configured charge: no free text field and at most the
     * configured and location buttons.
     */
    val csakszerv: Boolean
        get() = beall?.ertek("csakszerv") == "1"

    /**
     * Builds the quick-select button labels. For example, with `csakszerv` off and setting "12"
     * this gives 5, 10, 15, 12; setting "10" keeps 5, 10, 15. With `csakszerv` on and setting "0"
     * or empty the list starts empty, and only a differing location charge can be added.
     */
    val szervizgombok: List<String>
        get() {
            val pultbeall = beall?.ertek("szervizdij") ?: ""
            var lista = listOf("5", "10", "15")
            if (csakszerv) {
                lista = if (pultbeall == "0" || pultbeall == "") emptyList() else listOf(pultbeall)
            } else if (pultbeall != "0" && pultbeall != "" && !lista.contains(pultbeall)) {
                lista = lista + pultbeall
            }

            val pultszerg = getPultszerviz()
            // Dot and comma are compared as equal, so a location value "12,5" is not added again
            // next to "12.5".
            if (pultszerg != "" && lista.none { it.replace(".", ",") == pultszerg.replace(".", ",") }) {
                lista = lista + pultszerg
            }
            return lista
        }

    /**
     * Returns the location's own charge as text only when it is non-zero and differs from the
     * numeric setting; otherwise it returns an empty string. For example, setting "10" with
     * location 10.0 gives "", and setting "10" with location 12.0 gives `Math.ToString(12.0)`.
     */
    fun getPultszerviz(): String {
        val pultbeall = beall?.ertek("szervizdij") ?: ""
        // An empty or non-numeric setting counts as 0.0 here.
        val aktbeallerteke = pultbeall.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
        val aktpult = App.pultszervizdij(akthelyszin)
        return if (aktpult != 0.0 && aktpult != aktbeallerteke) Math.ToString(aktpult) else ""
    }

    /**
     * Clicking the active button resets the charge to "0"; any other button selects its value.
     */
    fun szervizgomb(ertek: String) {
        szer0 = if (szeraktiv(ertek)) "0" else ertek
    }

    /**
     * Matches "12,5" and "12.5" as the same value.
     */
    fun szeraktiv(ertek: String): Boolean {
        return szer0.replace(".", ",") == ertek.replace(".", ",")
    }

    /**
     * Loads active VIP clients, either only staff (`szemelyzet = 1`) or everyone else with NULL
     * counted as non-staff. GROUP BY gives one row per client even with several cards, which keeps
     * the LazyColumn keys unique. A client without a card gets an empty PIN.
     */
    private fun ugyfelek(szemelyzet: Boolean): List<viptype> {
        val ret = ArrayList<viptype>()
        adatbazis.ExecuteReader(
            adatbazis.kapcsolat(),
            "SELECT ugyfelid, nev, kartya_id, IFNULL(pin, '') as pin" +
                    " FROM vip_szemely " +
                    " JOIN vip_ugyfel ON szemelyid = szemely_id " +
                    " LEFT JOIN vip_kartya ON ugyfel_id = ugyfelid " +
                    " WHERE vipinaktiv IS NULL" +
                    " AND " + (if (szemelyzet) "szemelyzet = 1" else "(IFNULL(szemelyzet, 0) + 0) = 0") +
                    " GROUP BY ugyfelid" +
                    " ORDER BY nev"
        ).use { rd ->
            while (rd.moveToNext()) {
                ret.add(viptype(globals.ertekl(rd, "ugyfelid"), App.ekezetconvert(adatbazis.mezo(rd, "nev")), adatbazis.mezo(rd, "kartya_id"), adatbazis.mezo(rd, "pin")))
            }
        }
        return ret
    }

    /**
     * `idx` 0 also restores the committed client as the selection (or clears it when that client
     * is not in the list); `idx` 1 only loads the list.
     */
    fun szemelyzetfeltolt(idx: Int) {
        try {
            szemelyzetbetolt = 1
            szemelyzetlist.clear()
            szemelyzetlist.addAll(ugyfelek(true))
            if (idx == 0) {
                val aktvip_i_d = if (szemelyzetlist.any { it.ugyfelid == aktvip_id }) aktvip_id else null
                szemelyzetpanel_SelectionChange(aktvip_i_d)
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    fun vipfeltolt(idx: Int) {
        try {
            vipbetolt = 1
            viplist.clear()
            viplist.addAll(ugyfelek(false))
            if (idx == 0) {
                val aktvip_i_d = if (viplist.any { it.ugyfelid == aktvip_id }) aktvip_id else null
                vippanel_SelectionChange(aktvip_i_d)
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Selecting a staff client clears the VIP selection. If the committed client is a VIP, the VIP
     * list is loaded first, which marks it as loaded so that `ok_Click` can drop that VIP when
     * nothing is selected at the end.
     */
    fun szemelyzetpanel_SelectionChange(id: Long?) {
        szemkijelolt = id
        if (id == null) return

        if (vipbetolt == 0 && viptipus == 0L) vipfeltolt(1)
        vipkijelolt = null
    }

    /**
     * Mirror of the staff case: a committed staff client makes the staff list load, and the staff
     * selection is cleared.
     */
    fun vippanel_SelectionChange(id: Long?) {
        vipkijelolt = id
        if (id == null) return

        if (szemelyzetbetolt == 0 && viptipus == 1L) szemelyzetfeltolt(1)
        szemkijelolt = null
    }

    /**
     * Click on a client row: it toggles off the selected client, selects one without a PIN
     * directly, or asks for its PIN first.
     */
    fun ugyfelkatt(v: viptype, szemelyzet: Boolean) {
        try {
            val kij = if (szemelyzet) szemkijelolt else vipkijelolt
            val folytat = { if (szemelyzet) szemelyzetpanel_SelectionChange(v.ugyfelid) else vippanel_SelectionChange(v.ugyfelid) }

            if (kij != null && kij == v.ugyfelid) {
                if (szemelyzet) szemelyzetpanel_SelectionChange(null) else vippanel_SelectionChange(null)
            } else if (v.pinkod.trim() == "") {
                folytat()
            } else {
                // Clearing the approvers makes `pin_ok` compare against this client's PIN instead
                // of a user password.
                jogfelhasznalok.clear()
                pinmegnyit(App.szava("Kérem adja meg a pin kódot"), v.pinkod.trim(), folytat)
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Only opens the overlay; `folytat` runs later, from `pin_ok`, and only after a match.
     */
    private fun pinmegnyit(cim: String, kod: String, folytat: () -> Unit) {
        pincim = cim
        pinkod = kod
        pinertek = ""
        pinhiba = false
        pinfolytat = folytat
        pinablak = true
    }

    /**
     * Takes the approver's password when approvers are listed, otherwise `pinkod`. An approver
     * index out of range returns without any message.
     */
    fun pin_ok() {
        try {
            val aktpin = if (jogfelhasznalok.isNotEmpty()) {
                jogfelhasznalok.getOrNull(jogkijelolt.toInt())?.pin ?: return
            } else pinkod

            // Only the typed text is trimmed; the stored value must match it exactly. A mismatch
            // empties the field and turns on the red frame.
            if (pinertek.trim() != aktpin) {
                pinertek = ""
                pinhiba = true
                return
            }

            pinablak = false
            pinfolytat?.invoke()
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Case-insensitive substring match on name or card id; an empty search returns the list
     * unchanged.
     */
    fun szurt(lista: List<viptype>, kereso: String): List<viptype> {
        if (kereso == "") return lista
        val k = kereso.lowercase()
        return lista.filter { it.nev.lowercase().contains(k) || it.kartya_id.lowercase().contains(k) }
    }

    /**
     * The first visit to tab 2 or 3 loads its list with `idx` 0, so the committed client appears
     * selected; later visits reuse the list.
     */
    fun kedvezmenybtn_Click(i: Int) {
        try {
            if (i == 2 && szemelyzetbetolt == 0) szemelyzetfeltolt(0)
            if (i == 3 && vipbetolt == 0) vipfeltolt(0)
            ful = i
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Commits the dialog selections, then calls `kesz`. For example, `szer0` "12,5" becomes 12.5,
     * while empty or non-numeric text becomes 0.0.
     */
    fun ok_Click() {
        try {
            aktkedvezmeny = kedvkijelolt
            aktszerviz = szer0.trim().replace(',', '.').toDoubleOrNull() ?: 0.0

            // Uses the committed type from before this click: when a staff client was committed,
            // the staff tab was loaded and no staff is selected now, and automatic service is on,
            // the location's charge replaces the typed value.
            if (viptipus == 1L && szemkijelolt == null && szemelyzetbetolt == 1 &&
                beall?.ertek("auto_szerviz") == "1" && nincsszerviz == 0) {
                aktszerviz = App.pultszervizdij(akthelyszin)
            }

            when {
                // A staff selection wins over a VIP one and always commits a zero service charge,
                // whatever was typed.
                szemkijelolt != null -> {
                    aktvip_id = szemkijelolt!!
                    viptipus = 1
                    aktszerviz = 0.0
                }

                // A VIP client keeps the service charge computed above.
                vipkijelolt != null -> {
                    aktvip_id = vipkijelolt!!
                    viptipus = 0
                }

                else -> {
                    // With nothing selected, the committed client is dropped only when its own
                    // list was loaded (so the user saw it unselected); otherwise it is kept.
                    if (viptipus == 1L && szemelyzetbetolt == 1) {
                        aktvip_id = -1
                        viptipus = -1
                    }
                    if (viptipus == 0L && vipbetolt == 1) {
                        aktvip_id = -1
                        viptipus = -1
                    }
                }
            }

            // Called after the fields are updated, so the callback reads the new values.
            kesz(this)
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Full-screen dialog: header with back button, tab row, active tab content, Cancel/Ok row and,
     * last in the Box so it draws on top, the PIN overlay. The back button and Cancel both call
     * `megsem` without committing anything.
     */
    @Composable
    fun felulet(megsem: () -> Unit) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF333333))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 6.dp)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                                .size(50.dp, 36.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(Color(0xFF73736F)).nemvillanokatt(megsem),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_reply_feher),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp)
                        )
                    }

                    Text(
                        text = App.szava("Kedvezmény"),
                        modifier = Modifier.padding(start = 12.dp),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // Three equal widths from the full width minus the two 4 dp gaps, passed as a
                    // whole dp count.
                    val szel = ((maxWidth - 8.dp) / 3f).value.toInt()
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Index `i` plus one matches the `ful` numbering.
                        listOf("Kedvezmény", "Személyzet", "VIP").forEachIndexed { i, n ->
                            FeketeGomb(
                                App.szava(n),
                                true,
                                szel,
                                44,
                                ful == i + 1,
                                betumeret = 15,
                                katt = { kedvezmenybtn_Click(i + 1) })
                        }
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // Any `ful` other than 1–3 shows an empty area.
                    when (ful) {
                        1 -> kedvezmenyful()
                        2 -> ugyfelful(true)
                        3 -> ugyfelful(false)
                        else -> Unit
                    }
                }

                // The Cancel/Ok row; Cancel calls `megsem` directly and commits nothing, while Ok
                // goes through `ok_Click`.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                ) {
                    // Each bottom button gets half the width, as a whole dp count.
                    val szel = (maxWidth / 2f).value.toInt()

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        FeketeGomb(
                            App.szava("Mégsem"),
                            true,
                            szel,
                            46,
                            katt = megsem
                        )

                        FeketeGomb(
                            App.szava("Ok"),
                            true,
                            szel,
                            46,
                            katt = { ok_Click() }
                        )
                    }
                }
            }

            if (pinablak) pinpanel()
        }
    }

    /**
     * White rounded card with bottom spacing; stacked cards look separated.
     */
    @Composable
    private fun kartya(tartalom: @Composable ColumnScope.() -> Unit) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color.White)
        ) { tartalom() }
    }

    /**
     * List row with an optional separator above it and a right-side text (the tick). A null `katt`
     * leaves the row unclickable, which the category rows use.
     */
    @Composable
    fun sor(szoveg: String, jobb: String, kijelolt: Boolean, elvalaszto: Boolean, katt: (() -> Unit)?) {
        // one physical pixel high separator line
        val vonal = with(LocalDensity.current) { 1.toDp() }
        if (elvalaszto) Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(vonal)
                .background(Color(0xFF333333))
        )
        // The click modifier is applied before the padding, so the whole 46 dp row reacts.
        val alap = if (katt != null) Modifier.nemvillanokatt(katt) else Modifier
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
                .background(if (kijelolt) Color(0xFF5B5C5B) else Color.White)
                .then(alap)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = szoveg,
                modifier = Modifier.weight(1f),
                color = if (kijelolt) Color.White else Color.Black,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Right text is drawn only when non-empty.
            if (jobb != "") {
                Text(
                    text = jobb,
                    modifier = Modifier.padding(start = 8.dp),
                    color = if (kijelolt) Color.White else Color.Black,
                    fontSize = 15.sp
                )
            }
        }
    }

    @Composable
    private fun cim(szoveg: String) {
        Text(
            text = szoveg,
            modifier = Modifier.padding(start = 12.dp, top = 8.dp, bottom = 6.dp),
            color = Color(0xFF333333),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Discount tab: optional service-charge card, the discount list with a "no discount" row, and
     * the selected discount's categories.
     */
    @Composable
    private fun kedvezmenyful() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            if (szervizlathato) {
                val szgombok = szervizgombok
                // In `csakszerv` mode with no buttons the whole service card is left out.
                if (!csakszerv || szgombok.isNotEmpty()) kartya {
                    cim(App.szava("Szervizdíj:"))

                    if (!csakszerv) Row(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Typing writes straight to `szer0`, so the matching quick button lights
                        // up via `szeraktiv`.
                        bevitelimezo(
                            "",
                            szer0,
                            Modifier.width(110.dp),
                            KeyboardType.Decimal,
                            rendez = TextAlign.Center,
                            valtozas = { szer0 = it })
                        Text(
                            text = "%",
                            modifier = Modifier.padding(start = 6.dp),
                            color = Color(0xFF333333),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 12.dp)
                    ) {
                        // Button width for three per row with two 8 dp gaps; every button gets
                        // this width.
                        val gopix = ((maxWidth - 16.dp) / 3f).value.toInt()
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            szgombok.forEachIndexed { _, g ->
                                Box(
                                    modifier = Modifier
                                            .size(gopix.dp, 38.dp)
                                            .clip(RoundedCornerShape(5.dp))
                                            .background(if (szeraktiv(g)) App.btnpluszszin else App.szuresihatter)
                                            .nemvillanokatt { szervizgomb(g) }, contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = g,
                                        color = if (szeraktiv(g)) Color.White else Color.Black,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The "no discount" row is first and selected when `kedvkijelolt` is -1, and clicking
            // it clears without approval.
            kartya {
                sor(
                    App.szava("Nincs kedvezmény"),
                    if (kedvkijelolt == -1L) "✓" else "",
                    kedvkijelolt == -1L,
                    false
                ) { kedvezmenypanel_SelectionChange(-1) }
                kedvezmenylist.forEach {
                    val a = kedvkijelolt == it.kedvezmenyid
                    sor(it.kedvezmeny_nev, if (a) "✓" else "", a, true) { kedvezmenykatt(it) }
                }
            }

            // The category card appears only when the selected id is in the loaded list, and its
            // title uses that discount's name.
            kedvezmenylist.firstOrNull { it.kedvezmenyid == kedvkijelolt }?.kedvezmeny_nev?.let {
                kartya {
                    cim("$it - ${App.szava("kategóriák")}")
                    // An empty category list shows a single placeholder row.
                    if (kedvezmenykatlist.isEmpty())
                        sor(App.szava("Nincs kategória kedvezmény"), "", false, true, null)
                    kedvezmenykatlist.forEach {
                        sor(it.kategorianev, "${Math.ToString(it.kedvezmeny_szazalek)}%", false, true, null)
                    }
                }
            }
        }
    }

    /**
     * Shared body for the staff and VIP tabs; `szemelyzet` picks which list, search text and
     * selection are read and written.
     */
    @Composable
    private fun ugyfelful(szemelyzet: Boolean) {
        val lista = if (szemelyzet) szemelyzetlist else viplist
        val kereso = if (szemelyzet) szemkereso else vipkereso
        val kijelolt = if (szemelyzet) szemkijelolt else vipkijelolt

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 6.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color.White)
        ) {
            Box(modifier = Modifier.padding(8.dp)) {
                bevitelimezo(
                    "",
                    kereso,
                    Modifier.fillMaxWidth(),
                    helyorzo = App.szava("Keresés"),
                    rendez = TextAlign.Start,
                    kep = R.drawable.szurimage,
                    valtozas = { if (szemelyzet) szemkereso = it else vipkereso = it }
                )
            }

            // The LazyColumn keys each row by client id, so rows keep their identity while the
            // search filter changes.
            LazyColumn(modifier = Modifier
                .weight(1f)
                .fillMaxWidth()) {
                // Refiltered on every recomposition from the current search text.
                val szurtlist = szurt(lista, kereso)

                items(
                    count = szurtlist.size,
                    key = { szurtlist[it].ugyfelid }
                ) { i ->
                    val v = szurtlist[i]
                    val a = kijelolt == v.ugyfelid

                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(Modifier.nemvillanokatt({ ugyfelkatt(v, szemelyzet) }))
                    ) {
                        // The separator is left out above the first visible row.
                        if (i != 0)
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(1.dp)
                                    .background(App.szuresihatter)
                            )

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(46.dp)
                                .background(if (a) App.btnpluszszin else Color.White)
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The card id is shown before the name only when it is not blank.
                            Text(
                                text = if (v.kartya_id.isBlank()) v.nev else "${v.kartya_id} - ${v.nev}",
                                modifier = Modifier.weight(1f),
                                color = if (a) Color.White else Color.Black,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )

                            if (a) Text(
                                text = "✓",
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Modal PIN entry over the whole dialog. The empty click handler on the backdrop swallows taps
     * so the dialog beneath cannot be used.
     */
    @Composable
    private fun pinpanel() {
        Box(
            modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x99000000)).nemvillanokatt {}
        ) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(16.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color.White)
                    .padding(12.dp)
            ) {
                Text(
                    text = pincim,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                // The approver dropdown and its labels appear only for discount approval; client
                // PINs show just the field.
                if (jogfelhasznalok.isNotEmpty()) {
                    Text(
                        text = App.szava("Jóváhagyó:"),
                        modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
                        color = Color(0xFF333333),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )

                    // Dropdown keys are list indexes, matching `jogkijelolt`.
                    lenyilo(
                        List(jogfelhasznalok.size) { i ->
                            i.toLong() to jogfelhasznalok[i].nev
                        },
                        jogkijelolt,
                        Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        false
                    ) {
                        // Changing approver empties the typed PIN.
                        jogkijelolt = it
                        pinertek = ""
                    }

                    Text(
                        text = App.szava("PIN kód:"), modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
                        color = Color(0xFF333333),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                } else Spacer(modifier = Modifier.height(10.dp))

                // red frame around the PIN field after a wrong entry
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (pinhiba) Modifier
                                .background(Color(200, 0, 0), RoundedCornerShape(5.dp))
                                .padding(2.dp) else Modifier
                        )
                ) {
                    // The keyboard's done action submits like Ok, and typing removes the error
                    // frame.
                    bevitelimezo(
                        "",
                        pinertek,
                        Modifier.fillMaxWidth(),
                        KeyboardType.NumberPassword,
                        jelszo = true,
                        kesz = { pin_ok() },
                        valtozas = {
                            pinertek = it
                            pinhiba = false
                        }
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    val szel = ((maxWidth - 8.dp) / 2f).value.toInt()
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Cancel only hides the overlay; the stored continuation does not run, so
                        // the selection stays unchanged.
                        FeketeGomb(App.szava("Mégsem"), true, szel, 46, katt = { pinablak = false })
                        FeketeGomb(
                            App.szava("Ok"),
                            true,
                            szel,
                            46,
                            katt = { pin_ok() })
                    }
                }
            }
        }
    }
}
