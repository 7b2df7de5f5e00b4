package hu.ixsavan.fruitmobil

import android.database.sqlite.SQLiteDatabase
import androidx.compose.runtime.snapshots.SnapshotStateList
import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.fizetestype
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap

class fizetes : FruitForm() {

    private var aktivelvitel = 0
    private var aktszerviz = 0.0
    // 1 vagy 2: automatikus VIP fizetés (egyenleglekérés betöltéskor)
    private var auto_vip_fizet = 0
    /** A fizetendő összeg. */
    private var fizetendoosszeg = 0.0
    private var fizetve = 0
    private var kerekitesvissza = 0.0
    private var reszfizetes = 0

    // Ha nem null, csak ezek az azonosítójú tételek legyenek aktívak
    private var vendegtetelek: Set<Long>? = null

    /** VIP kiegyenlítési mód: ha nem null, az asztal helyett VIP számlán fizetünk */
    private var vipmod: Companion.vipadat? = null
    private var vippenznem: penznemtype? = null

    private var asztalrendelesid = 0L
    private var asztalnev: String? = null

    // A rendeléshez rendelt VIP ügyfél azonosítója, -1 ha nincs
    private var vip_id = -1L
    // 1 - személyzeti VIP ügyfél, 0 - egyéb VIP ügyfél, -1 - nincs VIP ügyfél
    private var viptipus = -1L

    private val vipsorok = SnapshotStateList<vipszamlasor>()
    private var vipafalist: List<afabonttype>? = null

    private val tetelek = SnapshotStateList<szamlatetel>()
    private var fizetgrid: List<termekgridtyp_alap> = emptyList()

    /** A fizetési gombokhoz rendelt pénznemek (11 gomb, üres gomb: null) */
    private val penzgombok = SnapshotStateList<penznemtype?>().apply { repeat(11) { add(null) } }

    /** A használt kifizetési eszközök. */
    private val fizeteslist = SnapshotStateList<fizetestype>()

