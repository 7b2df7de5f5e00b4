package hu.ixsavan.fruitmobil

import androidx.compose.runtime.snapshots.SnapshotStateList
import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.fizetestype
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap
import java.math.BigDecimal
import kotlin.math.max
import kotlin.math.min

// This file shows part 3 of the fizetes class. It covers the payment list,
// the bill items and their totals, the VIP balance lookup and the VIP settlement.
// Members used here that are declared in other parts:
//   private val b: FruitBeallitas
//   var aktivgomb: Int
//   var kijeloltsor: Int
//   var valtozas: Int
//   var folyamatban: Boolean
//   var fizetesosszeg: Double
//   private fun aktpenznem(): penznemtype?
//   var fizetosszeg: String
//   var kedvezmenysor: Pair<String, String>?
//   var szervizsor: Pair<String, String>?
//   var fizetendoszoveg: String
//   val szemelyzetfizet: Boolean
//   companion object (vipkiegyenlitesvege, vipadat)
//   class fizetendotype, class penznemtype, class szamlatetel
class fizetes : FruitForm() {

    private var aktszerviz = 0.0
    private var aktivelvitel = 0
    private var fizetve = 0
    private var reszfizetes = 0
    private var szervizdijosszeg = 0.0
    private var asztalrendelesid: Long = 0

    private var vip_id: Long = 0
    private var vippont: Double? = null
    private var vippenz: Double = 0.0
    private var vippenznem: penznemtype? = null
    private var vipafalist: List<afabonttype> = listOf()
    private var vipmod: Companion.vipadat? = null
    private var fizetendoosszeg: Double = 0.0
    private var fizetendoosszeg_total = 0.0

