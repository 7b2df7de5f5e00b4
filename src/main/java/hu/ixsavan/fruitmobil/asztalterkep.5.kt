package hu.ixsavan.fruitmobil

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import hu.ixsavan.fruitmobil.tableload.Math

class asztalterkep : FruitForm() {

    // ─── PIN ellenőrzés ───

    private fun vippinellenorzes(avipId: Long?, folytat: () -> Unit) {
        if (avipId == null) { folytat(); return }

        var vipnev = ""; var pinkod = ""
        adatbazis.ExecuteReader(adatbazis.kapcsolat(),
            "SELECT IFNULL(pin, '') as pin, IFNULL(nev, '') as nev FROM vip_kartya " +
            " JOIN vip_ugyfel ON ugyfelid = ugyfel_id " +
            " JOIN vip_szemely ON szemelyid = szemely_id " +
            " WHERE IFNULL(pin, '') != '' AND ugyfel_id = ?", avipId).use { cursor ->
            while (cursor.moveToNext()) {
                pinkod = adatbazis.mezo(cursor, "pin").trim()
                vipnev = App.ekezetconvert(adatbazis.mezo(cursor, ""))
            }
        }

        pinkeres(App.szava("Kérem adja meg a pin kódot") + if (vipnev != "") " ($vipnev)" else "", pinkod, folytat)
    }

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

        val dialog = android.app.AlertDialog.Builder(this)
            .setTitle(cim)
            .setView(input)
            .setPositiveButton(App.szava("")) { _, _ -> pinkeresOk(pinedit, pinkod, this, folytat) }
            .setNegativeButton(App.szava("Mégsem"), null)
            .setCancelable(false)
            .create()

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

        val igenny = globals.jogszint.toString()
        var ellen = IntArray(2) { 1 }

        for (i in 0 until 3) {
            val lenne = reszek[i].split(',').contains(igenny)
            when (i) {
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
            val nev1 = nev.trim(); if (nev1 == "") return

            val db = adatbazis.kapcsolat()

            sql = "SELECT asztalrendelesid FROM asztal_rendeles WHERE status IS NULL AND virt_nev = ?"
            var virtualisid = adatbazis.ExecuteReader(db, sql, App.ekezetconvert_vissza(nev1)).use { cursor ->
                if (cursor.moveToFirst()) adatbazis.mezo(cursor, "asztalrendelesid").toDouble().toLong() else -1L
            }
            var ujvirt = virtualisid

            if (virtualisid == -1L) {
                val mz = globals.forgalommezok ?: return
                ujvirt = mz.asztal_rendeles + 1
                if (App.aktmunkanap == -1L || App.aktmuszak == -1L) {
                    App.uzenet(this, App.szava("Nincs nyitott munkanap!"), null); return
                }
                val beallitasok1 = App.beallitasok ?: return

                db.beginTransaction()
                try {
                    val szervizdij = if (beallitasok1.ertek("auto_szerviz") == "1") App.pultszervizdij(App.helyszin) else 0.0

                    sql = "INSERT INTO asztal_rendeles (asztalrendelesid, virt_nev, szekszam, asztal_id, kezdoido, gep_id," +
                          "munkanap_id, rendeles_user_id,  helyszin_id, szervizdij, aktivelvitel) VALUES " +
                          " (?, ?, '0', null, ?, ?, ?, ?, ?, ?, ?)"
                    adatbazis.ExecuteNonQuery(db, sql, ujvirt, App.ekezetconvert_vissza(nev1), globals.curtime(), App.gepid,
                        App.aktmunkanap, globals.userid, App.helyszin, Math.ToString(szervizdij), if (beallitasok1.elviteles == 1) 1 else null)

                    db.execSQL("UPDATE szinkron SET asztal_rendeles = '$ujvirt'")

                    val log = fruitlogtype(); log.setTipus("nyitas"); log.setHivatkozas_id(ujvirt)
                    log.setAsztal_rendeles_id(ujvirt); log.setAsztal_id(null); App.fruigloginsert(log, db)

                    db.setTransactionSuccessful()
                    mz.asztal_rendeles = ujvirt
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                    ujvirt = -1
                } finally {
                    db.endTransaction()
                }
            }

            if (ujvirt != -1L) termekfelutes.megnyit(this, ujvirt, 0L, 0, 1, 1)
        } catch (e: Exception) {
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
        kereses = be; keresoszoveg = ""
        pref().edit().putInt("", if (be) 1 else 0).apply()
    }

    internal fun emeletvalt(emelet: Int) {
        if (aktemelet == emelet) return
        aktemelet = emelet
        pref().edit().putInt("aktemelet", emelet).apply()
    }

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
}