    private fun feltolt(): Boolean {
        try {
            val database = adatbazis.kapcsolat()
            val rendelestetelek = rendelesbetoltes.rendelesbetolt(database, asztalrendelesid, false)
            if (rendelestetelek == null || rendelestetelek.termekek.isEmpty()) {
                App.uzenet(this, App.szava("Hiba az asztal bet\u00f6lt\u00e9se k\u00f6zben!"), null)
                return false
            }
            aktszerviz = rendelestetelek.aktszerviz
            // The scalar is parsed as a double first, so decimal text such as "1.0" still gives 1.
            aktivelvitel = (adatbazis.ExecuteScalar(database,
                "SELECT IFNULL(aktivelvitel, 0) FROM asztal_rendeles WHERE asztalrendelesid = ?",
                asztalrendelesid)?.toDoubleOrNull() ?: 0.0).toInt()
            // Reset first, so a previous load's VIP state does not survive when the order has no
            // active VIP customer.
            vip_id = -1L
            viptipus = -1L
            auto_vip_fizet = 0
            adatbazis.ExecuteReader(database,
                "SELECT asztal_rendeles.vip_id as vip_id, IFNULL(vip_ugyfel.szemelyzet, 0) as szemelyzet, IFNULL(vip_ugyfel.auto_vip_fizet, 0) as auto_vip_fizet  FROM asztal_rendeles JOIN vip_ugyfel ON vip_ugyfel.ugyfelid = asztal_rendeles.vip_id AND vip_ugyfel.vipinaktiv IS NULL WHERE asztal_rendeles.asztalrendelesid = ?",
                asztalrendelesid).use { cursor ->
                if (cursor.moveToFirst()) {
                    vip_id = adatbazis.mezo(cursor, "vip_id").toDoubleOrNull()?.toLong() ?: -1L
                    // Any szemelyzet value other than "1" counts as a non-staff VIP.
                    viptipus = if (adatbazis.mezo(cursor, "szemelyzet") == "1") 1L else 0L
                    auto_vip_fizet = adatbazis.mezo(cursor, "auto_vip_fizet").toDoubleOrNull()?.toInt() ?: 0
                }
            }

            tetelek.clear()
            // A főtételek (nem menüelemek) rendelésazonosítói
            val fotetelek = rendelestetelek.termekek
                .filter { it.menu_id == null || it.menu_id == it.rendelesid }
                .map { it.rendelesid }
                .toSet()

            // Egy főtételhez kapcsolt tétel-e
            fun kapcsolt(t: termekgridtyp_alap): Boolean {
                val rkapcsid = t.rkapcsid
                // A self-reference does not count, and the target must itself be a main item;
                // otherwise the item is shown as its own row.
                return rkapcsid != null && rkapcsid != t.rendelesid && rkapcsid in fotetelek
            }

            for (t in rendelestetelek.termekek) {
                // Set on every loaded item, including the menu elements skipped on the next line.
                t.tarifaatmenetistop = 1
                // Menu elements (menu_id set and not equal to their own rendelesid) get no row of
                // their own; they are listed under their menu's main item.
                if (t.menu_id != null && t.menu_id != t.rendelesid) continue
                // Linked items are skipped here and appear only in their parent's kapcsoltak list.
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
            // The guest filter applies only if at least one listed id is on the bill; otherwise
            // the aktiv flags are left as they are.
            if (vendeg != null && tetelek.any { vendeg.contains(it.t.rendelesid) }) {
                for (tetel in tetelek) {
                    tetel.aktiv = vendeg.contains(tetel.t.rendelesid)
                }
            }

            fizetve = 0
            kerekitesvissza = 0.0
            fizetosszeg = ""

            // A kioszkban már kifizetett rendelés fizetési eszköze
            var elofizetes: fizetestype? = null
            adatbazis.ExecuteReader(database,
                "SELECT IFNULL(kiosk_fizetve, 0) as kiosk_fizetve, IFNULL(elonyugta_penznem, 0) as elonyugta_penznem, hosszunev, rovidnev, IFNULL(alappenznem, 0) as alappenznem, IFNULL(arfolyam, 1) as arfolyam FROM asztal_rendeles  LEFT JOIN fizetoeszkoz ON fizetoeszkozid = IFNULL(elonyugta_penznem, 0)  LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.munkanap_id = ? AND fizetoeszkoz_id = fizetoeszkozid WHERE asztalrendelesid = ?",
                App.aktmunkanap, asztalrendelesid).use { cursor ->
                while (cursor.moveToNext()) {
                    fizetve = adatbazis.mezo(cursor, "kiosk_fizetve").toDoubleOrNull()?.toInt() ?: 0
                    if (fizetve == 1) {
                        val f = fizetestype()
                        f.hosszunev = App.ekezetconvert(adatbazis.mezo(cursor, "hosszunev"))
                        f.rovidnev = App.ekezetconvert(adatbazis.mezo(cursor, "rovidnev"))
                        f.penznem = adatbazis.mezo(cursor, "elonyugta_penznem").toDoubleOrNull()?.toLong() ?: 0L
                        f.alappenznem = adatbazis.mezo(cursor, "alappenznem").toDoubleOrNull()?.toInt() ?: 0
                        // A comma decimal separator is accepted: "385,5" becomes 385.5. An
                        // unreadable value falls back to 1.0.
                        f.arfolyam = adatbazis.mezo(cursor, "arfolyam").replace(',', '.').toDoubleOrNull() ?: 1.0
                        elofizetes = f
                    }
                }
            }

            penzgombfeltolt(database)
            // csakborravalo "2" defers to the visszajaro setting. "0" turns change mode off, and
            // any other value turns it on.
            visszajaroaktiv = if (b.ertek("csakborravalo") == "2")
                b.ertek("visszajaro") == "1"
            else
                b.ertek("csakborravalo") != "0"
            borravalocimke = App.szava(if (visszajaroaktiv) "Visszaj\u00e1r\u00f3:" else "Borraval\u00f3:")
            szamlalistafeltolt()
            val fizetett = elofizetes
            if (fizetve == 1 && fizetett != null) {
                // The amount is converted into the payment method's currency: 10000 / 400.0 =
                // 25.0.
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
            // Any failure is logged with its stack trace, and the load reports false.
            globals.hiba(e.message + globals.stacktrace(e))
            App.uzenet(this, App.szava("Hiba az asztal bet\u00f6lt\u00e9se k\u00f6zben!"), null)
            return false
        }
    }

    private fun penzgombfeltolt(database: SQLiteDatabase) {
        val gyorsgombok = b.ertek("gyorsgomb").split(',')
        // All 11 buttons are cleared so payment methods from an earlier load do not remain.
        for (i in 0 until 11) {
            penzgombok[i] = null
        }
        adatbazis.ExecuteReader(database,
            "SELECT fizetoeszkozid, hosszunev, rovidnev, rnev, arfolyam, IFNULL(alappenznem, 0) as alappenznem FROM fizetoeszkoz  LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.fizetoeszkoz_id = fizetoeszkoz.fizetoeszkozid AND munkanap_id = ?",
            App.aktmunkanap).use { cursor ->
            while (cursor.moveToNext()) {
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
                        if (!nincsarfolyam) {
                            cursor.getString(arfolyamoszlop).replace(',', '.').toDoubleOrNull()?.let { arfolyam = it }
                        }
                        val penznem = penznemtype(fizetoeszkozid,
                            App.ekezetconvert(adatbazis.mezo(cursor, "hosszunev")),
                            App.ekezetconvert(adatbazis.mezo(cursor, "rovidnev")),
                            App.ekezetconvert(adatbazis.mezo(cursor, "rnev")), arfolyam, alappenznem,
                            tamogatott(fizetoeszkozid, alappenznem))
                        for (i in gyorsgombok.indices) {
                            // gyorsgomb lists payment method ids by button position. "0,1,,5" puts
                            // id 0 on button 0, id 1 on button 1 and id 5 on button 3. Positions
                            // past 10 are ignored, and one id may fill several buttons.
                            if (i < 11 && gyorsgombok[i].trim() == fizetoeszkozid.toString()) {
                                penzgombok[i] = penznem
                            }
                        }
                        // Payment method 2 is the one used for VIP payment.
                        if (fizetoeszkozid == 2L) {
                            vippenznem = penznem
                        }
                    }
                }
            }
        }
        // Alapból a 0-s fizetési eszköz gombja aktív, ha nincs ilyen, az első támogatott
        var aktiv = penzgombok.indexOfFirst { it != null && it.fizetoeszkozid == 0L }
        if (aktiv == -1) {
            // Stays -1 if no button holds a supported payment method.
            aktiv = (0 until 11).firstOrNull { penzgombok[it]?.tamogatott == true } ?: -1
        }
        aktivgomb = aktiv
    }

    private fun feltoltvip(): Boolean {
        try {
            // Without vipmod there is nothing to settle, so the load fails.
            val vip = vipmod ?: return false
            asztalnev = App.szava("VIP kiegyenl\u00edt\u00e9s") + " \u2013 " + vip.nev
            vip_id = -1L
            viptipus = -1L
            auto_vip_fizet = 0
            // A VIP settlement has no table items. Its lines come from vipsorok, filled from the
            // transactions below.
            tetelek.clear()
            fizetgrid = emptyList()
            reszfizetes = 0
            fizetve = 0
            kerekitesvissza = 0.0
            fizetosszeg = ""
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
            // Nothing is paid yet here. The kiosk path in feltolt instead starts with the full
            // amount paid.
            fizetesosszeg = 0.0
            valtozas += 1
            return true
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
            return false
        }
    }
}