    val kerek = MidpointRounding.AwayFromZero
    private val tetelek = SnapshotStateList<szamlatetel>()
    private var fizetgrid: List<out termekgridtyp_alap> = listOf()
    private val penzgombok = SnapshotStateList<penznemtype?>()
    private val fizeteslist = SnapshotStateList<fizetestype>()
    private val fizetendolist = SnapshotStateList<fizetendotype>()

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
        // These values are copied on the UI thread, so edits made while the thread runs do not
        // reach the settlement.
        val vipafalist = vipafalist
        val fizetendoosszeg = fizetendoosszeg
        val fizetendoosszeg_total = fizetendoosszeg_total
        // This is the amount of the rounding row (kerekites == 1), or 0 when no rounding applies.
        val d = fizetendolist.firstOrNull { it.kerekites == 1 }?.fizetendoosszege ?: 0.0
        Thread({
            val rendvalrand = vipkiegyenlites.rendezes(this, vipmod.ugyfelid, vipmod.tranzakciok, list)
            if (rendvalrand.sikeres) vipkiegyenlites.szamlanyomtatas(this, vipmod.tranzakciok, vipafalist, 
                    fizetendoosszeg, fizetendoosszeg_total, d)
            runOnUiThread {
                folyamatban = false
                if (rendvalrand.uzenet != "") App.uzenet(this, rendvalrand.uzenet, null)
                // The screen also closes when settlement failed but still reported a change.
                if (rendvalrand.sikeres || rendvalrand.valtozas) {
                    vipkiegyenlitesvege = true
                    finish()
                }
            }
        }, "vipkiegyenlites").start()
    }

    internal fun tetel_Click(i: Int) {
        val t = tetelek.getOrNull(i) ?: return
        if (folyamatban) return
        // At least one item always stays active, so a click on the last active item is ignored.
        if (t.aktiv && tetelek.count{ it.aktiv } <= 1) return
        t.aktiv = !t.aktiv
        szamlalistafeltolt(true)
    }

    private fun szamlalistafeltolt(megtart: Boolean = false) {
        fizetgrid = tetelek.flatMap{ if (it.aktiv) listOf(it.t) + it.menutetelek + it.kapcsoltak else listOf() }
        reszfizetes = if (tetelek.any{ !it.aktiv }) 1 else 0
        val regilista = if (megtart) fizeteslist.toList() else listOf()
        val kijeloltsor = kijeloltsor
        fizetendoosszeg = 0.0
        fizetendoosszeg_total = 0.0
        fizeteslist.clear()
        this.kijeloltsor = -1
        var disc = 0.0
        var svc = 0.0
        for (t in fizetgrid) {
            // Rows that have a menu_id different from their own rendelesid are skipped, so only
            // the row where they are equal is counted.
            if (t.menu_id != null && t.menu_id != t.rendelesid) continue
            val bnjerand = Math.Round(t.teljesarmod * t.termekdarab, App.alappenzkerek, kerek)
            // The discount is the full price minus the modified price, each rounded separately.
            disc += bnjerand - Math.Round(t.termekarmod * t.termekdarab, App.alappenzkerek, kerek)
            if (t.termekarmod > 0 && t.termekszerviz == 0 && (b.ertek("elvitelszerviz") != "1" || t.elviteles == 0)) {
                if (aktszerviz != 0.0) {
                    val discter = Math.Round(t.termekarmod * t.termekdarab, App.alappenzkerek, kerek)
                    // In reverse mode the service fee is the rounded gross minus the net price of
                    // each item, otherwise it is a plain percentage of the net price.
                    svc += if (b.forditottszerviz != 0 && (b.forditottszerviz != 2 || aktivelvitel != 1))
                        Math.Round( t.termekarmod * t.termekdarab * (1 + aktszerviz / 100), App.alappenzkerek, kerek) - discter
                        else discter * aktszerviz / 100
                }
            }
            fizetendoosszeg += bnjerand
        }
        fizetendoosszeg = Math.Round(fizetendoosszeg, App.alappenzkerek, kerek)
        kedvezmenysor = null
        if (disc > 0) {
            // The discount is taken off after the item sum has been rounded.
            fizetendoosszeg -= disc
            // name of the discount attached to the table order, if any
            var kedvnev = ""
            try {
                adatbazis.ExecuteReader(adatbazis.kapcsolat(),
                    "SELECT kedvezmeny_nev FROM asztal_rendeles JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid WHERE kedvezmeny_id IS NOT null AND asztalrendelesid = ?",
                    asztalrendelesid).use { cursor ->
                    while (cursor.moveToNext()) kedvnev = App.ekezetconvert(adatbazis.mezo(cursor, "kedvezmeny_nev"))
                }
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
            kedvezmenysor = Pair(App.szava("Kedvezm\u00e9ny") + (kedvnev
                    .takeUnless{ it == "" }?.let{ " (" + it + ")" } ?: ""),
                Math.ToString(Math.Round(-1 * disc, App.alappenzkerek)))
        }
        szervizsor = null
        if (svc > 0) {
            svc = Math.Round(svc, App.alappenzkerek, kerek)
            fizetendoosszeg += svc
            szervizsor = Pair(b.ertek("szernev"), Math.ToString(svc))
        }
        szervizdijosszeg = svc
        fizetendoszoveg = globals.szamformaz(fizetendoosszeg) + App.alappenznem
        vegosszegkitesz()
        if (megtart && regilista.isNotEmpty()) {
            fizeteslist.addAll(regilista)
            // The selection is kept only if it still points to a row.
            this.kijeloltsor = if (kijeloltsor >= fizeteslist.size) -1 else kijeloltsor
            var fizosszeg = 0.0
            for (fl in fizeteslist)
                fizosszeg += Math.Round(fl.arfolyam * fl.osszeg, App.alappenzkerek)
            vegosszegkitesz()
            fizetesosszeg = fizosszeg
        }
        else fizetesosszeg = 0.0
        valtozas ++
        if (szemelyzetfizet) szemelyzetsor()
        else if (vippont != null) {
            // After a kept-list rebuild, the VIP row is refreshed only if one already existed.
            if (!megtart || fizeteslist.any{ it.penznem == 2L }) vipsorfrissit()
        }
    }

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
        // The amount is set after vegosszegkitesz so that it uses the freshly computed total.
        fiznem.osszeg = fizetendoosszeg_total
        fizetesosszeg = fizetendoosszeg_total
        valtozas ++
    }

    private fun vipegyenleglekeres() {
        val vip_id = vip_id
        Thread({
            val vipval = App.vipegyenleg(vip_id)
            runOnUiThread {
                // A late reply is dropped if the screen is closing, the VIP id has changed or a
                // settlement is running.
                if (vipval != null && !isFinishing && this.vip_id == vip_id && !folyamatban) {
                    vippont = vipval.vk_points
                    vippenz = vipval.vk_money + vipval.leemeet
                    vipsorfrissit()
                }
            }
        }, "vipegyenleg").start()
    }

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
        // Points can cover only the service fee and the discountable items, and money is added
        // without that limit. For example, 500 points, 300 discountable and 200 money give 500.
        val engedmenyezhet = min(max(vp, 0.0), engedmenyezhetId) + max(vippenz, 0.0)
        fizeteslist.removeAll { it.penznem == 2L }
        val fpt = fizetestype()
        fpt.hosszunev = pt.hosszunev + ":"
        fpt.rovidnev = pt.rovidnev
        fpt.penznem = 2
        fpt.alappenznem = pt.alappenznem
        fpt.arfolyam = 1.0
        fizeteslist.add(0, fpt)
        // The new penznem 2 row turns cash rounding off, so the total must be recomputed before it
        // limits the VIP amount.
        vegosszegkitesz()
        var vmariadfel = 0.0
        for (fzt in fizeteslist) {
            if (fzt.penznem == 2L) continue
            vmariadfel += Math.Round(fzt.arfolyam * fzt.osszeg, App.alappenzkerek)
        }
        // The VIP row covers whatever the other rows leave unpaid, up to the VIP limit.
        fpt.osszeg = Math.Round(min(fizetendoosszeg_total - vmariadfel, engedmenyezhet), App.alappenzkerek)
        // A row with nothing to pay is dropped, and the total is recomputed because cash rounding
        // may apply again.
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

    private fun vegosszegkitesz() {
        fizetendolist.clear()
        val vm = fizeteslist.all{ it.penznem == 0L } && (aktpenznem()?.fizetoeszkozid ?: -1L) == 0L
        // rounding to the nearest 5 Ft or 0.05 Eu
        val k = if (App.alappenznem == " Ft" && vm) (fizetendoosszeg % 5.0).takeUnless{ it == 0.0 }?.let{
                if(it < 3.0) -1 * it else 5.0 - it } ?: 0.0 else 0.0
        // Rounding is worked out in hundredths with BigDecimal so that the remainder by 5 is
        // exact. For example, 12.33 gives 1233 % 5 = 3, so 0.05 - 0.03 = +0.02 and the total
        // becomes 12.35.
        val k2 = if(App.alappenznem == " Eu" && vm) Math.Round((BigDecimal.valueOf(fizetendoosszeg)
            .multiply(BigDecimal(100)).remainder(BigDecimal(5))).takeUnless{ it.signum() == 0 }?.let{
                if (it < BigDecimal(3)) -it.toDouble() / 100.0
                else 0.05 - it.toDouble() / 100.0 } ?: 0.0, 2) else 0.0
        // k is nonzero only for " Ft" and k2 only for " Eu", so at most one of them applies.
        var kerekites = if (k != 0.0) k else k2
        if (kerekites != 0.0) {
            fizetendolist.add(fizetendotype(App.szava("Összesen:"), globals.szamformaz(fizetendoosszeg) + App.alappenznem, false))
            fizetendolist.add(fizetendotype(App.szava("Kerekítés:"), globals.szamformaz(kerekites) + App.alappenznem, false, kerekites, 1))
        }
        // The VIP amount and the staff amount are both taken from this rounded total, not from
        // fizetendoosszeg.
        fizetendoosszeg_total = fizetendoosszeg + kerekites
        fizetendolist.add(fizetendotype(App.szava("Fizetendő:"), globals.szamformaz(fizetendoosszeg_total) + App.alappenznem, true))
        val pt = penzgombok.firstOrNull{ it?.fizetoeszkozid == 3L }
        if (pt != null && pt.arfolyam != 0.0) fizetendolist.add(fizetendotype("", "("
            + globals.szamformaz(Math.Round(fizetendoosszeg_total / pt.arfolyam, 2)) + " Eu)", true))
        fizetendoszoveg = globals.szamformaz(fizetendoosszeg_total) + App.alappenznem
        // reassigned to run the setter again
        fizetesosszeg = fizetesosszeg
    }
}
