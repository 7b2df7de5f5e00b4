package hu.ixsavan.fruitmobil

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * A helyi adatbázis és a helyi szerver (FruitServer, http://<serverip>:4546) szinkronja.
 *
 * Ütemenként (timer1; lokalszinkronido, azonnali szinkronnál lokalszinkronidogyors ms):
 *  1. megkérdezi a szerver idejét (adminlekerdezes); ha válaszol, online, különben offline;
 *  2. feltölti a helyi, még fel nem küldött sorokat (syncfel üres vagy nem 1) az adminiras
 *     végponton, majd elküldöttnek jelöli őket (syncfel = 1); a settings táblából a modo-val
 *     jelölt sorokat;
 *  3. lekéri a szerver által aktivált időzített rendeléseket (idozitettaktival);
 *  4. letölti a szerveren a legutóbbi szinkron óta változott sorokat (syncido), az első
 *     szinkronnál mindent (felhőletöltés);
 *  5. utána termekvisszasync.szinkronutan().
 */
class szinkron {
    // 1: leállítva (gép törlése), az ütemek nem szinkronizálnak
    @Volatile var szinkronstop = 0

    // 1: a szerver az utolsó ellenőrzéskor válaszolt
    @Volatile private var online = 0

    // a legutóbbi szinkronok óta változott helyi táblák; a képernyőfrissítés üríti
    val mitkellfrissiteni: MutableSet<String> = ConcurrentHashMap.newKeySet()

    val timer1 = idozito({ timer1_Tick() }, { elsoszinkronellenoriz() })

    // egyszerre csak egy szinkron fut (ütem, első szinkron, szinkron gomb)
    private val zar = ReentrantLock()

    @Volatile private var elsoszinkronprobak = 0

    // a serverip, amelyre az első szinkron szükségességét utoljára megnézte
    @Volatile private var ellenorzottserverip: String? = null

    // lépésenként az utoljára naplózott hiba; ugyanaz a hiba ütemenként nem kerül újra a naplóba
    private val naplozotthibak = ConcurrentHashMap<String, String>()

    init {
        timer1.Interval = 1000L
        timer1.Start()
        // induláskor a mentésre váró stornó-kötegek újraküldése
        adminirasvarakozo.indit()
    }

    fun onlinee(): Int = online

    /** Egy teljes szinkron most, a hívó szálán; true, ha minden lépése sikerült. */
    fun startsync(): Boolean {
        if (szinkronstop != 0) return false
        zar.lock()
        try {
            return szinkronfuttat()
        } finally {
            zar.unlock()
        }
    }

    /**
     * Az első szinkron újrapróbálása: true, amíg az első szinkron nem sikerült és van még próba.
     * A próbák elfogyásakor az első szinkron véget ér (a splash továbbmegy), a szinkron a háttérben
     * folytatódik.
     */
    fun elsoszinkronujra(): Boolean {
        if (!elsoszinkron) return false
        if (szinkronstop != 0) {
            elsoszinkron = false
            return false
        }
        elsoszinkronprobak++
        if (elsoszinkronprobak < ELSOSZINKRONPROBAK) return true
        elsoszinkron = false
        allapot(App.szava("Az első szinkron nem sikerült, a szinkron a háttérben folytatódik."), 100.0)
        return false
    }

    /** Helyi változás után: azonnali szinkron, ha az azonnali szinkron engedélyezett. */
    fun szinkronazonnal() {
        if (szinkronstop != 0) return
        if (App.beallitasok?.ertek("azonnaliszinkronenabled") != "1") return
        timer1.Azonnal()
    }

    /** A szinkron végleges leállítása (gép törlése). */
    fun SzinkronStop() {
        szinkronstop = 1
        timer1.Stop()
        online = 0
    }

    /**
     * A helyi azonosító-számlálók (szinkron tábla) ellenőrzése: ha a gép azonosító-tartományában
     * ((gepid-1)*100000000 .. gepid*100000000) nagyobb azonosító van már a táblában, a számláló
     * arra áll, és a forgalmi mezők újratöltődnek. Ütköző beszúrás (Duplicate / UNIQUE) után hívja
     * a hibanapló, és az első szinkron is.
     */
    fun rendideellenorlokal() {
        try {
            if (App.gepid <= 0L) return
            val db = adatbazis.kapcsolat()
            val minid = (App.gepid - 1) * 100000000L
            val maxid = App.gepid * 100000000L
            var volt = false
            for (tabla in forgalmitablak) {
                val kulcs = kulcsoszlop(db, tabla) ?: continue
                val helyi = adatbazis.ExecuteScalarLong(db, "SELECT IFNULL(MAX($kulcs), 0) FROM $tabla WHERE $kulcs > ? AND $kulcs < ?", minid, maxid)
                if (helyi == 0L) continue
                val szamlalo = adatbazis.ExecuteScalarLong(db, "SELECT IFNULL(MAX($tabla), 0) FROM szinkron")
                if (helyi > szamlalo) {
                    adatbazis.ExecuteNonQuery(db, "UPDATE szinkron SET $tabla = ?", helyi)
                    volt = true
                }
            }
            if (volt) globals.forgalommezofeltolt()
        } catch (e: Exception) {
            // a hibanaplóból is hívódik, ezért nem ír vissza a hibanaplóba
            Log.e("IxsaVan", "rendideellenorlokal: " + e.message)
        }
    }

    private fun timer1_Tick() {
        timer1.Interval = utemido()
        if (szinkronstop != 0) return
        // kézi vagy első szinkron fut: ez az ütem kimarad
        if (!zar.tryLock()) return
        try {
            szinkronfuttat()
        } finally {
            zar.unlock()
        }
        kepernyofrissites()
        if (automatikus && !elsoszinkron && !felholetoltes) allapot("", -1.0)
    }

    private fun utemido(): Long {
        val b = App.beallitasok ?: return 5000L
        val kulcs = if (b.ertek("azonnaliszinkronenabled") == "1") "lokalszinkronidogyors" else "lokalszinkronido"
        val ms = b.ertek(kulcs).trim().toDoubleOrNull()?.toLong() ?: 0L
        return if (ms >= 1000L) ms else 5000L
    }

    /** Indításkor: van szerver, de még sosem volt letöltés → első szinkron kell. */
    private fun elsoszinkronellenoriz() {
        val b = App.beallitasok ?: return
        ellenorzottserverip = b.ertek("serverip")
        if (b.ertek("serverip") == "") return
        if (jelolo(adatbazis.kapcsolat()) != 0L) return
        elsoszinkronprobak = 0
        elsoszinkron = true
    }

    /**
     * Párosítás után (App.ujraindit) ez a példány fut tovább, a Start() nem hívódik újra: új
     * serverip-nél az első szinkron szükségességét itt nézi meg.
     */
    private fun parositasellenoriz() {
        val serverip = App.beallitasok?.ertek("serverip") ?: return
        if (serverip == ellenorzottserverip || szinkronstop != 0) return
        try {
            elsoszinkronellenoriz()
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    // a szerveren utoljára letöltött változás ideje (szerveridő, ms); 0: még nem volt letöltés
    private fun jelolo(db: SQLiteDatabase): Long =
        adatbazis.ExecuteScalarLong(db, "SELECT IFNULL(MAX(modositas), 0) FROM szinkron")

    private fun szinkronfuttat(): Boolean {
        val beallitasok = App.beallitasok ?: return false
        val serverip = beallitasok.ertek("serverip")
        if (serverip == "" || App.gepid <= 0L) {
            online = 0
            return false
        }
        val apikey = beallitasok.ertek("apikey")

        // 1. válaszol-e a szerver; a válasz a szerver ideje ms-ban
        val most: Long
        try {
            most = szerverforras(serverip, apikey).kotegfuttat(listOf(Pair(IDOLEKERDEZES, true)))
                .firstOrNull()?.firstOrNull()?.get("most")?.trim()?.toDoubleOrNull()?.toLong()
                ?: throw IOException("a szerver nem adta meg az idejét")
        } catch (e: Exception) {
            online = 0
            hibanaplo("szerver nem elérhető", e)
            allapot(App.szava("A szerver nem érhető el"), 100.0)
            return false
        }
        online = 1
        rendben("szerver nem elérhető")
        adminirasvarakozo.indit()

        val db = adatbazis.kapcsolat()
        val tablak = szinkrontablak(db)
        var siker = true

        // 2. feltöltés
        try {
            feltoltes(db, tablak)
            rendben("feltöltés")
        } catch (e: Exception) {
            siker = false
            hibanaplo("feltöltés", e)
        }

        // 3. a szerver által aktivált időzített rendelések a letöltéssel jönnek le
        try {
            if (adminiras.idozitettaktival().isNotEmpty()) mitkellfrissiteni.add("asztal_rendeles")
            rendben("idozitettaktival")
        } catch (e: Exception) {
            hibanaplo("idozitettaktival", e)
        }

        // 4. letöltés
        val valtozott = HashSet<String>()
        val jel = jelolo(db)
        try {
            if (jel == 0L) teljesletoltes(serverip, apikey, db, tablak, valtozott)
            else letoltes(serverip, apikey, db, tablak, jel, valtozott)
            // az átfedés miatt a letöltés közben a szerveren véglegesített sorok is lejönnek
            adatbazis.ExecuteNonQuery(db, "UPDATE szinkron SET modositas = ?", maxOf(1L, most - ATFEDES))
            if (jel == 0L) {
                rendideellenorlokal()
                elsoszinkron = false
            }
            rendben("letöltés")
        } catch (e: Exception) {
            siker = false
            hibanaplo("letöltés", e)
        } finally {
            if (valtozott.isNotEmpty()) {
                mitkellfrissiteni.addAll(valtozott)
                adatfrissites(valtozott)
            }
        }

        termekvisszasync.szinkronutan()

        if (siker) {
            val ido = globals.curtime()
            adatbazis.ExecuteNonQuery(db, "UPDATE settings SET value = ? WHERE var = ?", ido, "utolso_sync")
            beallitasok.put("utolso_sync", ido)
            allapot(App.szava("Szinkron kész"), 100.0)
        } else allapot(App.szava("Szinkron hiba") + "\n" + naplozotthibak.values.joinToString("\n"), 100.0)
        return siker
    }

    /** A szinkronizált táblák: a gettablak() táblái közül a syncfel oszloposak. */
    private fun szinkrontablak(db: SQLiteDatabase): List<szinkrontabla> {
        val lista = ArrayList<szinkrontabla>()
        for (nev in App.gettablak()) {
            val oszlopok = ArrayList<String>()
            var kulcs: String? = null
            db.rawQuery("PRAGMA table_info($nev)", null).use { c ->
                while (c.moveToNext()) {
                    val oszlop = c.getString(c.getColumnIndexOrThrow("name"))
                    oszlopok.add(oszlop)
                    if (kulcs == null && c.getInt(c.getColumnIndexOrThrow("pk")) > 0) kulcs = oszlop
                }
            }
            if (!oszlopok.contains("syncfel")) continue
            lista.add(szinkrontabla(nev, kulcs ?: oszlopok[0], oszlopok))
        }
        return lista
    }

    private fun kulcsoszlop(db: SQLiteDatabase, tabla: String): String? {
        db.rawQuery("PRAGMA table_info($tabla)", null).use { c ->
            while (c.moveToNext()) {
                if (c.getInt(c.getColumnIndexOrThrow("pk")) > 0) return c.getString(c.getColumnIndexOrThrow("name"))
            }
        }
        return null
    }

    private class szinkrontabla(val nev: String, val kulcs: String, val oszlopok: List<String>)

    private fun feltoltes(db: SQLiteDatabase, tablak: List<szinkrontabla>) {
        beallitasfeltoltes(db)
        for (t in tablak) {
            // Feltöltendő: új (NULL), elküldés után módosított (2, 4) és félbemaradt (3) sor. Küldés
            // előtt mind "küldés alatt" (3) jelet kap; ha közben helyben módosul, 4 lesz belőle, és
            // a következő ütemben újra megy.
            db.execSQL("UPDATE ${t.nev} SET syncfel = 3 WHERE syncfel IS NULL OR syncfel NOT IN (1, 3)")
            var utolso = Long.MIN_VALUE
            var darab = 0
            while (true) {
                val csomag = instantszinkrontype()
                val sorok = ArrayList<instantszinkronsoroktype>()
                db.rawQuery("SELECT * FROM ${t.nev} WHERE syncfel = 3 AND ${t.kulcs} IS NOT NULL AND ${t.kulcs} > ? ORDER BY ${t.kulcs} LIMIT $KOTEGMERET",
                    arrayOf(utolso.toString())).use { c ->
                    val ki = c.getColumnIndexOrThrow(t.kulcs)
                    while (c.moveToNext()) {
                        val sor = instantszinkronsoroktype()
                        sor.tablanev = t.nev
                        sor.tablaid = t.kulcs
                        sor.tablaidszam = c.getLong(ki)
                        val adatok = ArrayList<instantszinkronsortype>()
                        for (i in 0 until c.columnCount) {
                            val mezo = c.getColumnName(i)
                            if (mezo == "syncfel" || mezo == "modo" || c.isNull(i)) continue
                            adatok.add(instantszinkronsortype(mezo, c.getString(i)))
                        }
                        sor.adatok = adatok
                        sorok.add(sor)
                    }
                }
                if (sorok.isEmpty()) break
                csomag.sorok = sorok
                darab += sorok.size
                allapot(App.szava("Feltöltés") + ": " + t.nev + " (" + darab + ")", 0.0)
                val oszlopok = t.oszlopok.filter { it != "syncfel" }
                adminiras.kuld(csomag.sorok.map { feltoltoutasitas(it, oszlopok, csomag.gep_id) })
                db.beginTransaction()
                try {
                    for (sor in sorok)
                        adatbazis.ExecuteNonQuery(db, "UPDATE ${t.nev} SET syncfel = 1 WHERE ${t.kulcs} = ? AND syncfel = 3", sor.tablaidszam)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                utolso = sorok[sorok.size - 1].tablaidszam
                if (sorok.size < KOTEGMERET) break
            }
        }
    }

    /**
     * A helyben módosított beállítások (modo nem üres) feltöltése: modo 1 a gép saját beállítása
     * (gep_id = gepid), más modo az egész helyszíné (gep_id = 0). Elküldés után a modo törlődik,
     * ha az érték közben nem változott.
     */
    private fun beallitasfeltoltes(db: SQLiteDatabase) {
        val sorok = ArrayList<instantszinkronsoroktype>()
        val jelek = ArrayList<Pair<String, String?>>()
        db.rawQuery("SELECT var, value, modo FROM settings WHERE modo IS NOT NULL AND var IS NOT NULL", null).use { c ->
            while (c.moveToNext()) {
                val v = c.getString(0)
                val ertek = if (c.isNull(1)) null else c.getString(1)
                val gep = if (c.getString(2) == "1") App.gepid else 0L
                val sor = instantszinkronsoroktype()
                sor.tablanev = "settings"
                sor.tablaid = v
                sor.tablaidszam = gep
                sor.adatok = listOfNotNull(
                    instantszinkronsortype("gep_id", gep.toString()),
                    instantszinkronsortype("var", v),
                    ertek?.let { instantszinkronsortype("value", it) })
                sorok.add(sor)
                jelek.add(Pair(c.getString(2), ertek))
            }
        }
        if (sorok.isEmpty()) return
        val csomag = instantszinkrontype()
        csomag.sorok = sorok
        allapot(App.szava("Feltöltés") + ": settings (" + sorok.size + ")", 0.0)
        adminiras.kuld(csomag.sorok.map { feltoltoutasitas(it, listOf("gep_id", "var", "value"), csomag.gep_id) })
        db.beginTransaction()
        try {
            for (i in sorok.indices)
                adatbazis.ExecuteNonQuery(db, "UPDATE settings SET modo = NULL WHERE var = ? AND modo = ? AND value IS ?",
                    sorok[i].tablaid, jelek[i].first, jelek[i].second)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Egy sor upsert-je a szerveren (MySQL): az értékek Base64-ben (UTF-8) mennek paraméterként,
     * a hiányzó (NULL) mezők NULL-t kapnak, a modo a küldő gép azonosítója.
     */
    private fun feltoltoutasitas(sor: instantszinkronsoroktype, oszlopok: List<String>, gep_id: Long): szamlastornomunka.utasitas {
        val ertekek = HashMap<String, String>()
        for (adat in sor.adatok) ertekek[adat.mezonev] = adat.mezoertek
        val mezok = oszlopok.filter { it != "modo" } + "modo"
        val parameterek = ArrayList<String?>()
        val helyek = mezok.map { mezo ->
            if (mezo == "modo") {
                parameterek.add(gep_id.toString())
                "?"
            } else {
                val ertek = ertekek[mezo]
                if (ertek == null) "NULL"
                else {
                    parameterek.add(ertek)
                    "CONVERT(FROM_BASE64(?) USING utf8mb4)"
                }
            }
        }
        val sql = "INSERT INTO `" + sor.tablanev + "` (" + mezok.joinToString(", ") { "`$it`" } + ") VALUES (" +
            helyek.joinToString(", ") + ") ON DUPLICATE KEY UPDATE " + mezok.joinToString(", ") { "`$it` = VALUES(`$it`)" }
        return szamlastornomunka.utasitas(sql, parameterek)
    }

    private fun beallitaslekerdezes(feltetel: String): String =
        "SELECT `var`, `value`, `gep_id` FROM `settings` WHERE `gep_id` IN (0, " + App.gepid + ")" + feltetel + " ORDER BY `gep_id`"

    /** A jelölő óta a szerveren változott sorok letöltése egy kötegben. */
    private fun letoltes(serverip: String, apikey: String, db: SQLiteDatabase, tablak: List<szinkrontabla>, jel: Long, valtozott: MutableSet<String>) {
        val feltetel = " AND `syncido` > FROM_UNIXTIME($jel / 1000)"
        val lista = ArrayList<Pair<String, Boolean>>()
        lista.add(Pair(beallitaslekerdezes(feltetel), true))
        for (t in tablak) lista.add(Pair("SELECT * FROM `" + t.nev + "` WHERE 1 = 1" + feltetel, true))
        val eredmenyek = szerverforras(serverip, apikey).kotegfuttat(lista)
        if (beallitasbeiras(db, eredmenyek.getOrElse(0) { emptyList() })) valtozott.add("settings")
        for (i in tablak.indices)
            if (sorokbeir(db, tablak[i], eredmenyek.getOrElse(i + 1) { emptyList() })) valtozott.add(tablak[i].nev)
    }

    /** Felhőletöltés: a szerver minden sorának letöltése táblánként, folyamatjelzéssel. */
    private fun teljesletoltes(serverip: String, apikey: String, db: SQLiteDatabase, tablak: List<szinkrontabla>, valtozott: MutableSet<String>) {
        felholetoltes = true
        try {
            val f = szerverforras(serverip, apikey)
            try {
                allapot(App.szava("Letöltés") + ": settings", 0.0)
                if (beallitasbeiras(db, f.query(beallitaslekerdezes("")))) valtozott.add("settings")
                for (i in tablak.indices) {
                    allapot(App.szava("Letöltés") + ": " + tablak[i].nev, 100.0 * (i + 1) / (tablak.size + 1))
                    if (sorokbeir(db, tablak[i], f.query("SELECT * FROM `" + tablak[i].nev + "`"))) valtozott.add(tablak[i].nev)
                }
            } finally {
                f.close()
            }
        } finally {
            felholetoltes = false
        }
    }

    /**
     * A letöltött sorok beírása a helyi táblába (syncfel = 1). A helyben módosított, még fel nem
     * küldött sor (syncfel nem 1) marad, azt a következő feltöltés viszi a szerverre. True, ha
     * változott valami.
     */
    private fun sorokbeir(db: SQLiteDatabase, t: szinkrontabla, sorok: List<Map<String, String?>>): Boolean {
        if (sorok.isEmpty()) return false
        var valtozott = false
        db.beginTransaction()
        try {
            for (sor in sorok) {
                val id = sor[t.kulcs] ?: continue
                val mezok = sor.keys.filter { it in t.oszlopok && it != "syncfel" && it != "modo" }
                val helyi: Map<String, String?>? = db.rawQuery("SELECT * FROM ${t.nev} WHERE ${t.kulcs} = ?", arrayOf(id)).use { c ->
                    if (c.moveToFirst()) (0 until c.columnCount).associate { c.getColumnName(it) to (if (c.isNull(it)) null else c.getString(it)) }
                    else null
                }
                if (helyi != null) {
                    if (helyi["syncfel"] != "1") continue
                    if (mezok.all { azonos(helyi[it], sor[it]) }) continue
                    db.execSQL("UPDATE ${t.nev} SET " + mezok.joinToString(", ", transform = FelholetoltesKeyQuestion) + ", syncfel = 1 WHERE ${t.kulcs} = ?",
                        (mezok.map { sor[it] } + id).toTypedArray())
                } else {
                    db.execSQL("INSERT INTO ${t.nev} (" + mezok.joinToString(", ") + ", syncfel) VALUES (" + mezok.joinToString(", ", transform = FelholetoltesQuestion) + ", 1)",
                        mezok.map { sor[it] }.toTypedArray())
                }
                valtozott = true
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return valtozott
    }

    /**
     * A letöltött beállítások beírása. A helyben módosított, még fel nem küldött (modo nem üres) és
     * a gép saját azonosító-beállításai maradnak.
     */
    private fun beallitasbeiras(db: SQLiteDatabase, sorok: List<Map<String, String?>>): Boolean {
        var valtozott = false
        for (sor in sorok) {
            val v = sor["var"] ?: continue
            if (v in helyibeallitasok) continue
            val ertek = sor["value"]
            val helyi: Pair<String?, String?>? = db.rawQuery("SELECT value, modo FROM settings WHERE var = ?", arrayOf(v)).use { c ->
                if (c.moveToFirst()) Pair(if (c.isNull(0)) null else c.getString(0), if (c.isNull(1)) null else c.getString(1)) else null
            }
            if (helyi == null) adatbazis.ExecuteNonQuery(db, "INSERT INTO settings (var, value) VALUES (?, ?)", v, ertek)
            else {
                if (helyi.second != null || helyi.first == ertek) continue
                adatbazis.ExecuteNonQuery(db, "UPDATE settings SET value = ? WHERE var = ? AND modo IS NULL", ertek, v)
            }
            valtozott = true
        }
        return valtozott
    }

    private fun azonos(a: String?, b: String?): Boolean {
        if (a == b) return true
        if (a == null || b == null) return false
        val x = a.trim().toDoubleOrNull() ?: return false
        val y = b.trim().toDoubleOrNull() ?: return false
        return x == y
    }

    /** A memóriában tartott adatok újratöltése a letöltéssel változott táblák szerint. */
    private fun adatfrissites(valtozott: Set<String>) {
        try {
            adatbazis.cacheurit()
            if (valtozott.contains("settings") || valtozott.contains("helyszin") || valtozott.contains("fizetoeszkoz")) App.beallitasbetolt()
            else if (valtozott.contains("modositok")) App.modositokbetolt()
            if (valtozott.contains("fizetoeszkoz")) App.alappenzbetolt()
            if (valtozott.contains("idoszakos_kedvezmeny")) App.idoszakosfeltolt()
            if (valtozott.contains("munkanap") || valtozott.contains("munkanap_arfolyam")) App.munkanapfeltolt()
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /** A nyitott asztaltérkép frissítése, ha az asztalokat érintő tábla változott. */
    private fun kepernyofrissites() {
        if (mitkellfrissiteni.isEmpty()) return
        val asztalform = App.asztalform
        if (asztalform != null && mitkellfrissiteni.any { it in asztaltablak }) {
            asztalform.runOnUiThread {
                try {
                    asztalform.asztalfeltolt()
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }
        }
        mitkellfrissiteni.clear()
    }

    private fun hibanaplo(hol: String, e: Exception) {
        val szoveg = "szinkron $hol: " + e.message
        if (naplozotthibak.put(hol, szoveg) == szoveg) return
        globals.hiba(szoveg + globals.stacktrace(e))
    }

    private fun rendben(hol: String) {
        naplozotthibak.remove(hol)
    }

    /**
     * Ütemező a WinForms Timer mintájára: engedélyezve Interval ms-onként egy háttérszálon hívja a
     * tick-et; az ütemek nem fedik egymást. Start() előbb az indulaskor-t hívja.
     */
    class idozito(private val tick: () -> Unit, private val indulaskor: () -> Unit) {
        @Volatile var Interval: Long = 1000L
        @Volatile private var engedelyezett = false
        private var fut = false
        private var ujra = false
        private var generacio = 0L
        private var kovetkezo: ScheduledFuture<*>? = null
        private val szal = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "szinkron").apply { isDaemon = true } }

        fun Enabled(): Boolean = engedelyezett

        fun Start() {
            if (engedelyezett) return
            try {
                indulaskor()
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
            synchronized(this) {
                if (engedelyezett) return
                engedelyezett = true
                utemez(Interval)
            }
        }

        @Synchronized
        fun Stop() {
            engedelyezett = false
            generacio++
            kovetkezo?.cancel(false)
            kovetkezo = null
        }

        /** A következő ütem azonnal; ha épp fut egy, utána rögtön még egy. */
        @Synchronized
        fun Azonnal() {
            if (!engedelyezett) return
            if (fut) {
                ujra = true
                return
            }
            utemez(0L)
        }

        // a korábban ütemezett, még el nem indult ütem a generáció miatt nem fut le
        @Synchronized
        private fun utemez(ms: Long) {
            val g = ++generacio
            kovetkezo?.cancel(false)
            kovetkezo = szal.schedule({ futtat(g) }, ms, TimeUnit.MILLISECONDS)
        }

        private fun futtat(g: Long) {
            synchronized(this) {
                if (!engedelyezett || g != generacio) return
                fut = true
                ujra = false
            }
            try {
                tick()
            } catch (t: Throwable) {
                globals.hiba("szinkron ütem: " + t.message + globals.stacktrace(t))
            }
            synchronized(this) {
                fut = false
                if (engedelyezett && g == generacio) utemez(if (ujra) 0L else Interval)
                ujra = false
            }
        }
    }

    companion object {
        private const val ELSOSZINKRONPROBAK = 10
        private const val KOTEGMERET = 100
        // ms; a letöltés jelölője ennyivel a szerver ideje előtt marad
        private const val ATFEDES = 10000L
        private const val IDOLEKERDEZES = "SELECT ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000) AS most"

        // a szinkron tábla azonosító-számlálói (a forgalommezoktype mezői)
        private val forgalmitablak = listOf("asztal_rendeles", "asztal_rendeles_korok", "asztal_rendeles_kupon",
            "asztal_rendeles_nevek", "asztal_rendeles_szamlak", "borravalo", "errorlog", "fruitlog",
            "hazhoz_futartranzakcio", "hazhoz_honlap", "hazhoz_netpincer", "hazhoz_wolt", "kifizetesek",
            "rendeles", "rendeles_blokk", "rendeles_kifizetes", "rendeles_modositok", "rendeles_szamlak",
            "rendeles_szamlak_afa", "storno", "tulajdonsag_vendeg", "vip_tranzakcio")

        private val asztaltablak = setOf("asztal", "asztal_rendeles", "rendeles", "rendeles_modositok",
            "asztal_rendeles_nevek", "rendeles_szamlak", "tulajdonsag_vendeg")

        // a gép azonosító-beállításai, a szerverről nem íródnak felül
        private val helyibeallitasok = setOf("serverip", "apikey", "gepid", "serial", "utolso_sync")

        @Volatile private var elsoszinkron = false
        @Volatile private var felholetoltes = false

        // a szinkronallapot ablakot az első szinkron nyitotta, a végén be is zárja
        @Volatile private var automatikus = false

        @Volatile var allapotszoveg = ""
            private set
        @Volatile var allapotszazalek = -1.0
            private set

        /** Párosítás után az első szinkron még nem ért véget. */
        fun elsoszinkronfolyik(): Boolean {
            App.szinkronszerv?.parositasellenoriz()
            return elsoszinkron
        }

        /** A szerver teljes adatának letöltése fut. */
        fun felholetoltesfolyik(): Boolean = felholetoltes

        /**
         * Szinkron-állapot: szöveg és százalék (0..100); -1: kész. Az első szinkron alatt (a splash
         * előtt) megnyitja a szinkronallapot ablakot, a -1 bezárja.
         */
        fun allapot(szoveg: String, szazalek: Double) {
            allapotszoveg = szoveg
            allapotszazalek = szazalek
            Handler(Looper.getMainLooper()).post {
                try {
                    val form = App.allapotform
                    if (szazalek < 0.0) {
                        val nyitotta = automatikus
                        automatikus = false
                        if (form != null) {
                            if (nyitotta) form.finish() else form.frissit()
                        }
                    } else if (form != null) form.frissit()
                    else if (!automatikus && (elsoszinkron || felholetoltes)) {
                        val splash = App.splash
                        if (splash != null && !splash.isFinishing) {
                            automatikus = true
                            splash.startActivity(Intent(splash, szinkronallapot::class.java))
                        }
                    }
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }
        }
    }
}
