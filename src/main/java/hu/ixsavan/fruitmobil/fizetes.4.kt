package hu.ixsavan.fruitmobil

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.fizetestype
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap
import kotlin.math.abs
import kotlin.math.floor

class fizetes : FruitForm() {

    private var asztal_id : Long = 0L
    private var kerekitesvissza : Double = 0.0
    private var reszfizetes = 0
    private var fizetgrid : List<termekgridtyp_alap> = emptyList()
    private var fizetendoosszeg : Double = 0.0
    private var fizetendoosszeg_total : Double = 0.0
    private val penzgombok : SnapshotStateList<penznemtype> = mutableStateListOf()
    private val fizeteslist : SnapshotStateList<fizetestype> = mutableStateListOf()
    private fun szamertek() : Double {
        // Empty or unparsable input counts as 0, so a lone "," gives 0.0.
        return fizetosszeg.replace(',','.').toDoubleOrNull() ?: 0.0
    }
    private var vipmod : Companion.vipadat? = null
    private fun penzgomb0_Click(i: Int) {
        try {
            // In szemelyzetfizet mode the payment lines cannot be edited.
            if (szemelyzetfizet) return
            val be = penzgombok.getOrNull(i) ?: return
            if (!be.tamogatott) return
            // Pressing the active currency again fills in the whole remaining sum in that
            // currency. Pressing another one only switches to it.
            if (i == aktivgomb) {
                var fizostversz = 0.0
                // Lines already in the pressed currency are left out, so the remainder is computed
                // as if that currency's line were being replaced.
                fizeteslist.forEach { if (it.penznem != be.fizetoeszkozid) fizostversz += Math.Round(it.arfolyam * it.osszeg,App.alappenzkerek) }
                if (fizostversz < fizetendoosszeg_total) {
                    if ((App.alappenznem == " Ft" || App.alappenznem == " Eu") && be.fizetoeszkozid != 0L) vegosszegkitesz()
                    // The remainder is divided by the rate and rounded to 2 decimals, which can
                    // fall short. For example, a remainder of 1000 at rate 390 gives 2.56, which
                    // is worth 998.4, so the loop below raises it to 2.57.
                    var aktfiz = Math.Round((fizetendoosszeg_total - fizostversz) / be.arfolyam,2)
                    // step up by 0.01 until the converted amount covers the remaining sum
                    while (Math.Round(aktfiz * be.arfolyam,App.alappenzkerek) < (fizetendoosszeg_total - fizostversz)) aktfiz += 0.01
                    fizetosszeg = Math.ToString(aktfiz).replace('.',',')
                    fizetesgridfrissit()
                }
            } else {
                aktivgomb = i
                val xx = fizeteslist.getOrNull(kijeloltsor)
                if (xx==null || xx.penznem != be.fizetoeszkozid) {
                    // Selects the last line in this currency, or -1 if there is none. The next key
                    // press then appends a new line.
                    kijeloltsor = fizeteslist.indexOfLast { it.penznem == be.fizetoeszkozid }
                    fizetesgrid_SelectionChange()
                }
                vegosszegkitesz()
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
    internal fun fizetesgrid_valaszt(i : Int) {
        if (szemelyzetfizet) return
        // Tapping the selected row again clears the selection.
        kijeloltsor = if (kijeloltsor==i) -1 else i
        fizetesgrid_SelectionChange()
    }
    private fun fizetesgrid_SelectionChange() {
        val x = fizeteslist.getOrNull(kijeloltsor)
        if  (x == null) {fizetosszeg = ""; return}
        fizetosszeg = Math.ToString(x.osszeg).replace('.',',')
        val f = aktpenznem()
        if (f == null || f.fizetoeszkozid != x.penznem) {
            val ki = penzgombok.indexOfFirst { it.fizetoeszkozid == x.penznem }
            if (ki != -1) aktivgomb = ki
        }
    }
    private fun fizetesgridfrissit() {
        if (szemelyzetfizet) return
        val x = aktpenznem() ?: return
        var y = fizeteslist.getOrNull(kijeloltsor)
        // With no selected row, a new line in the active currency is appended and selected, so
        // later key presses edit that line.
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
        // No leading zero.
        if (szam=="0" && fizetosszeg=="") return
        fizetosszeg += szam
        fizetesgridfrissit()
    }
    private fun szam00_Click() {
        if (fizetosszeg=="") return
        fizetosszeg += "00"
        fizetesgridfrissit()
    }
    private fun tizedes_Click() {
        // Only one decimal separator is allowed. Either sign is accepted because szamertek turns
        // ',' into '.'.
        if (fizetosszeg.contains(',') || fizetosszeg.contains('.')) return
        fizetosszeg += ","
        fizetesgridfrissit()
    }
    private fun vissza_Click() {
        if (fizetosszeg=="") return
        fizetosszeg = fizetosszeg.substring(0,fizetosszeg.length-1)
        fizetesgridfrissit()
    }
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
    internal val kerek : MidpointRounding = MidpointRounding.AwayFromZero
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
            // Change above 400% of the sum is refused outright. This check and the 20% prompt
            // below are skipped when change is handed back or vevoadomany is "1".
            if (fizetendoosszeg > 0 && visszajar > fizetendoosszeg * 4 && !visszajaroaktiv && !ker) { App.uzenet(this, App.szava("A borravaló több mint 400%!"), null); return }
            // For example, due 1000 and paid 1300 gives 300 over, which exceeds 200, so
            // confirmation is asked.
            if (fizetendoosszeg > 0 && visszajar > (fizetendoosszeg * 0.2) && !visszajaroaktiv && !ker) {
                App.uzenet(this, App.szava("A borravaló több mint 20%!"),
                    msgtipus.IgenNem,
                    { it: Int -> if (it==1) nagyfizet_vege() })
                return
            }
            nagyfizet_vege()
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex))}
    }
    private fun nagyfizet_vege() {
        if (vipmod != null) { vipfizet_vege(); return }
        val kb = fizetendolist.firstOrNull { it.kerekites==1 }
        // Uses the first kerekites==1 entry's amount, or 0 if there is none.
        kerekitesvissza = kb?.fizetendoosszege ?: 0.0
        // When a negative sum is due and no lines exist, one unrounded line in the active currency
        // is added for the full amount.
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
    private fun simafizet_vege() {
        try {
            // Returns silently when the payments do not cover the sum due plus the rounding.
            if (fizetesosszeg < fizetendoosszeg + kerekitesvissza) return
            var vissza : Double = fizetesosszeg - fizetendoosszeg - kerekitesvissza
            val kivalasztott = ArrayList<fizetestype>()
            // Copies are worked on so that splitting off change leaves fizeteslist untouched.
            fizeteslist.forEach { val z = fizetestype()
                z.osszeg = it.osszeg; z.hosszunev = it.hosszunev; z.rovidnev = it.rovidnev
                z.penznem = it.penznem; z.alappenznem = it.alappenznem; z.arfolyam = it.arfolyam
                kivalasztott.add(z) }
            val visszajarok = ArrayList<fizetestype>()
            // Change is taken from penznem 0 lines first.
            if (visszajaroaktiv && vissza > 0) kivalasztott.forEach {
                if (it.penznem==0L && vissza > 0) {
                    if (it.osszeg >= vissza) { simafizet_vege_ujbor(visszajarok,it,vissza); vissza = 0.0; }
                    else { val z = simafizet_vege_ujbor(visszajarok,it,it.osszeg);
                        vissza -= Math.Round(z.osszeg*z.arfolyam,App.alappenzkerek,kerek) } } }
            if (vissza > 0) {
                var ind = -1; var sorarf = 0.0
                for (i in 0..kivalasztott.size-1)
                    // Picks the line with the smallest converted value that alone covers the
                    // change, skipping currencies where the change would be 0.01 or less.
                    if (kivalasztott[i].arfolyam * kivalasztott[i].osszeg >= vissza && (vissza / kivalasztott[i].arfolyam) > 0.01 && (ind == -1 || kivalasztott[i].arfolyam * kivalasztott[i].osszeg < sorarf)) {  // alacsonyabb van?
                        sorarf = kivalasztott[i].arfolyam * kivalasztott[i].osszeg;
                        ind = i
                    }
                // If no single line covers it, lines are used up in order until the rest fits in
                // one.
                if (ind == -1) kivalasztott.forEach {
                    if (vissza <= 0) return@forEach
                    if (it.arfolyam * it.osszeg >= vissza && (vissza / it.arfolyam) > 0.01) { simafizet_vege_ujbor(visszajarok,
                        it as fizetestype,(vissza / it.arfolyam)); vissza = 0.0 }
                    else if ((vissza / it.arfolyam) > 0.01) { val z = simafizet_vege_ujbor(visszajarok,it,it.osszeg);
                        vissza -= Math.Round(z.osszeg * z.arfolyam,App.alappenzkerek,kerek) } }
                else { val z = kivalasztott[ind]
                    // Truncated to 2 decimals. For example, 1000 at rate 390 gives
                    // floor(256.41)/100 = 2.56.
                    simafizet_vege_ujbor(visszajarok,z,floor((vissza * 100) / z.arfolyam) / 100) } }
            // Lines emptied by the change split, or non-finite ones, are dropped.
            kivalasztott.removeAll { !it.osszeg.isFinite() || Math.Round(abs(it.osszeg),2) < 0.1 }
            // With a single penznem 3 line, its change goes back into that line, and a negative
            // penznem 0 line for the floored converted value is added instead.
            if (kivalasztott.size == 1 && kivalasztott[0].penznem == 3L && visszajaroaktiv) {
                for (i in visszajarok.size - 1 downTo 0) if (visszajarok[i].penznem == 3L) {
                        val dd = fizetestype()
                        dd.osszeg = -1 * (floor(visszajarok[i].osszeg * visszajarok[i].arfolyam))
                        dd.penznem = 0; dd.arfolyam = 1.0; dd.kesz = 0
                        kivalasztott.add(dd)
                        kivalasztott[0].osszeg += visszajarok[i].osszeg
                        visszajarok.removeAt(i)
            } }
            if (kivalasztott.any { !tamogatott(it.penznem,it.alappenznem) }) { App.uzenet(this, App.szava("Ez a fizetőeszköz a telefonon még nincs kész."), null); return }
            if (visszajarok.any { !tamogatott(it.penznem,it.alappenznem) }) { App.uzenet(this, App.szava("Ez a fizetőeszköz a telefonon még nincs kész."), null); return }
            if (App.aktmunkanap == -1L) { App.uzenet(this,App.szava("Nincs nyitott munkanap!"), null); return }
            // These values are read here on the UI thread and passed to the worker thread.
            val fizgrid = fizetgrid
            val reszfiz = reszfizetes
            val visszaaktInt = if (visszajaroaktiv) 1 else 0
            val fizosszrv = fizetendoosszeg_total
            // Blocks further nagyfizet_Click calls until the worker reports back on the UI thread.
            folyamatban = true
            val vissza2 = kerekitesvissza
            Thread( {
                var sikeres = false
                try { sikeres = fizetes_hatter(fizgrid, fizosszrv, kivalasztott, visszajarok, reszfiz, vissza2, visszaaktInt) }
                catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex))}
                runOnUiThread {
                    folyamatban = false
                    if (sikeres) {
                        // Set only on success. It is 3 when fizkilep is "1", 2 for a partial
                        // payment or asztal_id < -99, and 1 otherwise.
                        fizetesvege = if (b.ertek("fizkilep").equals("1")) 3
                                            else if (reszfiz==1 || asztal_id < -99) 2
                                            else 1
                        finish()
                    }
                } }, "fizetes").start()
        } catch (ex: Exception) {
            folyamatban = false
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
    /**
     * Moves osszeg out of the given line into a new change line. The source line is changed in
     * place.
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
    private val fizetendolist : SnapshotStateList<fizetendotype> = mutableStateListOf()

  companion object {
    @JvmField @Volatile var fizetesvege : Int = 0
  }
}
