/*
 * Turns orders, bills and payments into text commands for a cash register and sends them through
 * priorcashkozos.kuldes on the "Request2" channel, either directly or through penztargepkuldes.
 * Each job first collects command lines. Printouts made of pnft lines are framed by Command=onfr
 * and Command=cnfr, and sales close with Command=cfr. When several lines are packed into one
 * request they are joined with "%01%01". Every reply is parsed by priorvalasz.feldolgoz, its
 * errorCode is checked, and then its status bits are read through statusfeldolgozas. On failure
 * the jobs send cnfr or celfr and report through priorcashkozos.hibajelzes, uzenet or the blocking
 * uzenetujra prompt. The object's only mutable field is apszam, which eladas fills once and
 * reuses; the frequent Thread.sleep and network waits tie these jobs to background threads.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.fizetestype
import hu.ixsavan.fruitmobil.tableload.fruitlista
import hu.ixsavan.fruitmobil.tableload.menuarany
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap
import hu.ixsavan.fruitmobil.tableload.termekgridtype_alap
import hu.ixsavan.fruitmobil.tableload.vivovalasz
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONObject

object epriorcash {
    private const val CR = "\r"
    private const val LF = "\n"
    private const val kozeprerendez = "B"
    private const val tab = "\t"

    @JvmField
    var apszam = ""

    /*
    ==============================
    szöveg manipulálás
    ==============================
    */

    private fun getSetting(kulcs: String): String =
        App.beallitasok?.ertek(kulcs) ?: ""

    /** Nem szám esetén 0 */
    private fun tryparse(s: String): Int =
        s.trim().toIntOrNull() ?: 0

    /**
     * Number-to-text conversion is delegated to tableload.Math.ToString, so every amount printed
     * or sent from this object uses that one format. Callers then swap '.' and ',' wherever a
     * register field needs a particular decimal mark.
     */
    private fun formatDouble(x: Double): String =
        hu.ixsavan.fruitmobil.tableload.Math.ToString(x)

    /** Első n karakterre vágja */
    private fun String.Subs(hossz: Int): String {
        // Only clips, never pads: a string at least hossz long is cut to its first hossz
        // characters, and a shorter one comes back unchanged. For example "Almaleves".Subs(5)
        // gives "Almal" and "Tea".Subs(5) stays "Tea". Callers clip before UrlEncode, so an
        // encoded line can end up longer than 63 characters once escapes are added.
        if (length >= hossz)
            return substring(0, hossz)
        else {
            return this
        }
    }

    /** Szöveget feltölti szóközökkel fix méretre */

    internal fun kitolt (s: String, hossz: Int): String =
        if (s.length < hossz) s + " ".repeat(hossz - s.length) else s

    /** Megadott szöveget URL-kódolja */
    private fun UrlEncode(str: String?): String {
        // A null input gives an empty string, so nullable fields can be passed in without a check.
        if (str == null) return ""
        val sb = StringBuilder()
        val bytes = str.toByteArray(Charsets.UTF_8)
        for (b in bytes) {
            // Masking with 0xFF turns Kotlin's signed byte into 0..255. Every byte of a multi-byte
            // UTF-8 character is 128 or above, so such bytes never match the plain-character
            // branch and are always escaped.
            val c = b.toInt() and 0xFF
            val ch = c.toChar()
            when {
                ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' ||
                        ch == '-' || ch == '_' || ch == '.' || ch == '!' || ch == '*' || ch == '(' || ch == ')' ->
                    sb.append(ch)
                // Spaces become '+', following the form-encoding convention, rather than %20.
                // Other printable ASCII such as '/' or ',' falls through to the escape branch.
                ch == ' ' -> sb.append('+')
                else -> {
                    sb.append('%')
                    // Escapes use lowercase hex padded to two digits. For example "é" is the UTF-8
                    // bytes 0xC3 0xA9 and comes out as "%c3%a9", and a newline byte 10 becomes
                    // "%0a".
                    sb.append(c.toString(16).padStart(2, '0'))
                }
            }
        }
        return sb.toString()
    }

    /** Megadott szöveg ékezet mentesítése */
    internal fun ekezettorles (str: String): String =
        try {
            // Maps each of the nine Hungarian accented vowels, in both cases, to its plain letter,
            // so "Győri Úr" becomes "Gyori Ur". Any other character, including accents outside
            // that set, passes through unchanged. No replacement produces a character that a later
            // one in the chain would change, so their order does not affect the result.
            str
                .replace('á', 'a')
                .replace('é', 'e')
                .replace('ó', 'o')
                .replace('ö', 'o')
                .replace('ő', 'o')
                .replace('í', 'i')
                .replace('ű', 'u')
                .replace('ú', 'u')
                .replace('ü', 'u')
                .replace('Á', 'A')
                .replace('É', 'E')
                .replace('Ó', 'O')
                .replace('Ö', 'O')
                .replace('Ő', 'O')
                .replace('Í', 'I')
                .replace('Ű', 'U')
                .replace('Ú', 'U')
                .replace('Ü', 'U')
        } catch (e: Exception) {
            // On any exception the error is logged and the input is returned unchanged, so callers
            // always get a usable string.
            globals.hiba(e.message + globals.stacktrace(e))
            str
        }

    /** Csak a betűket, számokat, ékezetes betűket és néhány írásjelet tartja meg */
    private fun specikarakterek (str: String?): String {
        // Filters rather than replaces: characters outside the allowed set are dropped, so
        // "Kossuth u. 5/B; 2.em" becomes "Kossuth u. 5B 2.em". A null input gives an empty string.
        // An exception keeps whatever was collected up to that point.
        val res = StringBuilder()
        try {
            if (str == null) return res.toString()

            val str0 = str
            for (i in 0 until str.length) {
                val cs = str0[i]
                if (cs in 'A'..'Z' || cs in 'a'..'z' || cs in '0'..'9' ||
                    ".-+:, !?".indexOf(cs) != -1 ||
                    "áÁéÉíÍőŐúÚüÜöÖóÓŰű".indexOf(cs) != -1
                )
                    res.append(cs)
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }

        return res.toString()
    }

    /** A számla/blokk rendezési beállításaiból adja vissza a kért értéket */
    private fun szamlarendez (mit: String): Int {
        // "blokkfejlec" and "blokktorzs" read the first and second comma fields of the
        // "rendelesblokk" setting and fall back to 16 when a field is missing or not a number;
        // "24, 32" gives 24 and 32. The two highlight keys read the third line of "szamlarendez",
        // so "a\nb\n1,2" gives 1 and 2. Unknown keys, fewer than three lines or any parse failure
        // there yield 0.
        try {
            // Lines are split on '\n' only; a trailing '\r' from Windows line ends is removed
            // later by trim() before toInt().
            val sorok = getSetting("szamlarendez").split('\n')
            return when (mit) {
                "blokkfejlec" -> {
                    return try {
                        getSetting("rendelesblokk").split(',')[0].trim().toInt()
                    } catch(ex: Exception) {
                        16 }
                }
                "blokktorzs" -> {
                    return try {
                        getSetting("rendelesblokk").split(',')[1].trim().toInt()
                    } catch(ex: Exception) {
                        16 }
                }
                "forintkiemeles" -> if (sorok.size >= 3) sorok[2].split(',')[0].trim().toInt() else 0
                "eurokiemeles" -> if (sorok.size >= 3) sorok[2].split(',')[1].trim().toInt() else 0
                else -> 0
            }
        } catch (ex: Exception) { return 0 }
    }

    /** A fizetőeszközökből a borravalót figyelembe véve összegzi a fizetéseket a fizetőeszköz típusa szerint */
    internal fun fizetesosszegzesszamol (fizetoeszkozok: List<fizetestype>, borravalo: List<fizetestype>?, kellborravalo: Boolean): List<fizetestype> {
        // Merges one payment into the running list by penznem. If an entry with the same currency
        // id exists, its amount grows; otherwise a fresh copy is appended. The list therefore
        // holds one entry per currency and the caller's objects are never modified. The first
        // entry seen for a currency keeps its arfolyam and names.
        fun hozzaad(fizetesek: ArrayList<fizetestype>, fizetes: fizetestype) {
            var vane = false
            for (i in 0 until fizetesek.size) {
                if (fizetes.penznem == fizetesek[i].penznem) {
                    fizetesek[i].osszeg += fizetes.osszeg
                    vane = true
                }
            }
            if (!vane) {
                val fizetestypesys = fizetestype()
                fizetestypesys.osszeg = fizetes.osszeg
                fizetestypesys.penznem = fizetes.penznem
                fizetestypesys.arfolyam = fizetes.arfolyam
                fizetestypesys.hosszunev = fizetes.hosszunev
                fizetestypesys.rovidnev = fizetes.rovidnev
                fizetesek.add(fizetestypesys)
            }
        }

        // Example: penznem 0 for 1000, penznem 2 for 2000 and a penznem 0 tip of 500 with
        // kellborravalo true give [penznem 0: 1500, penznem 2: 2000]. With kellborravalo false the
        // tip is ignored and the first entry stays 1000. On an exception the partly merged list is
        // returned after logging.
        val fizetesek = ArrayList<fizetestype>()
        try {
            for (fizetestype in fizetoeszkozok)
                hozzaad(fizetesek, fizetestype)
            if (kellborravalo && borravalo != null && borravalo.isNotEmpty())
                for (fizetestype in borravalo)
                    hozzaad(fizetesek, fizetestype)
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e)) }
        return fizetesek
    }

    /**
     * Looks up the payment method by fizetoeszkozid and returns alapertek when no row matches or
     * no row has leadoba 0 or 1. For each usable row, leadoba 1 gives "P" and 0 gives "N". An
     * adoparos1 of exactly two characters whose first letter is u, o or f, in either case,
     * replaces that result whole. With several rows the last one wins. Example: leadoba 0 with
     * adoparos1 "U2" returns "U2", while leadoba 1 with "X1" returns "P".
     */
    private fun adoparos(penznemid: Long, alapertek: String): String {
        var ujadoparos = ""
        adatbazis.kapcsolat().let { db ->
            val sSQL = "SELECT IFNULL(leadoba, 0) as leadoba, IFNULL(adoparos1, '') as adoparos1 FROM fizetoeszkoz WHERE fizetoeszkozid = ?"
            adatbazis.ExecuteReader(db, sSQL, penznemid).use { cursor ->
                ujadoparos = alapertek
                while (cursor.moveToNext()) {
                    val leadoba = adatbazis.mezo(cursor, "leadoba")
                    // csak a 0/1 leadoba értékű sorokat veszi figyelembe
                    if (leadoba != "1" && leadoba != "0")
                        continue
                    ujadoparos = if (leadoba == "1") "P" else "N"
                    val adoparos1 = adatbazis.mezo(cursor, "adoparos1")
                    // The three checks differ only in the accepted first letter. A value such as
                    // "u" or "UX1" is ignored, because the length must be exactly 2.
                    if (adoparos1 != "" && adoparos1.length == 2 && adoparos1.Subs(1).lowercase() == "u")
                        ujadoparos = adoparos1
                    if (adoparos1 != "" && adoparos1.length == 2 && adoparos1.Subs(1).lowercase() == "o")
                        ujadoparos = adoparos1
                    if (adoparos1 != "" && adoparos1.length == 2 && adoparos1.Subs(1).lowercase() == "f")
                        ujadoparos = adoparos1
                }
            }
        }
        return ujadoparos
    }

    /**
     * Fixed ids skip the database: 0 gives "P", 1 and 8 give "N", and 3 gives "F0". Every other id
     * is resolved by adoparos with "P" as the fallback. None of these paths can yield an empty
     * code, so eladas's elsopenznem check passes whenever a payment exists.
     */
    internal fun penznemkod (penznem: Long): String = when(penznem) {
        0L -> "P"
        8L, 1L -> "N"
        3L -> "F0"
        else -> adoparos(penznem, "P")
    }

    /** Az éppen aktív ablak, ha van ilyen */
    private fun aktablak(): Activity? {
        // Legfelső ablak
        FruitForm.elol?.let { if (!it.isFinishing && !it.isDestroyed) return it }

        // Egyéb ablakok: előbb a fókuszban lévő, utána bármelyik még nyitott
        val specifikusablakok: List<Activity?> = listOf(
            hu.ixsavan.fruitmobil.termekfelutes.aktiv,
            hu.ixsavan.fruitmobil.admin.aktiv,
            App.asztalform,
            App.loginform
        )
        // Unlike FruitForm.elol, these candidates are tested only with isFinishing, not
        // isDestroyed. When several qualify, the list order sets the priority.
        specifikusablakok.find { it != null && !it.isFinishing && it.hasWindowFocus() }?.let { return it }
        specifikusablakok.find { it != null && !it.isFinishing }?.let { return it }
        // Null means no usable window; uzenet passes it on as it is, and uzenetujra does not wait
        // in that case.
        return null
    }

    /**
     * Shows a message on the current window without waiting for the user, so the calling job
     * carries on or returns right after it.
     */
    private fun uzenet(szoveg: String) = App.uzenet(aktablak(), szoveg, null)

    /** Újra/Mégsem kérdést tesz fel, és megvárja a választ.
     *afalist az ÁFA-bontás megjelenítéséhez kell
     */
    @Throws(InterruptedException::class)
    internal fun uzenetujra(szoveg: String, afalist: List<afabonttype>): Int {
        // Blocks the calling thread until the user answers the Újra/Mégsem dialog. The callback
        // stores the chosen value in valasz[0] and releases the latch. When the window check below
        // fails, the method logs the text and returns 0 without showing anything.
        val act = aktablak()
        // A válasz csak háttérszálról várható meg, a fő szálat nem szabad blokkolni
        if (act == null || Looper.myLooper() == Looper.getMainLooper()) {
            globals.hiba("epriorcash uzenet (nem várható meg): $szoveg")
            return 0
        }
        val kez = CountDownLatch(1)
        // A one-element array lets the callback lambda write the answer that this thread reads
        // after the latch opens. It stays 0 if the window closes before the user answers.
        val valasz = intArrayOf(0)
        // The extra height afalist.size * 45 matches the 45.dp rows drawn by afabontaspanel, so
        // three VAT rows reserve 135.
        App.uzenet(act, szoveg, msgtipus.UjraMegsem, { afabontaspanel(afalist) }, afalist.size * 45, { v -> valasz[0] = v; kez.countDown() })
        // Polls once a second instead of waiting forever, so a window that is finishing or
        // destroyed ends the wait with the default answer 0.
        while (!kez.await(1, TimeUnit.SECONDS)) {
            if (act.isFinishing || act.isDestroyed) break
        }
        return valasz[0]
    }

    /**
     * Per-item name arrays sized to the grid, so index i here matches fizetgrid.termekek[i] in
     * eladas. Every slot starts as an empty string.
     */
    private class blokknevektype(blokkdb : Int) {
        val fejlec = Array(20) {""}
        val alsosor = Array(15) {""}
        val termekblokk = Array(6) {Array(20) {""}}
        val termeknev = Array(blokkdb) {""}
        val termeknev_teljes = Array(blokkdb) {""}
        val kiszerelesnev = Array(blokkdb) {""}
        val fizetosmodositonevek = Array(blokkdb) {""}
        val modositonevek = Array(blokkdb) {""}
    }

    /**
     * Draws the VAT breakdown shown inside the retry dialog: one 45.dp row per entry in a 370.dp
     * column. Each row shows gyorsnev on the left and the formatted gross on the right, each
     * taking half the row through equal weights. An empty list draws an empty column.
     */
    @Composable
    fun afabontaspanel(afalist: List<afabonttype>) {
        Column(modifier = Modifier
            .width(370.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            for (a in afalist) {
                Row (modifier = Modifier
                    .fillMaxWidth()
                    .height(45.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(modifier = Modifier
                        .weight(1f),
                        text = a.gyorsnev,
                        textAlign = TextAlign.Left,
                        fontSize = 20.sp)
                    Text(modifier = Modifier
                        .weight(1f),
                        text = formatDouble(a.brutto),
                        textAlign = TextAlign.Right,
                        fontSize = 20.sp)
                }
            }
        }
    }

    /**
     * Copies the display names of every grid item into parallel arrays at the same indexes. Every
     * item must be a termekgridtyp_alap, otherwise the cast throws. eladas calls this before its
     * try block, so that exception reaches eladas's caller.
     */
    private fun blokkforditasbetolt(fizetgrid : termekgridtype_alap, nyelv : Int) : blokknevektype {
        val blokkdb = fizetgrid.termekek.size
        val blokknevek = blokknevektype(blokkdb)
        for (i in 0..< blokkdb) {
            val fizetgridtermek = fizetgrid.termekek[i] as termekgridtyp_alap
            blokknevek.termeknev[i] = fizetgridtermek.termeknev
            blokknevek.termeknev_teljes[i] = fizetgridtermek.termeknev_teljes
            blokknevek.kiszerelesnev[i] = fizetgridtermek.kiszerelesnev
            blokknevek.fizetosmodositonevek[i] = fizetgridtermek.fizetosmodositonevek
            blokknevek.modositonevek[i] = fizetgridtermek.modositonevek
        }
        return blokknevek
    }

    /**
     * Asks the register for its status with the "rs" command on the v2 protocol with a 15 s
     * timeout. F000 returns 1; any other code or any exception returns 0, and an exception is also
     * written to eprlogs and the error log. napnyitas uses a 1 here to run a day close first.
     */
    fun getstatus() : Int {
        try {
            val valasz = hu.ixsavan.fruitmobil.priorcashkozos.kuldes("Request2", "command=rs&ver=v2", 15000, naplo = EpriorcashGetstatusNaplo)
            val priorvalasz = priorvalasz.feldolgoz(valasz)
            when (priorvalasz.errorCode) {
                "F000" -> {
                    return 1
                }
                else -> {
                    return 0
                }
            }
        }
        catch (e: Exception) {
            epriorlog("===\t" + globals.curtime() + "\t" + e.message + (e.cause?.toString() ?: ""))
            globals.hiba(e.message + (e.cause?.toString() ?: "") + globals.stacktrace(e))
        }
        return 0
    }

    /**
     * Requests a report with "pgr" and the fixed arguments 0 and 5. Both F000 and F030 count as
     * success. Any other code shows the register's error text, and an exception is reported
     * through hibajelzes.
     */
    fun xreport (@Suppress("UNUSED_PARAMETER") recpttype : Int = 1) : Int {
        try {
            val teljesreportcontent = "pgr\t0\t5"
            val valasz = hu.ixsavan.fruitmobil.priorcashkozos.kuldes("Request2", "command=$teljesreportcontent&ver=v2", 15000, naplo = EpriorcashXreportNaplo)
            val priorvalasz = priorvalasz.feldolgoz(valasz)
            when (priorvalasz.errorCode) {
                "F000", "F030" -> {
                    return 1
                }
                else -> {
                    uzenet("Nyomtatás sikertelen!\n" + priorcashkozos.hibaszoveg(priorvalasz))
                    return 0
                }
            }
        }
        catch (e: Exception) {
            priorcashkozos.hibajelzes(hu.ixsavan.fruitmobil.App.szava("Nyomtatás sikertelen!") + "\n" +
                    priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }
    }

    /**
     * Waits priorcashwait plus 100 ms before sending rfpd with "P". A setting of "400" waits 500
     * ms, "-300" waits 0 because of coerceAtLeast, and a non-numeric setting waits 100. Returns
     * the parsed reply, or null after reporting an exception, so callers must check for null.
     */
    fun tranzlekeres() : priorvalasz? {
        try {
            val waitms = tryparse(getSetting("priorcashwait"))
            Thread.sleep((waitms + 100).coerceAtLeast(0).toLong())
            val tranzakcio = "P"
            val valasz = penztargepkuldes("Command=rfpd\t" + tranzakcio)
            return priorvalasz.feldolgoz(valasz)
        }
        catch (e: Exception) {
            priorcashkozos.hibajelzes(hu.ixsavan.fruitmobil.App.szava("Pénztárgép lekérdezés sikertelen!") + "\n" +
                    priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return  null
        }
    }

    // egy konyhai nyomtatas: osszeallitja a parancssorokat es elkuldi a penztargepnek
    fun konyhanyomtato(ujparam : printparameters2, sikertelennyomtatas : String?) : priorcashblokknyomvisszatype {
        // Builds one printout in ls, framed by onfr and cnfr: an optional delivery block, header
        // lines, a separator, optional storno and next-course markers, then products grouped by
        // course and guest with their modifiers. Register types 6 and 11 receive everything in one
        // packed request. Other types get one request per entry, with a retry that restarts from
        // the top. The result's log text gains one timestamped "Sikeres" or "Sikertelen" entry. On
        // failure volthiba becomes 1 and the finally block sends cnfr.
        var eredmeny= priorcashblokknyomvisszatype()
        eredmeny.sikertelennyomtatas=sikertelennyomtatas
        try {
            var ls= mutableListOf<String>()
            var parancs= ""
            val vkulcs=UrlEncode("") + "\r"
            val bkulcs=UrlEncode("")+"\r"

            var szklksz=szamlarendez("");
            var ppk=if (szamlarendez("")/16>1.5) vkulcs else "";
            var kppk=if (szklksz/16>1.5) "" else "";

            // The frame opener must be the first entry; everything after it belongs to the same
            // printout until the closing cnfr.
            parancs="Command=onfr"
            ls.add(parancs)

            // 41 dashes, used after the delivery block and after the header.
            var elvalaszto="-".repeat(41)

            // hazhozszallitas
            if (ujparam.hazhozszallitas) {

                var woltid=ujparam.woltid
                var nev=ujparam.hazhoznev
                var cim=ujparam.hazhozcim
                var tel=ujparam.hazhoztel
                var futar=ujparam.hazhozfutar
                // Every delivery text is clipped to 63 characters before encoding, and each field
                // prints only when it is neither null nor empty.
                var subsize=63
                var woltmegj=ujparam.hazhozmegj
                var megj2=ujparam.hazhozmegj2
                var megj3=ujparam.hazhozmegj3

                if (woltid!=null && woltid!="") {
                    parancs="Command=pnft"+ppk+ UrlEncode(woltid.Subs(subsize))
                    ls.add(parancs)
                }
                if (nev!=null && nev!="") {
                    // Name, phone and the three notes pass through specikarakterek, which drops
                    // characters outside its whitelist. The order id and the courier line are sent
                    // without that filter.
                    parancs="Command=pnft"+ppk+ UrlEncode(specikarakterek(nev.Subs(subsize)))
                    ls.add(parancs)
                }

                if (cim!=null && cim!="")  {
                    // The address is first wrapped at word boundaries into pieces shorter than 42
                    // characters, so a long address spans several lines instead of being cut at
                    // 63.
                    val csuszcim=  szodarabolas_prior(specikarakterek(cim),42)
                    for (c in csuszcim)
                    {
                        parancs="Command=pnft"+ppk+ UrlEncode(c.Subs(subsize))
                        ls.add(parancs)
                    }
                }

                if (tel!=null && tel!="") {
                    parancs="Command=pnft"+ppk+ UrlEncode(specikarakterek(tel.Subs(subsize)))
                    ls.add(parancs)
                }
                if (futar!=null && futar!="") {
                    parancs="Command=pnft"+ppk+ UrlEncode("Futár: "+futar.Subs(subsize))
                    ls.add(parancs)
                }

                if (woltmegj!=null && woltmegj!="") {
                    parancs="Command=pnft"+ppk+ UrlEncode(specikarakterek(woltmegj.Subs(subsize)))
                    ls.add(parancs)
                }
                if (megj2!=null && megj2!="") {
                    parancs="Command=pnft"+ppk+ UrlEncode(specikarakterek(megj2.Subs(subsize)))
                    ls.add(parancs)
                }
                if (megj3!=null && megj3!="") {
                    parancs="Command=pnft"+ppk+ UrlEncode(specikarakterek(megj3.Subs(subsize)))
                    ls.add(parancs)
                }

                // This entry has no Command= prefix, so both sending paths treat it as its own
                // segment. The packed path joins it with %01%01, and the line-by-line path sends
                // it exactly as it is.
                parancs=""+UrlEncode(elvalaszto)
                ls.add(parancs)
            }

            var header=ujparam.fejlec

            // Each non-blank piece of the header becomes one pnft line clipped to 63 characters; a
            // null header adds nothing.
            var sorok=(header ?: "").split(*charArrayOf())
            for (ss in sorok) {
                if (ss.trim().length>0) {
                    parancs="Command=pnft"+ppk+ UrlEncode(ss.Subs(63))
                    ls.add(parancs)
                }
            }

            parancs=""+UrlEncode(elvalaszto)
            ls.add(parancs)

            val stornoblokk=ujparam.stornoblokk
            val kovkorblokk=ujparam.kovkorblokk

            if (stornoblokk)
            {
                parancs = "Command=pnft" + bkulcs + UrlEncode("")
                ls.add(parancs)
            }
            // A next-course ticket prints a request line, the course number from
            // termekfelutes.aktiv.minkor and the table name. With no active order screen, these
            // fall back to 0 and an empty table name.
            if (kovkorblokk)
            {
                parancs="Command=pnft"+bkulcs+UrlEncode(App.szava("KÉREM A"))
                ls.add(parancs)
                parancs="Command=pnft"+bkulcs+UrlEncode(App.szava("Fogás")+" "+(termekfelutes.aktiv?.minkor ?: 0)+"")
                ls.add(parancs)
                parancs="Command=pnft"+bkulcs+UrlEncode((termekfelutes.aktiv?.asztalnev ?: "")+" "+App.szava(""))
                ls.add(parancs)
                if (getSetting("rendeles_osszegzes")=="1")
                {
                    parancs="Command=pnft"+bkulcs+UrlEncode(App.szava(""))
                    ls.add(parancs)
                }
            }

            // termekek a modositoikkal
            if (!kovkorblokk || getSetting("rendeles_osszegzes")=="1") {
                // Products are listed on normal tickets, and on next-course tickets only when
                // rendeles_osszegzes is "1".
                val db3=adatbazis.kapcsolat()
                val termeklista=ujparam.termeklista ?: emptyList()
                // lastkor starts at -1, so the first real course always prints a heading.
                // lastvendeg starts at 0, so items of guest 0 never get a guest heading. Example
                // with rendvendegbontas "1" and items (course 1, guest 1), (1, 2), (2, 1): course
                // 1 heading, guest 1 heading, item, guest 2 heading, item, course 2 heading, guest
                // 1 heading, item. The guest 1 heading repeats because a new course resets
                // lastvendeg.
                var lastkor=-1
                var lastvendeg=0

                for (ps in termeklista) {
                    // Course headings are suppressed on next-course tickets and for items whose
                    // kor_szam is -1.
                    if (lastkor!=ps.kor_szam && ps.kor_szam!=-1 && !kovkorblokk)
                    {
                        parancs="Command=pnft"+bkulcs+ UrlEncode(App.szava("Fogás")+" "+ps.kor_szam+":")
                        ls.add(parancs)
                        lastkor=ps.kor_szam
                        lastvendeg=0
                    }

                    if (lastvendeg!=ps.vendeg && getSetting("rendvendegbontas")=="1")
                    {
                        parancs="Command=pnft"+vkulcs+ UrlEncode(App.szava("Vendég")+ps.vendeg+":")
                        ls.add(parancs)
                        lastvendeg=ps.vendeg
                    }

                    // Items with menu 1 get a two-space indent. Both forms print quantity, name
                    // and packaging clipped to 63 characters.
                    if (ps.menu == 1)
                        parancs="Command=pnft"+kppk+ UrlEncode(("  "+ps.darab +" "+ ps.nev + " "+ ps.kiszerelesnev).Subs(63))
                    else
                        parancs="Command=pnft"+kppk+ UrlEncode((ps.darab.toString() +" "+ ps.nev + " "+ ps.kiszerelesnev).Subs(63))
                    ls.add(parancs)

                    // Items with neither kind of modifier stop here, so the modifier query below
                    // runs only when needed.
                    var moy = ps.modositok ?: ""
                    var exmoy = ps.extra_modos ?: ""
                    if (moy == "" && exmoy == "")
                        continue

                    var modositokLista = mutableListOf<String>()

                    if (moy!="")
                    {
                        // a modosito azonositokbol darabszamos nevlista lekerdezese
                        var hhh=moy.split(*charArrayOf())[0].split(',')
                        // Each id becomes its own UNION ALL row, so repeated ids are counted.
                        // "12,12,7" yields rows -1, 12, 12 and 7, and the join plus GROUP BY turns
                        // them into "<name of 12>(2)" and "<name of 7>(1)". The -1 seed row keeps
                        // the statement valid even when no id passes the check.
                        var lekerdezes=StringBuilder("SELECT -1 as modosito_id ")
                        for (h in hhh)
                        {
                            // Only values that parse as Long are concatenated into the SQL text;
                            // anything else is dropped.
                            if (h.trim()!="" && h.trim().toLongOrNull() != null)
                                lekerdezes.append(" UNION ALL SELECT ").append(h.trim())
                        }
                        moy="SELECT modosito_nev || '(' || COUNT(*) || ')' as modnev FROM ("+lekerdezes+") t JOIN modositok ON modositoid = modosito_id GROUP by modositoid"
                        // There is no ORDER BY, so the grouped names are not guaranteed to follow
                        // the order in which the ids were listed.
                        adatbazis.ExecuteReader(db3,moy).use { rs ->
                            while (rs.moveToNext())
                            {
                                modositokLista.add(App.ekezetconvert(adatbazis.mezo(rs, "modnev")))
                            }
                        }
                    }

                    if (exmoy!="")
                    {
                        // Free-text extras become one more line with their line breaks removed,
                        // printed after the named modifiers.
                        modositokLista.add(App.ekezetconvert(exmoy).replace("\n", "").replace("\r", ""))
                    }
                    for(acc in 0 until modositokLista.size){
                        // Modifiers are indented six spaces under their product and clipped to 63
                        // characters, indent included.
                        parancs="Command=pnft"+kppk+ UrlEncode(("      "+modositokLista[acc]).Subs(63))
                        ls.add(parancs)
                    }
                }
            }

            // A storno ticket gets the same marker line both before and after the item list.
            if (stornoblokk)
            {
                parancs = "Command=pnft" + bkulcs + UrlEncode("")
                ls.add(parancs)
            }

            parancs="Command=cnfr"
            ls.add(parancs)

            // Register types 6 and 11 take the whole ticket in one request. Non-pnft entries
            // become segments joined by %01%01. Runs of consecutive pnft lines fold into one pnft
            // segment, whose later lines follow "\n\n" with the Command=pnft prefix removed.
            // Example: [onfr, pnft A, pnft B, cnfr] becomes
            // Command=onfr%01%01pnft…A\n\n…B%01%01cnfr.
            if (getSetting("penztartipus")=="6" || getSetting("penztartipus")=="11")
            {
                // egyetlen kuldesbe fuzi ossze a parancsokat, az egymast koveto pnft sorokat egy parancsba
                var egyben="Command="
                var pnftdb=0
                var pnftnyitva=false
                for (numm in 0 until ls.size) {
                    if (ls[numm].indexOf("Command=pnft")==-1)
                    {
                        val lh=ls[numm].replace("Command=", "")
                        if (numm>0) egyben=egyben+"%01%01"
                        egyben=egyben+lh
                        pnftnyitva=false
                    }
                    else
                    {
                        // pnftdb is reset when a segment opens and counts each later line. A
                        // segment therefore holds at most eleven lines, the opener plus ten
                        // appended, and the twelfth line in a row opens a new segment.
                        if (++pnftdb>10 && pnftnyitva) pnftnyitva=false
                        if (!pnftnyitva)
                        {
                            val lh=ls[numm].replace("Command=", "")
                            if (numm>0) egyben=egyben+"%01%01"
                            egyben=egyben+lh
                            pnftdb=0
                            pnftnyitva=true
                        }
                        else
                        {
                            egyben=egyben+"\n\n"+ls[numm].replace("Command=pnft", "")
                        }
                    }
                }

                // The packed request gets a 15 s timeout, and the parsed reply selects one of the
                // three branches below.
                val pv = priorvalasz.feldolgoz(penztargepkuldes(egyben, 15000))
                if (pv.errorCode=="" || pv.errorCode=="")
                {
                    // This branch reports the error and waits 500 ms. It then sends celfr, whose
                    // own failure is only logged, and records the failure in the result.
                    priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(pv))
                    Thread.sleep(500);
                    try
                    {
                        penztargepkuldes("Command=celfr");
                    }
                    catch (ex:Exception)
                    {
                        epriorlog("===\t"+globals.curtime()+"\t"+ex.message)
                        globals.hiba(ex.message + globals.stacktrace(ex));
                    }
                    konyhanyomtatosikertelenhozzaad(eredmeny, globals.curtime()+" Sikertelen\n")
                    eredmeny.volthiba=1;
                }
                else if (pv.errorCode!="")
                {
                    priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(pv))
                    konyhanyomtatosikertelenhozzaad(eredmeny, globals.curtime()+" Sikertelen\n")
                    eredmeny.volthiba=1
                }
                else
                {
                    // Even with an accepted error code the status bits are checked. Any message
                    // from statusfeldolgozas marks the ticket as failed and is shown to the user.
                    val statusz=statusfeldolgozas(pv.status)
                    if (statusz!="")
                    {
                        konyhanyomtatosikertelenhozzaad(eredmeny, globals.curtime()+" Sikertelen\n")
                        eredmeny.volthiba=1
                        uzenet(statusz)
                    }
                }
            }
            else
            {
                // Other register types get one request per entry. The loop ends at the first
                // reported error, because volthiba becomes 1.
                var numm=0
                var proba=0
                while (numm<ls.size && eredmeny.volthiba==0) {
                    val pv = priorvalasz.feldolgoz(penztargepkuldes(ls[numm], 15000))
                    // At most four retries: once proba reaches 4, the reply falls through to the
                    // error check. Setting numm to -1 turns into 0 after numm++, so onfr and every
                    // line are sent again.
                    if ((pv.errorCode=="" || pv.errorCode=="") && proba<4)
                    {
                        // ujraproba elolrol, a masodiknal Command=celfr is megy
                        Thread.sleep(500);
                        if (++proba==2)
                        {
                            try
                            {
                                penztargepkuldes("Command=celfr");
                            }
                            catch (ex:Exception)
                            {
                                epriorlog("===\t"+globals.curtime()+"\t"+ex.message)
                                globals.hiba(ex.message + globals.stacktrace(ex));
                            }
                        }
                        numm=-1
                    }
                    else if (pv.errorCode!="")
                    {
                        priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(pv))
                        konyhanyomtatosikertelenhozzaad(eredmeny, globals.curtime()+" Sikertelen\n")
                        eredmeny.volthiba=1
                    }
                    numm++
                }
            }

            // The success entry has no trailing newline, while failure entries end with \n.
            if (eredmeny.volthiba==0)
                konyhanyomtatosikertelenhozzaad(eredmeny, globals.curtime()+" Sikeres")
        }
        catch ( e:Exception)
        {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            eredmeny.volthiba=1
            konyhanyomtatosikertelenhozzaad(eredmeny, globals.curtime()+" Sikertelen\n")

            globals.hiba(e.message + globals.stacktrace(e));
        }
        finally {

            // After any failure the frame is closed with cnfr, so the next job does not start
            // inside it. An error here is only logged.
            if (eredmeny.volthiba==1)
            {
                try
                {
                    penztargepkuldes("Command=cnfr")
                }
                catch (ex:Exception)
                {
                    epriorlog("===\t"+globals.curtime()+"\t"+ex.message)
                    globals.hiba(ex.message + globals.stacktrace(ex));
                }
            }
        }
        return eredmeny;
    }

    private fun konyhanyomtatosikertelenhozzaad(blokk: priorcashblokknyomvisszatype,szoveg:String) {
        // A null log counts as empty, so the first entry needs no special case: null plus "<time>
        // Sikertelen\n" gives just that entry.
        blokk.sikertelennyomtatas = (if (blokk.sikertelennyomtatas == null) "" else blokk.sikertelennyomtatas) + szoveg
    }

    fun zaroszalagnyomtatas(adminlista: MutableList<adminlisttype>) {
        var hiba = false
        try {

            // The lines come from priorcash.zaroszalagsorok, which receives two fixed encoded
            // markers. Each resulting line is sent as its own request with a 15 s timeout.
            var nyomtatas=priorcash.zaroszalagsorok(adminlista,"%09%c2%81\r","%09%c2%88\r")
            var proba = 0
            var i=0
            while (i < nyomtatas.size && !hiba) {
                val valasz = priorvalasz.feldolgoz(penztargepkuldes(nyomtatas[i], 15000))
                // F092/F090 esetén legfeljebb négyszer újrakezdi a nyomtatást az első sortól
                if ((valasz.errorCode == "F092" || valasz.errorCode == "F090") && proba < 4) {
                    Thread.sleep(500)
                    proba++
                    if (proba == 2) {
                        // a második próbálkozásnál Command=celfr küldése
                        try {
                            penztargepkuldes("Command=celfr")
                        } catch (e: Exception) {
                            epriorlog("===\t${globals.curtime()}\t${e.message}")
                            globals.hiba("${e.message}${globals.stacktrace(e)}")
                        }
                    }
                    i=-1
                } else if (valasz.errorCode != "F000") {
                    priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(valasz))
                    hiba = true
                }

                i++
            }
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            hiba = true
            globals.hiba("${e.message}${globals.stacktrace(e)}")
        } finally {
            // Both an error code and an exception leave hiba true, and then cnfr closes the frame.
            // A failure of cnfr itself is only logged.
            if (hiba) {
                try {
                    penztargepkuldes("Command=cnfr")
                } catch (e: Exception) {
                    epriorlog("===\t${globals.curtime()}\t${e.message}")
                    globals.hiba("${e.message}${globals.stacktrace(e)}")
                }
            }
        }
    }
    /**
     * Greedy word wrap. Words split on single spaces are added while the line, counted with its
     * leading space, stays strictly shorter than hossz, and every finished line is trimmed. With
     * hossz 6, "aa bb cc" gives ["aa", "bb cc"], because " aa" plus " bb" would reach 6. A word
     * longer than hossz becomes its own line unbroken, and an empty input yields one empty line.
     */
    fun szodarabolas_prior(str:String,hossz:Int): MutableList<String> {
        var sor = ""
        var sorok=mutableListOf<String>()
        try {
            for (c in str.split(' ')) {
                if (sor.length + 1 + c.length < hossz)
                    sor += " " + c
                else {
                    if (sor!="") sorok.add(sor.trim())
                    sor = c
                }
            }
            if (sor!="") sorok.add(sor.trim())
        } catch (e:Exception) {
            globals.hiba("${e.message}${globals.stacktrace(e)}")
        }
        return sorok
    }

    /**
     * Prints a bill for an order as a framed printout: optional delivery and hotel lines, centered
     * headers, a column header, every item with its modifiers, then discount, service fee and
     * courier fee. An optional VAT breakdown and the total follow, plus a euro total when a rate
     * exists, then info and footer lines, three feed lines and cnfr. It returns 1, or 0 after an
     * error reply, and finish closes the frame with cnfr when the result is 0.
     */
    fun szamlanyomtato(parama: printparameters): Int {
        var eredmeny = 1
        val lines: MutableList<String> = ArrayList<String>()
        var kilep: Boolean
        var ugyfelnev = ""
        var nyelv: Int
        var hatarozo: String
        var gridmodosito: fruitlista<termekgridtyp_alap>
        var x: Int
        var muvelet: String
        var sor: Int
        var sor2: Int
        var afalist: List<afabonttype>
        // az utoljára futtatott lekérdezés, a hibanaplóhoz
        var sqlStr = ""
        var adott_futard: Double = 0.0
        try {
            lines.add("Command=onfr")
            val szinUFF = StringBuilder(41)
            while (szinUFF.length < 41) {
                szinUFF.append("-")
            }
            val asztalrendelesid = parama.asztalrendelesid
            // --- Házhozszállítás ---
            if (parama.hazhozszallitas == 1) {
                // Joins address, customer, payment, courier and online-order details for this one
                // order; only the first row is used.
                sqlStr =
                    "select hazhoz_ugyfel.nev as ugyfelnev, IFNULL(telefonszam2, '') || telefonszam as telefonszam, " +
                            "hazhoz_cimek.varos as varos, utca, hazszam, hazhoz_cimek.emelet, ajto, kapucsengo, futarnev, " +
                            "asztalrendelesid, asztal_rendeles_megjegyzes, elonyugta_penznem, hosszunev, " +
                            "megjegyzesszamla, IFNULL(hazhoz_futardij, 0) as hazhoz_futardij, " +
                            "hazhoz_netpincer.details as ndetails  " +
                            "FROM asztal_rendeles ar  " +
                            "JOIN hazhoz_cimek ON hazhozcim_id = cimekid  " +
                            "JOIN hazhoz_ugyfel ON hazhoz_ugyfel.ugyfelid = ugyfel_id  " +
                            "LEFT JOIN fizetoeszkoz ON fizetoeszkozid = elonyugta_penznem  " +
                            "LEFT JOIN hazhoz_futar ON hazhozfutar_id = futarid  " +
                            "LEFT JOIN hazhoz_netpincer ON hazhoz_netpincer.asztal_rendeles_id = ar.asztalrendelesid  " +
                            "WHERE asztalrendelesid = ?"
                val adatbazis0: SQLiteDatabase = adatbazis.kapcsolat()
                val cursor: Cursor = adatbazis.ExecuteReader(adatbazis0, sqlStr, asztalrendelesid)
                cursor.use {
                    if (cursor.moveToFirst()) {
                        val adott_futard_valt: String = adatbazis.mezo(cursor, "")
                        // Text that is not a number gives 0. The fee is rounded to
                        // App.alappenzkerek decimals and later adds its own line and amount to the
                        // total.
                        adott_futard = Math.Round(adott_futard_valt.toDoubleOrNull() ?: 0.0, App.alappenzkerek)
                        var adott_naet_rend_id: String = ""
                        try {
                            // The online-order details are Base64-decoded and parsed as JSON, and
                            // a non-empty shortCode becomes a "#code " prefix on the first
                            // delivery line. Any decoding or parsing failure is ignored, so the
                            // line simply prints without the prefix.
                            if (!cursor.isNull("ndetails")) {
                                val ndet = JSONObject(globals.Base64Decode(adatbazis.mezo(cursor, "ndetails")))
                                val shortCode = ndet.optString("shortCode", "")
                                if (shortCode != "") {
                                    adott_naet_rend_id = "#" + shortCode + " "
                                }
                            }
                        } catch (ignored: Exception) {
                        }
                        lines.add(UrlEncode((adott_naet_rend_id + App.ekezetconvert(adatbazis.mezo(cursor, ""))).Subs(63)))
                        // The address line starts with city and street. Labelled floor and bell
                        // values are appended only when present and non-empty, and the whole line
                        // is clipped to 63 characters.
                        ugyfelnev = App.ekezetconvert(adatbazis.mezo(cursor, "varos") + " " + adatbazis.mezo(cursor, "utca") + " " + adatbazis.mezo(cursor, ""))
                        if (!cursor.isNull("emelet")) {
                            if ((adatbazis.mezo(cursor, "emelet") != "")) {
                                ugyfelnev =
                                    ugyfelnev + " " + App.szava("Emelet:") + App.ekezetconvert(adatbazis.mezo(cursor, "emelet"))

                            }
                        }
                        if (!cursor.isNull("")) {
                            if ((adatbazis.mezo(cursor, "") != "")) {
                                ugyfelnev = ugyfelnev + " " + App.szava("Ajtó:") + App.ekezetconvert(adatbazis.mezo(cursor, ""))

                            }
                        }
                        if (!cursor.isNull("kapucsengo")) {
                            if ((adatbazis.mezo(cursor, "kapucsengo") != "")) {
                                ugyfelnev =
                                    ugyfelnev + " " + App.szava("Kapucsengő:") + App.ekezetconvert(adatbazis.mezo(cursor, "kapucsengo"))

                            }
                        }
                        lines.add(UrlEncode(ugyfelnev.Subs(63)))
                        lines.add(UrlEncode(adatbazis.mezo(cursor, "telefonszam").Subs(63)))
                        if (!cursor.isNull("futarnev")) {
                            if ((adatbazis.mezo(cursor, "futarnev") != "")) {
                                lines.add(UrlEncode((App.szava("Futár:") + " " + App.ekezetconvert(adatbazis.mezo(cursor, "futarnev"))).Subs(63)))

                            }
                        }
                        if (!cursor.isNull("")) {
                            if ((adatbazis.mezo(cursor, "") != "")) {
                                lines.add(UrlEncode(App.ekezetconvert(adatbazis.mezo(cursor, "")).Subs(63)))

                            }
                        }
                        if (!cursor.isNull("asztal_rendeles_megjegyzes")) {
                            if ((adatbazis.mezo(cursor, "asztal_rendeles_megjegyzes") != "")) {
                                lines.add(UrlEncode(
                                        App.ekezetconvert(adatbazis.mezo(cursor, "asztal_rendeles_megjegyzes")).Subs(63)))

                            }
                        }
                    }
                }
            }
            // --- Házhozszállítás ---

            // --- Hotel modul ---
            val vanhotel: Boolean = (parama.vanhotel == 1)
            // Hotel orders print two lines from the bill record, but only when both values are
            // non-empty; with no matching row the bill prints without them.
            if (vanhotel) {
                sqlStr =
                    "select roomnumber, roomguest  " +
                            "FROM asztal_rendeles ar  " +
                            "JOIN rendeles_szamlak ON sz_asztal_rendeles_id = asztalrendelesid  " +
                            "WHERE asztalrendelesid = ? " +
                            "AND roomnumber IS NOT NULL AND roomguest IS NOT NULL "
                val adatbazis0: SQLiteDatabase = adatbazis.kapcsolat()
                val cursor: Cursor = adatbazis.ExecuteReader(adatbazis0, sqlStr, asztalrendelesid)
                cursor.use {
                    if (cursor.moveToFirst()) {
                        var szobaszam: String
                        ugyfelnev = adatbazis.mezo(cursor, "roomnumber")
                        szobaszam = adatbazis.mezo(cursor, "roomguest")
                        if (szobaszam.indexOf("|") != -1) {
                            val split = szobaszam.split(*CharArray(0))
                            if (split[0] != "" && split[1] != "") {
                                szobaszam = split[0]
                                ugyfelnev = split[1]
                            }
                        }

                        if (ugyfelnev != "" && szobaszam != "") {
                            lines.add(UrlEncode(szobaszam.Subs(63)))
                            lines.add(UrlEncode((App.szava("") + " " + ugyfelnev).Subs(63)))
                        }
                    }
                }
            }
            // --- Hotel modul ---

            // --- Cimsor start ---
            x = tryparse(getSetting(""))
            nyelv = parama.aktnyelv
            // x serves as the line width for all centering and right alignment below. A
            // non-numeric setting gives 0. The coerceAtLeast(0) calls then keep pads at zero,
            // because repeat with a negative count would throw.
            var split: List<String> = vezerlokarakterkiszed(htmlszoveg.htmlfeldolgoz(parama.fejlec ?: "", x)).split(*CharArray(0))
            val split2: List<String> =
                vezerlokarakterkiszed(htmlszoveg.htmlfeldolgoz(parama.fejlec2 ?: "", x)).split(*CharArray(0))
            for (l in split) {
                muvelet = l.Subs(63)
                // Centering pads (x - length) / 2 spaces: with x 42, a 4-character line gets 19
                // spaces. Lines longer than x get no padding.
                lines.add(UrlEncode((" ".repeat(((x - muvelet.length) / 2).coerceAtLeast(0))) + muvelet))
            }
            for (l in split2) {
                muvelet = l.Subs(63)
                lines.add(UrlEncode((" ".repeat(((x - muvelet.length) / 2).coerceAtLeast(0))) + muvelet))
            }
            // --- Cimsor end ---

            // oszlopszélességek a sorhosszhoz mérten
            sor = (x * 0.22).toInt()
            // Column stops scale with the width. For x 42 they are sor 9, sor2 19, sor3 24 and
            // sor4 13, because toInt() truncates 9.24, 19.026, 24.36 and 13.02.
            sor2 = (x * 0.453).toInt()
            val sor3: Int = (x * 0.58).toInt()
            val sor4: Int = (x * 0.31).toInt()
            // The header uses the same stops as the item rows: quantity at column sor and unit
            // price from sor2 + 1.
            hatarozo = kitolt(szamlanyomtatoSzoveg(nyelv, "Tétel"), sor) + szamlanyomtatoSzoveg(nyelv, "Menny.")
            hatarozo = kitolt(kitolt(hatarozo, sor2 + 1) + szamlanyomtatoSzoveg(nyelv, ""),
                    x - szamlanyomtatoSzoveg(nyelv, "Összeg").length)
            lines.add(UrlEncode(hatarozo.Subs(63)))
            lines.add(UrlEncode(szinUFF.toString().Subs(63)))
            // A supplied service fee is used as it is. When szervizdij_ertek is null, the fee
            // starts at 0 and grows per item from szervizszazalek below.
            var szervizmertek = parama.szervizdij_ertek ?: 0.0
            val szervizszaz = parama.szervizszazalek
            // fizetgrid must not be null; the !! turns a missing grid into an exception handled by
            // this method's outer catch.
            gridmodosito = parama.fizetgrid!!.termekek
            val lista_feltetel: ArrayList<Long> = ArrayList<Long>()
            // nullás menütételek összegyűjtése
            if (getSetting("nullaforintos") == "0") {
                // termékek beolvasása
                for (i in 0 until gridmodosito.size) {
                    // Collects only menu headers, i.e. rows whose menu_id equals their own
                    // rendelesid, that have a zero full price, and only when nullaforintos is "0".
                    if (gridmodosito.get(i).menu_id != null && (gridmodosito.get(i).menu_id == gridmodosito.get(i).rendelesid) && (gridmodosito.get(i).teljesarmod == 0.0)) {
                        // tároljuk el a vizsgálandó rendelesid t
                        lista_feltetel.add(gridmodosito.get(i).rendelesid)
                    }
                }
            }
            var kedv_osszeg: Double = 0.0
            var osszeg_brutto_feltetelekkel: Double = 0.0
            var termek_gridmodosito_idx: Int = 0
            // termekek felsorolása
            while (termek_gridmodosito_idx < gridmodosito.size) {
                val menu_id = gridmodosito.get(termek_gridmodosito_idx).menu_id
                if (menu_id != null) {
                    // ha nullas tetel akkor átugrik
                    kilep = false
                    // A header's own menu_id equals its id, so the header and all of its items are
                    // skipped together.
                    for (puffer in lista_feltetel) {
                        if (puffer == menu_id) {
                            kilep = true
                        }
                    }
                    if (kilep) {
                        termek_gridmodosito_idx++
                        continue
                    }
                }
                // Standalone items with zero full price are skipped unless nullaforintos is "1".
                if ((menu_id == null) && (getSetting("nullaforintos") != "1") && (gridmodosito.get(termek_gridmodosito_idx).teljesarmod == 0.0)) {
                    termek_gridmodosito_idx++
                    continue
                }

                // főtétel: nem tartozik menühöz, vagy maga a menü
                val main: Boolean = (menu_id == null || menu_id == gridmodosito.get(termek_gridmodosito_idx).rendelesid)

                // Only main rows feed the totals. Example with 0 decimals: teljesarmod 1000,
                // termekarmod 900 and termekdarab 2 add 2000 to the gross. They also add 2000 -
                // 1800 = 200 to the discount, which is subtracted later to give 1800.
                if (main) {
                    // a kedvezmenyes osszeget hozzáadom az osszeghez
                    osszeg_brutto_feltetelekkel += Math.Round(
                        (gridmodosito.get(termek_gridmodosito_idx).teljesarmod * gridmodosito.get(termek_gridmodosito_idx).termekdarab),
                        (App.alappenzkerek), MidpointRounding.AwayFromZero
                    )
                    // a kedvezmény összege
                    kedv_osszeg += Math.Round(
                        (gridmodosito.get(termek_gridmodosito_idx).teljesarmod * gridmodosito.get(termek_gridmodosito_idx).termekdarab),
                        (App.alappenzkerek), MidpointRounding.AwayFromZero
                    ) - Math.Round(
                        (gridmodosito.get(termek_gridmodosito_idx).termekarmod * gridmodosito.get(termek_gridmodosito_idx).termekdarab),
                        (App.alappenzkerek), MidpointRounding.AwayFromZero
                    )
                    // Service fee applies to positively priced items that are not flagged
                    // termekszerviz. Takeaway items are skipped when elvitelszerviz is "1", and
                    // the fee only accumulates when no fixed fee was supplied. Example:
                    // termekarmod 900, termekdarab 2 and szervizszazalek 10 add 180.
                    if (gridmodosito.get(termek_gridmodosito_idx).termekarmod > 0.0 && gridmodosito.get(
                            termek_gridmodosito_idx
                    ).termekszerviz == 0) {
                        if (getSetting("elvitelszerviz") == "1" && gridmodosito.get(termek_gridmodosito_idx).elviteles != 0) {
                            // elviteles tételre nem számolunk szervizdíjat
                        } else if (parama.szervizdij_ertek == null) {
                            szervizmertek += Math.Round(
                                (gridmodosito.get(termek_gridmodosito_idx).termekarmod * gridmodosito.get(termek_gridmodosito_idx).termekdarab),
                                MidpointRounding.AwayFromZero
                            ) * szervizszaz / 100
                        }
                    }
                }
                muvelet = gridmodosito.get(termek_gridmodosito_idx).termeknev_teljes
                val beallitasok = App.beallitasok
                // With forditottszerviz 2, takeaway items get " elvitel" appended to their printed
                // name.
                if (beallitasok != null && (beallitasok.forditottszerviz == 2 && gridmodosito.get(
                        termek_gridmodosito_idx
                    ).elviteles == 1)
                ) {
                    muvelet += " elvitel"
                }
                if (main) {
                    // Main rows print the name pieces at full width. Sub-items are split against x
                    // - 3 and indented three spaces, so the indent still fits the line.
                    for (darabolt in konyhanyomtato.darabolas(muvelet, x)) {
                        lines.add(UrlEncode(darabolt.Subs(63)))
                    }
                } else {
                    for (darabolt in konyhanyomtato.darabolas(muvelet, x - 3)) {
                        lines.add(UrlEncode("   " + darabolt.Subs(63)))
                    }
                }

                // menü részénél csak a mennyiség, egyébként egységár és összeg is
                val behuzas: String = " ".repeat(sor.coerceAtLeast(0))
                // Menu sub-items show only their quantity, rounded to three decimals, at the
                // quantity column.
                if (!main) {
                    lines.add(UrlEncode((behuzas + formatDouble(Math.Round(gridmodosito.get(termek_gridmodosito_idx).termekdarab, 3)) + "").Subs(63)))
                } else {
                    var kiirt_termsz: String = behuzas + gridmodosito.get(termek_gridmodosito_idx).darab
                    // A negative unit price is padded one column less, which places its leading
                    // minus sign one column left of where positive prices start.
                    kiirt_termsz = if ((gridmodosito.get(termek_gridmodosito_idx).teljesarmod >= 0.0)) (kitolt(kiirt_termsz, sor2 + 1)) else (kitolt(kiirt_termsz, sor2))
                    // The unit price keeps two more decimals than the base rounding, while the
                    // line total uses the base rounding.
                    kiirt_termsz = kiirt_termsz + formatDouble(Math.Round(gridmodosito.get(termek_gridmodosito_idx).teljesarmod, (App.alappenzkerek + 2), MidpointRounding.AwayFromZero)) + App.alappenznem
                    val osszar: String = formatDouble(Math.Round(gridmodosito.get(termek_gridmodosito_idx).teljesarmod * gridmodosito.get(termek_gridmodosito_idx).termekdarab, (App.alappenzkerek), MidpointRounding.AwayFromZero)) + App.alappenznem
                    // The line total is right-aligned at x: with x 42, a 6-character total pads
                    // the row to 36 before it is appended.
                    kiirt_termsz = kitolt(kiirt_termsz, x - osszar.length) + osszar
                    lines.add(UrlEncode(kiirt_termsz.Subs(63)))
                }

                // módosítók kiírása
                if (gridmodosito.get(termek_gridmodosito_idx).modositok.size != 0) {
                    muvelet = ""
                    for (m in gridmodosito.get(termek_gridmodosito_idx).modositok) {
                        // Type 1 modifiers print only when darab times mennyiseg is positive.
                        // Their bracketed price is that quantity times the item's full unit price,
                        // so 2 × 0.5 = 1 with teljesarmod 1000 gives "+1 … (1000)". Other types
                        // print only when they carry a non-zero full price.
                        if ((m.modosito_tipus == 1)) {
                            val kiirtreszar: Double = m.modosito_darab * m.modosito_mennyiseg
                            if (kiirtreszar > 0.0) {
                                val muveltar: String = if (kiirtreszar > 0.0) {
                                    "+" + formatDouble(kiirtreszar) + " " + gridmodosito.get(
                                        termek_gridmodosito_idx
                                    ).kiszerelesnev + " " + m.modosito_nev + " (" + formatDouble(Math.Round(kiirtreszar * gridmodosito.get(
                                        termek_gridmodosito_idx
                                    ).teljesarmod, App.alappenzkerek)) + ")"
                                } else {
                                    formatDouble(kiirtreszar) + " " + gridmodosito.get(
                                        termek_gridmodosito_idx
                                    ).kiszerelesnev + " " + m.modosito_nev + " (" + formatDouble(Math.Round(kiirtreszar * gridmodosito.get(
                                        termek_gridmodosito_idx
                                    ).teljesarmod, App.alappenzkerek)) + ")"
                                }
                                for (dd in konyhanyomtato.darabolas(muveltar, x - 3)) {
                                    // All modifier pieces are collected into one entry, separated
                                    // by "\n\n", and added after the loop. That entry has no
                                    // Command= prefix.
                                    muvelet = muvelet + UrlEncode(("   " + dd).Subs(63)) + "\n\n"
                                }
                            }
                        } else if (m.modosito_teljesar != 0.0) {
                            val muveltar: String =
                                m.modosito_darab.toString() + "" + m.modosito_nev + " (" + formatDouble(m.modosito_teljesar) + ")"
                            for (dd in konyhanyomtato.darabolas(muveltar, x - 3)) {
                                muvelet = muvelet + UrlEncode(("   " + dd).Subs(63)) + "\n\n"
                            }
                        }
                    }
                    if (muvelet != "") {
                        lines.add("" + muvelet)
                    }
                }
                termek_gridmodosito_idx++
            }
            // kedvezmény sor
            if (kedv_osszeg > 0.0) {
                // kedvezmény levonása
                osszeg_brutto_feltetelekkel =
                    osszeg_brutto_feltetelekkel - kedv_osszeg
                // kedvezmeny neve
                var kedvezmenyneve: String = ""
                // The discount name is optional: the last matching row wins, and a query error is
                // only logged, leaving the line without the bracketed name.
                try {
                    val adatbazis0: SQLiteDatabase = adatbazis.kapcsolat()
                    sqlStr =
                        "SELECT kedvezmeny_nev FROM asztal_rendeles JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid " +
                                "WHERE kedvezmeny_id IS NOT null " +
                                "AND asztalrendelesid = ?"
                    val cursor: Cursor = adatbazis.ExecuteReader(adatbazis0, sqlStr, asztalrendelesid)
                    cursor.use {
                        while (cursor.moveToNext()) {
                            kedvezmenyneve = App.ekezetconvert_vissza(adatbazis.mezo(cursor, "kedvezmeny_nev"))
                        }
                    }
                } catch (ex: Exception) {
                    globals.hiba(ex.message + globals.stacktrace(ex))
                }
                lines.add(UrlEncode((szamlanyomtatoSzoveg(nyelv, "Kedvezmény") + (if ((kedvezmenyneve != "")) (" (" + kedvezmenyneve + ")") else (""))).Subs(63)))

                //mennyiség részét helyettesítjük
                var kedvtemp: String = kitolt((" ".repeat(sor.coerceAtLeast(0))) + "", sor2) +
                        "-" + formatDouble(Math.Round(kedv_osszeg, App.alappenzkerek)) + App.alappenznem
                // bruttó részét helyettesítjük
                val kedvosszeg_str: String = "-" + formatDouble(Math.Round(kedv_osszeg, App.alappenzkerek)) + App.alappenznem
                // The discount amount appears both in the unit-price column and right-aligned as
                // the total, each with a leading minus.
                kedvtemp = kitolt(kedvtemp, x - kedvosszeg_str.length) + kedvosszeg_str
                lines.add(UrlEncode(kedvtemp.Subs(63)))
            }
            // szervizdij hozzaadva
            if (szervizmertek > 0.0) {
                // The service fee is rounded to base decimals and added to the logged gross. It
                // prints under the szernev setting, with the amount in the price column and
                // right-aligned.
                val szervizdij: Double = Math.Round(szervizmertek, App.alappenzkerek)
                osszeg_brutto_feltetelekkel =
                    osszeg_brutto_feltetelekkel + szervizdij
                lines.add(UrlEncode(getSetting("szernev").Subs(63)))
                hatarozo = kitolt((" ".repeat(sor.coerceAtLeast(0))) + "", sor2 + 1) + formatDouble(Math.Round(szervizdij, App.alappenzkerek)) + App.alappenznem
                val szervizdij_str: String = formatDouble(Math.Round(szervizdij, App.alappenzkerek)) + App.alappenznem
                hatarozo = kitolt(hatarozo, x - szervizdij_str.length) + szervizdij_str
                lines.add(UrlEncode(hatarozo.Subs(63)))
            }
            // futárdíj hozzáadva
            if (adott_futard != 0.0) {
                // A non-zero courier fee from the delivery query is added the same way and printed
                // under futardijmegnevezes.
                osszeg_brutto_feltetelekkel += adott_futard
                lines.add(UrlEncode(getSetting("futardijmegnevezes").Subs(63)))
                hatarozo = kitolt((" ".repeat(sor.coerceAtLeast(0))) + "", sor2 + 1) + formatDouble(Math.Round(adott_futard, App.alappenzkerek)) + App.alappenznem
                val futardij_str: String = formatDouble(Math.Round(adott_futard, App.alappenzkerek)) + App.alappenznem
                hatarozo = kitolt(hatarozo, x - futardij_str.length) + futardij_str
                lines.add(UrlEncode(hatarozo.Subs(63)))
            }
            if (parama.extraszoveg == App.szava("")) {
                val trans: SQLiteDatabase = adatbazis.kapcsolat()
                // Logs the bill's gross total as an "elonyugta" record inside a transaction. It is
                // marked successful only after the insert, so a failed insert is rolled back, and
                // endTransaction always runs in finally. Failures are logged with the last SQL
                // text and do not stop the printout.
                trans.beginTransaction()
                try {
                    val fruizfsor: fruitlogtype = fruitlogtype()
                    fruizfsor.hivatkozas_id = parama.asztalrendelesid
                    fruizfsor.asztal_id = parama.asztal_id
                    fruizfsor.tipus = "elonyugta"
                    fruizfsor.field1 = formatDouble(osszeg_brutto_feltetelekkel)
                    App.fruigloginsert(fruizfsor, trans)
                    trans.setTransactionSuccessful()
                } catch (ex: Exception) {
                    val message = ex.message + sqlStr + globals.stacktrace(ex)
                    globals.hiba(message)
                }
                finally {
                    trans.endTransaction()
                }
            }

            lines.add(UrlEncode(szinUFF.toString().Subs(63)))

            // áfabontas:
            if (getSetting("afabontasnyom") == "1") {
                // The VAT list is required here. Its entries are overwritten in place with rounded
                // gross, net and VAT, so the caller sees the rounded values afterwards.
                afalist = parama.afalist!!
                hatarozo = kitolt((" ".repeat(sor4.coerceAtLeast(0))) + szamlanyomtatoSzoveg(nyelv, "Nettó"), sor3) + szamlanyomtatoSzoveg(nyelv, "")
                val brutto_fejlec: String = szamlanyomtatoSzoveg(nyelv, "Bruttó")
                hatarozo = kitolt(hatarozo, (x - brutto_fejlec.length)) + brutto_fejlec
                lines.add(UrlEncode(hatarozo.Subs(63)))
                lines.add(UrlEncode(szinUFF.toString().Subs(63)))
                // afa adatok sorban
                var konyhanyomtato_abontott_afa_osszesen_brutto: Double = 0.0
                var konyhanyomtato_abontott_afa_osszesen_netto: Double = 0.0
                var konyhanyomtato_abontott_afa_osszesen_afa: Double = 0.0
                for (k in afalist) {
                    k.brutto = Math.Round(k.brutto, App.alappenzkerek)
                    // Net is derived from gross: brutto 1270 at 27 % gives 1270 / 1.27 = 1000 net
                    // and 270 VAT.
                    k.netto = Math.Round(k.brutto / (1 + k.afa_ertek / 100), App.alappenzkerek)
                    k.afa = Math.Round(k.brutto - k.netto, App.alappenzkerek)
                    konyhanyomtato_abontott_afa_osszesen_netto += k.netto
                    konyhanyomtato_abontott_afa_osszesen_brutto += k.brutto
                    konyhanyomtato_abontott_afa_osszesen_afa += k.afa
                    // Zero-gross rates still add their zeros to the totals but print no row.
                    if (k.brutto == 0.0) {
                        continue
                    }
                    val afanev: String = k.afanev ?: ""
                    hatarozo = kitolt(kitolt(kitolt(afanev, sor4) + formatDouble(k.netto), sor3) + formatDouble(k.afa),
                            (x - (formatDouble(k.brutto)).length)) + formatDouble(k.brutto)
                    lines.add(UrlEncode(hatarozo.Subs(63)))
                }
                // The totals row leaves the name column empty and uses the same stops: net at
                // sor4, VAT at sor3, gross right-aligned.
                hatarozo = kitolt(kitolt(kitolt("", sor4) + formatDouble(konyhanyomtato_abontott_afa_osszesen_netto), sor3) +
                        formatDouble(konyhanyomtato_abontott_afa_osszesen_afa),
                        (x - (formatDouble(konyhanyomtato_abontott_afa_osszesen_brutto)).length)) +
                        formatDouble(konyhanyomtato_abontott_afa_osszesen_brutto)
                lines.add(UrlEncode(hatarozo.Subs(63)))
                lines.add(UrlEncode(szinUFF.toString().Subs(63)))
            }
            // végösszeg
            szamlarendez("forintkiemeles")
            szamlarendez("eurokiemeles")
            hatarozo = szamlanyomtatoSzoveg(nyelv, "Fizetendő:")
            // The printed total is parama.szamlaosszeg, not the sum built above; that sum only
            // goes to the log record.
            var temp: String = formatDouble(Math.Round(parama.szamlaosszeg, App.alappenzkerek)) + App.alappenznem
            lines.add(UrlEncode((kitolt(hatarozo, x - temp.length) + temp).Subs(63)))
            // euróban is kiírjuk, ha van árfolyam
            val euroar = App.euroar
            if (euroar != null) {
                val energon: String = App.szava("")
                // The euro figure is the total divided by App.euroar, rounded to two decimals, so
                // 10000 at a rate of 400 gives 25.
                temp = formatDouble(Math.Round(parama.szamlaosszeg / euroar, 2)) + ""
                lines.add(UrlEncode((kitolt(energon, x - temp.length) + temp).Subs(63)))
            }

            // Info and footer texts are HTML-processed to width x, passed through
            // vezerlokarakterkiszed, and centered like the headers.
            split = vezerlokarakterkiszed(htmlszoveg.htmlfeldolgoz(parama.szamlainfo ?: "", x)).split(*CharArray(0))
            val lablec = vezerlokarakterkiszed(htmlszoveg.htmlfeldolgoz(parama.lablec ?: "", x)).split(*CharArray(0))
            for (l in split) {
                muvelet = l.Subs(63)
                lines.add(UrlEncode((" ".repeat(((x - muvelet.length) / 2).coerceAtLeast(0))) + muvelet))
            }
            for (l in lablec) {
                muvelet = l.Subs(63)
                lines.add(UrlEncode((" ".repeat(((x - muvelet.length) / 2).coerceAtLeast(0))) + muvelet))
            }
            // Three feed lines come before the closing separator and cnfr.
            lines.add("Command=pnft ")
            lines.add("Command=pnft ")
            lines.add("Command=pnft ")
            lines.add(UrlEncode(szinUFF.toString().Subs(63)))
            lines.add("Command=cnfr")

            // Types other than 6 and 11 send each entry as its own request with a 15 s timeout.
            if (getSetting("penztartipus") != "6" && getSetting("penztartipus") != "11") {
                // soronkénti küldés
                var sorindex: Int = 0
                var nyomtatasleallt: Boolean = false
                var probalkozas: Int = 0
                while (sorindex < lines.size && !nyomtatasleallt) {
                    val valasz: priorvalasz = priorvalasz.feldolgoz(penztargepkuldes(lines[sorindex], 15000))
                    // After four attempts probalkozas is 4, so a further such reply falls through
                    // to the error check below.
                    if ((valasz.errorCode == "" || valasz.errorCode == "") && probalkozas < 4) {
                        // várunk, és az elejéről újraküldjük a sorokat; a második próbánál törlést is kérünk
                        Thread.sleep(500L)
                        probalkozas++
                        if (probalkozas == 2) {
                            try {
                                penztargepkuldes("Command=celfr")
                            } catch (ex: Exception) {
                                epriorlog("===\t" + globals.curtime() + "\t" + ex.message)
                                globals.hiba(ex.message + globals.stacktrace(ex))
                            }
                        }
                        sorindex = 0
                        continue
                    }
                    // An error stops sending and sets the result to 0, which makes finish send
                    // cnfr.
                    if (valasz.errorCode != "") {
                        // Ha van hibakód, akkor részletesen kiírjuk az okát
                        priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" +
                                priorcashkozos.hibaszoveg(valasz))
                        nyomtatasleallt = true
                        eredmeny = 0
                    }
                    sorindex++
                }
            } else {
                // csomagokba fűzött küldés
                var i: Int = 0
                // Types 6 and 11 get packets of roughly 512 characters. Every packet after the
                // first waits priorcashwait + 100 ms, never less than 0.
                var nyomtatasleallt: Boolean = false
                kuldes@ while (!nyomtatasleallt) {
                    if (i > 0) {
                        var sleep_ido: Int =
                            tryparse(getSetting("priorcashwait")) + 100
                        if (sleep_ido < 0) {
                            sleep_ido = 0
                        }
                        Thread.sleep(sleep_ido.toLong())
                    }
                    var parancs: String = "Command="
                    var pnftszamlalo: Int = 0
                    var inditassal: Boolean = false
                    while (true) {
                        // legfeljebb 512 karakteres csomagokat állítunk össze, az utolsó két sor még belefér
                        if (i < lines.size && (parancs.length < 512 || i >= lines.size - 2)) {
                            // The length is checked before a line is added, so a packet can pass
                            // 512 by one line plus its separator. Once the last two lines are
                            // reached they are always added to the current packet.
                            val fs: String = lines.get(i)
                            // Only entries starting with Command=pnft count as pnft. The bare
                            // URL-encoded entries become separate %01%01 segments, and consecutive
                            // "Command=pnft " feed lines fold into one segment of at most eleven
                            // lines.
                            if (fs.indexOf("Command=pnft") == -1) {
                                if (i > 0) {
                                    parancs = parancs + "%01%01"
                                }
                                parancs = parancs + fs.replace("Command=", "")
                                inditassal = false
                            } else {
                                // legfeljebb 10 soremelés fűzhető egy parancshoz
                                if (++pnftszamlalo > 10 && inditassal) {
                                    inditassal = false
                                }
                                if (inditassal == false) {
                                    if (i > 0) {
                                        parancs = parancs + "%01%01"
                                    }
                                    parancs = parancs + fs.replace("Command=", "")
                                    pnftszamlalo = 0
                                    inditassal = true
                                } else {
                                    parancs = parancs + "\n\n" + fs.replace("Command=pnft", "")
                                }
                            }
                            i++
                            continue
                        }
                        // The packet that takes the last line ends the outer loop after it is
                        // sent.
                        if ((i == lines.size)) {
                            nyomtatasleallt = true
                        }

                        // Every branch below ends with continue@kuldes. After a failed packet the
                        // result is 0, but the next packet is still built and sent.
                        val valasz: priorvalasz = priorvalasz.feldolgoz(penztargepkuldes(parancs, 15000))
                        if (valasz.errorCode != "" && valasz.errorCode != "") {
                            if (valasz.errorCode != "") {
                                // Ha van hibakód, akkor részletesen kiírjuk az okát
                                priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" +
                                        priorcashkozos.hibaszoveg(valasz))
                                eredmeny = 0
                                continue@kuldes
                            }
                            // An accepted packet still has its status bits checked; any message is
                            // shown and the result becomes 0.
                            val statusz: String = statusfeldolgozas(valasz.status)
                            if (statusz == "") {
                                continue@kuldes
                            }
                            eredmeny = 0
                            uzenet(statusz)
                            eredmeny = 0
                            continue@kuldes
                        }
                        // This path reports the error, waits 500 ms and sends celfr before moving
                        // on.
                        priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" +
                                priorcashkozos.hibaszoveg(valasz))
                        Thread.sleep(500L)
                        try {
                            penztargepkuldes("Command=celfr")
                        } catch (ex: Exception) {
                            epriorlog("===\t" + globals.curtime() + "\t" + ex.message)
                            globals.hiba(ex.message + globals.stacktrace(ex))
                        }
                        eredmeny = 0
                        continue@kuldes
                    }
                }
            }
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" +
                    priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
        }

        return finish(eredmeny)
    }

    // sikertelen nyomtatás után lezárjuk a nyugtát
    private fun finish(result: Int): Int {
        // Returns the result unchanged; a 0 also sends cnfr to close the printout frame, and a
        // failure there is only logged.
        val return_value = result
        if (return_value == 0) {
            try {
                penztargepkuldes("Command=" + "cnfr")
            } catch (ex: Exception) {
                epriorlog("===\t" + globals.curtime() + "\t" + ex.message)
                val message = ex.message + globals.stacktrace(ex)
                globals.hiba(message)
            }
        }
        return return_value
    }

    /**
     * Requests the day-closing report with "pgr" and the fixed arguments 1 and 19 on its own
     * logged channel. F000 and F030 count as success only if statusfeldolgozas finds no flagged
     * bits. An error code, a status message or an exception all return 0.
     */
    fun napzaras(): Int {
        try {
            val res = priorcashkozos.kuldes("Request2", "command=pgr\t1\t19&ver=v2", 15000, naplo = EpriorcashNapzarasNaplo)
            var pv = priorvalasz.feldolgoz(res)
            if (pv.errorCode != "F000" && pv.errorCode != "F030") {
                uzenet("Pénztárgép nap zárás sikertelen!\n" + priorcashkozos.hibaszoveg(pv))
                return 0
            } else {
                var s = statusfeldolgozas(pv.status)
                if (s != "") {
                    uzenet(s)
                    return 0
                }
                return 1
            }
        } catch (e: Exception) {
            epriorlog("===\t" + globals.curtime() + "\t" + e.message)
            var s = App.szava("Pénztárgép nap zárás sikertelen!")
            priorcashkozos.hibajelzes(s + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }
    }

    /**
     * Registers a pay-in. It rounds the amount to a multiple of 5 and optionally builds a card
     * slip from tranzakcioadatok. It then sends the "ra" command with type, receipt type and
     * currency code, and returns 1 only for F000 with no flagged status bits.
     */
    fun befizetes(osszeg: Double, penznem5: String = "P", tipus: String = "0", peldany: Int = 2, tranzakcioadatok: vivovalasz? = null, kellnyitas: Int = 0, recpttype: Int = 1): Int {
        var osszeg = osszeg
        try {
            // Remainders up to 2 round down and larger ones round up: 1232 gives 1230, while 1233
            // and 1232.5 give 1235. Kotlin's % keeps the sign, so a negative amount moves up: -7
            // has remainder -2 and becomes -5.
            if (osszeg % 5.0 != 0.0) {
                if (osszeg % 5.0 <= 2) {
                    osszeg = osszeg - (osszeg % 5.0)
                } else {
                    osszeg = osszeg + ( 5.0 - (osszeg % 5.0))
                }
            }
            // adougyikarszam gives the slip width. Each labelled line pads its label so the value
            // ends at that width; with width 42, a 4-character tid pads "Terminal ID:" to 38.
            // Every slip line ends with "\n\r".
            var szelesseg = tryparse(getSetting("adougyikarszam"))
            var s = ""
            if (tranzakcioadatok != null) {
                try {
                    if (tranzakcioadatok.tid != null) {
                        s = s + kitolt("Terminal ID:", szelesseg - (tranzakcioadatok.tid ?: "").length) + (tranzakcioadatok.tid ?: "") + "\n\r"
                    }
                    if (tranzakcioadatok.datumstring != "") {
                        s = s + kitolt("Ido/Time:", szelesseg - tranzakcioadatok.datumstring!!.length) + tranzakcioadatok.datumstring + "\n\r"
                    } else {
                        s = s + kitolt("Ido/Time:", szelesseg - (tranzakcioadatok.datum ?: "").length) + (tranzakcioadatok.datum ?: "") + "\n\r"
                    }
                    // transzam and cardtype are required. A null throws, the inner catch logs it,
                    // and the slip keeps only the lines built so far.
                    s = s + kitolt("TXID:", szelesseg - tranzakcioadatok.transzam!!.length) + tranzakcioadatok.transzam + "\n\r"
                    s = s + kitolt("Kartya/Card:", szelesseg - tranzakcioadatok.cardtype!!.length) + tranzakcioadatok.cardtype + "\n\r"
                    var kartyaszam = tranzakcioadatok.cardnum
                    var expirationdate = tranzakcioadatok.expirationdate
                    // The card number, followed by the expiry when present, is centered. A
                    // 16-digit number plus a 5-character expiry uses 22 columns, so width 42 gives
                    // 10 leading spaces.
                    if (kartyaszam != null && kartyaszam != "") {
                        var kartyaszamsavolszamitas = kartyaszam.trim().length
                        if (expirationdate != null && expirationdate.trim() != "") { kartyaszamsavolszamitas = kartyaszamsavolszamitas + 1 + expirationdate.trim().length }
                        var eleresav = szelesseg - kartyaszamsavolszamitas
                        if (eleresav < 0) eleresav = 0
                        var pre = ""
                        for (i in 0 until eleresav / 2) pre = pre + " "
                        var kartyasavtartalom = kartyaszam.trim()
                        if (expirationdate != null && expirationdate.trim() != "") { kartyasavtartalom = kartyasavtartalom + " " + expirationdate.trim() }
                        s = s + pre + kartyasavtartalom + "\n\r"
                    }
                    if (tranzakcioadatok.respMessageResp != null && tranzakcioadatok.respMessageResp != "") {
                        s = s + kitolt("Valasz/Resp:", szelesseg - (tranzakcioadatok.respMessageResp ?: "").length) + (tranzakcioadatok.respMessageResp ?: "") + "\n\r"
                    }
                    if (tranzakcioadatok.auth != null && tranzakcioadatok.auth != "") {
                        s = s + kitolt("Eng.sz/Auth:", szelesseg - (tranzakcioadatok.auth ?: "").length) + (tranzakcioadatok.auth ?: "") + "\n\r"
                    }
                    // The holder's name prints only when the second character of cardholderprint
                    // is "1".
                    if (tranzakcioadatok.cardholderprint != null && tranzakcioadatok.cardholderprint != "" && (tranzakcioadatok.cardholderprint?.length ?: 0) > 1) {
                        if (tranzakcioadatok.cardholderprint?.substring(1, 2) == "1" && tranzakcioadatok.cardholdername != "") {
                            s = s + (tranzakcioadatok.cardholdername ?: "") + "\n\r"
                        }
                    }
                    if (tranzakcioadatok.orderCode != null && tranzakcioadatok.orderCode != "") {
                        s = s + kitolt("ORDER:", szelesseg - (tranzakcioadatok.orderCode ?: "").length) + (tranzakcioadatok.orderCode ?: "") + "\n\r"
                    }
                    if (tranzakcioadatok.stan != null && tranzakcioadatok.stan != "") {
                        s = s + kitolt("STAN:", szelesseg - (tranzakcioadatok.stan ?: "").length) + (tranzakcioadatok.stan ?: "") + "\n\r"
                    }
                    if (tranzakcioadatok.fizosszeg != 0.0) {
                        s = s + kitolt("Osszeg/Total:", szelesseg - (formatDouble(tranzakcioadatok.fizosszeg).length)) + formatDouble(tranzakcioadatok.fizosszeg) + "\n\r"
                    }
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }
            var hosszuvonal = ""
            // 0..40 is inclusive, so the line has 41 dashes.
            for (i in 0..40) hosszuvonal = hosszuvonal + "-"
            var napizaras = ""
            if (s != "") {
                // The slip is preceded by a separator and a blank line, and any [LF] markers
                // become newlines.
                napizaras = "B\r" + hosszuvonal + "\nB\r         \nB\r" + s.replace("[LF]", "\n")
            }
            var lekerdezo = ""
            if (napizaras != "") {
                // With a slip, a pcd command carrying it goes first and the ra command follows
                // after %01%01 in the same request; without a slip only ra is sent. In both cases
                // peldany 1 adds |COPY1 after the amount, and kellnyitas 1 appends an od segment.
                lekerdezo = "Command=pcd\tT\t" + napizaras
                lekerdezo += "%01%01ra\t" + tipus + "\t\t\t" + recpttype + "\t\t\n" + penznem5 + "," + formatDouble(osszeg) + (if (peldany == 1) "|COPY1" else "")
                if (kellnyitas == 1) {
                    lekerdezo += "%01%01od"
                }
            } else {
                lekerdezo = "Command=ra\t" + tipus + "\t\t\t" + recpttype + "\t\t\n" + penznem5 + "," + formatDouble(osszeg) + (if (peldany == 1) "|COPY1" else "")
                if (kellnyitas == 1) {
                    lekerdezo += "%01%01od"
                }
            }
            var tartalom = penztargepkuldes(lekerdezo)
            var pv = priorvalasz.feldolgoz(tartalom)
            // F000 alone is not success: a flagged status bit shows its message and returns 0.
            if (pv.errorCode == "F000") {
                var s = statusfeldolgozas(pv.status)
                if (s != "") {
                    uzenet(s)
                    return 0
                } else {
                    return 1
                }
            } else {
                try {
                    uzenet("Pénztárgép befizetés sikertelen!\n" + priorcashkozos.hibaszoveg(pv))
                    return 0
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                    uzenet(App.szava("Hiba!") + " " + priorcashkozos.kivetelszoveg(e))
                    return 0
                }
            }
        } catch (e: Exception) {
            var s = App.szava("Pénztárgép befizetés sikertelen!")
            priorcashkozos.hibajelzes(s + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }
    }

    /**
     * Registers a pay-out with the "po" command and type 10. The amount is rounded to base
     * decimals, not to 5 as in befizetes. An optional card slip of fixed width 42 is appended as a
     * second segment. Success needs F000 and clean status bits, and with recpttype 0 it also waits
     * priorcashwait ms, negative counted as 0, before returning 1.
     */
    fun kifizetes(osszeg: Double, peldany: Int = 2, tranzakcioadatok: vivovalasz? = null, penznem5: String = "P", recpttype: Int = 0): Int {
        try {
            var s = ""
            if (tranzakcioadatok != null) {
                try {
                    // Every field marked !! below is required: a null throws, the inner catch logs
                    // it, and the slip keeps only what was built so far. The [LF] markers become
                    // newlines further down.
                    s = s + kitolt("TID:" + (tranzakcioadatok.tid ?: ""), 42 - (tranzakcioadatok.datum ?: "").length) + (tranzakcioadatok.datum ?: "") + "[LF]\n"
                    s = s + kitolt("TXID:", 42 - tranzakcioadatok.transzam!!.length) + tranzakcioadatok.transzam + "[LF]\n"
                    s = s + (tranzakcioadatok.cardtype ?: "") + "[LF]\n"
                    if (tranzakcioadatok.respMessageResp != "") {
                        s = s + (tranzakcioadatok.respMessageResp ?: "") + "[LF]\n"
                    }
                    s = s + kitolt(tranzakcioadatok.cardnum!!, 42 - tranzakcioadatok.expirationdate!!.length) + tranzakcioadatok.expirationdate + "[LF]\n"
                    if (tranzakcioadatok.cardholderprint!!.substring(1, 2) == "1" && tranzakcioadatok.cardholdername != "") {
                        s = s + (tranzakcioadatok.cardholdername ?: "") + "[LF]\n"
                    }
                    s = s + kitolt("STAN:", 42 - tranzakcioadatok.stan!!.length) + tranzakcioadatok.stan + "[LF]\n"
                    // The STORNO line repeats the transaction amount rounded to base decimals,
                    // followed by a blank line.
                    s = s + kitolt("STORNO:", 42 - formatDouble(hu.ixsavan.fruitmobil.tableload.Math.Round(tranzakcioadatok.fizosszeg, App.alappenzkerek)).length) + formatDouble(hu.ixsavan.fruitmobil.tableload.Math.Round(tranzakcioadatok.fizosszeg, App.alappenzkerek)) + "[LF]\n         [LF]\n"
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }
            var hosszuvonal = ""
            for (i in 0..40) hosszuvonal = hosszuvonal + "-"
            var nyugta = ""
            if (s != "") {
                // sent together with the command
                nyugta = "\nB\r         \nB\r" + hosszuvonal + "\nB\r         \nB\r" + s.replace("[LF]", "\n")
            }
            var lekerdezo = ""
            lekerdezo = "Command=po\t10\t\t\t" + recpttype + "\t\t\n" + penznem5 + "," + formatDouble(hu.ixsavan.fruitmobil.tableload.Math.Round(osszeg, App.alappenzkerek)) + (if (peldany == 1) "|COPY1" else "")
            if (nyugta != "") {
                lekerdezo = lekerdezo + "%01%019T\t" + nyugta
            }
            var tartalom = penztargepkuldes(lekerdezo)
            var pv = priorvalasz.feldolgoz(tartalom)
            if (pv.errorCode == "F000") {
                var s = statusfeldolgozas(pv.status)
                if (s != "") {
                    uzenet(s)
                    return 0
                } else {
                    if (recpttype == 0) {
                        var varakozas = 0
                        varakozas = tryparse(getSetting("priorcashwait"))
                        if (varakozas < 0) varakozas = 0
                        Thread.sleep(varakozas.toLong())
                    }
                    return 1
                }
            } else {
                try {
                    uzenet("Pénztárgép kifizetés sikertelen!\n" + priorcashkozos.hibaszoveg(pv))
                    return 0
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                    uzenet(App.szava("Hiba!") + " " + priorcashkozos.kivetelszoveg(e))
                    return 0
                }
            }
        } catch (e: Exception) {
            var s = App.szava("Pénztárgép kifizetés sikertelen!")
            priorcashkozos.hibajelzes(s + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }
    }

    /**
     * A column missing from the query, index -1, counts as null, so optional columns can be tested
     * by name without throwing.
     */
    private fun Cursor.isNull(column: String): Boolean {
        val index = getColumnIndex(column)
        return index < 0 || this.isNull(index)
    }

    /**
     * Language 0 uses the one-argument App.szava; any other value is passed on as its second
     * argument.
     */
    private fun szamlanyomtatoSzoveg( peldanyszam: Int, szoveg: String):String
    {
        if (peldanyszam == 0)
        {
            return App.szava(szoveg)
        } else
        {
            return App.szava(szoveg, peldanyszam)
        }
    }

    /** Storno tranzakció végrehajtásaa */
    fun storno(recipeno: String, datum: String, tranzakcioadatok: vivovalasz?, termekdarab: Int, recpttype: Int = 1): prioreladasvalasztype {
        // Voids an earlier receipt. Parts 2, 3 and 4 of recipeno become helyugyfel, rendelesszam
        // and recpttransz. The method prepares slip and footer text, appends an sfr command, joins
        // everything with %01%01 and sends it. siker ends as 1 with a transaction number on
        // success, 0 on failure, and 2 in the two marked cases; hiba holds the message.
        val result = prioreladasvalasztype()
        try {
            // This value is the slip width for the kitolt calls below. A non-numeric setting gives
            // 0, and then no padding is added.
            val alappenzkerek = tryparse(getSetting(""))

            // Fewer than five parts, or a non-numeric part 2 or 3, throws here; the outer catch
            // then returns siker 0 with the exception text.
            val helyugyfel = recipeno.split(*charArrayOf()).get(2).trim().toInt()
            val rendelesszam = recipeno.split(*charArrayOf()).get(3).trim().toInt()
            val recpttransz = recipeno.split(*charArrayOf()).get(4)
            val datumkerdezeshez: String
            datumkerdezeshez = datum.substring(2)   //kimaradnak az elso számjegyek


            val sorok = java.util.ArrayList<String>()
            // nyugta adatait 1 nagy stringben viszem át

            var adatok: String
            try {
                // Slip text supplied with the transaction is used as it is, and a slip is built
                // from the single fields only when that text is empty. A null required field
                // throws, and the whole slip is dropped, unlike in befizetes.
                if (tranzakcioadatok == null) {
                    adatok = ""
                } else {
                    adatok = tranzakcioadatok.nyomtatasiadatok ?: ""
                    if (adatok == "") {
                        // Ha üres a string, akkor összeállítom magam
                        // nyomtatáshoz ezek az adatok kellenek
                        adatok = kitolt(tranzakcioadatok.tid ?: "", alappenzkerek - (tranzakcioadatok.datum ?: "").length)
                        var str = tranzakcioadatok.datum
                        if (str == null) str = ""
                        adatok += str + ""
                        adatok += "" + kitolt("TXID:", alappenzkerek - tranzakcioadatok.transzam!!.length) + tranzakcioadatok.transzam + ""
                        adatok += (tranzakcioadatok.cardtype ?: "") + ""
                        if (tranzakcioadatok.respMessageResp == "") {
                            adatok += ""
                        } else {
                            adatok += (tranzakcioadatok.respMessageResp ?: "") + ""
                        }
                        adatok += "" + kitolt(tranzakcioadatok.cardnum!!, alappenzkerek - tranzakcioadatok.expirationdate!!.length) + tranzakcioadatok.expirationdate + ""

                        if (tranzakcioadatok.cardholderprint!!.substring(1, 2) == "1" && tranzakcioadatok.cardholdername != "") {
                            adatok += (tranzakcioadatok.cardholdername ?: "") + ""
                        }
                        adatok += "" + kitolt("STAN:", alappenzkerek - tranzakcioadatok.stan!!.length) + tranzakcioadatok.stan + ""
                        adatok += "" + kitolt("STORNO:", alappenzkerek - formatDouble(Math.Round(tranzakcioadatok.fizosszeg, App.alappenzkerek)).length) + formatDouble(Math.Round(tranzakcioadatok.fizosszeg, App.alappenzkerek)) + ""
                    }
                }
            } catch (ex: Exception) {
                adatok = ""
                globals.hiba(ex!!.message + globals.stacktrace(ex))
            }

            try {

                // The footer template's placeholders are replaced with fixed text here, except
                // !:terminal:!, which becomes "Terminal:" plus App.gepid and sets
                // terminaltranzakcio.
                var elsosor = App.ekezetconvert(getSetting(""))
                elsosor = elsosor.replace("\r", "", false)
                elsosor = elsosor.replace("\n", "", false)
                var terminaltranzakcio = false
                if (elsosor.indexOf("", 0, false) != -1) {
                    elsosor = elsosor.replace("", "", false)
                }
                if (elsosor.indexOf("!:euroar:!", 0, false) != -1) {
                    elsosor = elsosor.replace("!:euroar:!", "",false)
                }
                if (elsosor.indexOf("!:pincer:!", 0, false) != -1) {
                    elsosor = elsosor.replace("!:pincer:!", "",false)
                }
                if (elsosor.indexOf("!:terminal:!", 0, false) != -1) {
                    terminaltranzakcio = true;
                    elsosor = elsosor.replace("!:terminal:!", "Terminal:" + App.gepid,false)
                }
                if (elsosor.indexOf("!:repohar:!", 0, false) != -1) {
                    elsosor = elsosor.replace("!:repohar:!", "",false)
                }
                if (elsosor.indexOf("!:repohardb:!", 0, false) != -1) {
                    elsosor = elsosor.replace("!:repohardb:!", "",false)
                }

                if (elsosor.indexOf("", 0, false) != -1) {
                    elsosor = elsosor.replace("", "",false)
                }

                val vevoneve = elsosor.replace("", "\n",false).split(*charArrayOf())
                var sortort = ""

                if (getSetting("penztartipus") == "6"||getSetting("penztartipus") == "11") {
                    // legfeljebb 80 sort küldök
                    for (i in 0..vevoneve.size) {
                        // Types 6 and 11 keep at most 80 footer lines, joined with "\n".
                        if(i==vevoneve.size)
                        {
                            if(i >= 80) continue
                            if ("" != "" && terminaltranzakcio == false)
                            {
                                if(i>0) sortort+="\n"
                                sortort+=""
                            }
                        }else {
                            if (i >= 80) continue
                            else {
                                if(i>0) sortort+="\n"
                                sortort+=""+vevoneve[i]
                            }
                        }
                    }

                    // elválasztó vonal a nyomtatási adatok előtt
                    val elvalaszto = "-".repeat(maxOf(0, alappenzkerek))
                    // A non-empty slip follows a dash separator as wide as the slip and is
                    // URL-encoded.
                    if (adatok != "") {
                        // nyomtatási adatokat neki is tördelni kell
                        sortort += ""
                        sortort += "" + elvalaszto + "" + UrlEncode(adatok.replace("", "\n",false))
                    }

                    if (sortort != "") {
                        sorok.add("" + sortort);
                    }
                } else {
                    if (vevoneve.size < 8 && ("" != "" && terminaltranzakcio == false)) {
                        sorok.add("" + elsosor.replace("", "\n",false) + "\nRendeles szam:")
                    } else {
                        sorok.add("" + elsosor.replace("", "\n",false))
                    }
                }
            } catch (ex: Exception) {
                globals.hiba(ex!!.message + globals.stacktrace(ex))
            }

            // The sfr command carries recpttype followed by "0", the recpttransz part, the date
            // without its first two characters, and helyugyfel and rendelesszam as numbers.
            sorok.add("Command=" + "sfr" + "\t" + recpttype.toString() + "0" + "\t" + recpttransz + "\t" + "\t" + datumkerdezeshez + "" + helyugyfel.toString() + "\t" + rendelesszam.toString() + "");
            // All entries are joined into one request with a single Command= prefix, separated by
            // %01%01.
            var ss = "Command="
            val ertekek: Int? = sorok.size
            if (ertekek != null) {
                for (i in 0..ertekek - 1) {
                    val srr = sorok.get(i).replace("Command=", "",false)
                    if (i > 0) {
                        ss += "%01%01"
                    }
                    ss = ss + srr
                }
            }

            ss = ss + ""


            // The timeout grows by 100 ms per product, so 12 products give 15000 + 1200 = 16200
            // ms.
            val valasz = priorcashkozos.kuldes("Request2", ss, 15000 + termekdarab * 100, naplo = EpriorcashStornoNaplo)
            val feldvalasz = priorvalasz.feldolgoz(valasz)
            if (feldvalasz.errorCode=="" || feldvalasz.errorCode=="")
            {
                val hibaszoveg = statusfeldolgozas(feldvalasz.status)
                if (hibaszoveg != "")
                {
                    result.hiba = hibaszoveg
                    if(feldvalasz.errorCode == "")
                    {
                        result.siker = 2   // elvesztett tranzakció
                    }else{
                        result.siker = 0
                    }
                    uzenet(hibaszoveg)
                    return result
                }

                    result.transzam = ""
                    // With RequestLine1 present, commas become slashes, and the first two parts
                    // plus recpttransz form transzam. Otherwise RequestLine2 supplies it, with
                    // commas likewise turned into slashes.
                    if (feldvalasz.elem("Data", "RequestLine1") != null) {
                    var ttmp = feldvalasz.receiptno("RequestLine1")!!
                    ttmp = ttmp.replace(",", "/",false)
                    if (ttmp.split(*charArrayOf()).size > 1) {
                        result.transzam = ttmp.split(*charArrayOf())[0]+ "/" + ttmp.split(*charArrayOf())[1]+ "/" + recpttransz
                    }
                } else {
                    // A RequestLine2 tartalmazza a sorszámot
                    result.transzam = feldvalasz.receiptno("RequestLine2")!!.replace(",", "/",false)
                }
                    result.siker = 1
                return result
            }

            // Any other reply shows the register's error text and stores it in hiba.
            val kivetelszoveg = priorcashkozos.hibaszoveg(feldvalasz)
            uzenet("Pénztárgép storno sikertelen!\n" + kivetelszoveg)
            result.hiba = kivetelszoveg
            if(feldvalasz.errorCode == "")
            {
                result.siker = 2   // elvesztett tranzakció
            }else{
                result.siker = 0
            }
            return result
        } catch (ex: Exception) {
            globals.hiba(ex!!.message + globals.stacktrace(ex))
            result.hiba = ex!!.message ?: ""
            result.siker = 0
            val kivetelszoveg = App.szava("Hiba!") + " " + priorcashkozos.kivetelszoveg(ex)
            uzenet(kivetelszoveg)
            return result
        }

    }

    /**
     * Registers a sale. Item lines go to a sale block closed by cfr, and negative-priced items to
     * a return block. Some repohar items stay off the receipt and are settled afterwards through
     * priorcash pay-ins or pay-outs. Service, courier and tip lines, payment lines and a footer
     * with an optional card slip complete the sale block, which is sent in chunks of about 512
     * characters. A failed chunk shows the Újra/Mégsem dialog, sends celfr and sets siker 0;
     * otherwise transzam is the receipt number, a slash and apszam.
     */
    @Throws(InterruptedException::class)
    fun eladas(
        fizetgrid: termekgridtype_alap,
        fizetoeszkozok: List<fizetestype>,
        afalist: List<afabonttype>,
        szamlaosszeg: Double,
        rendelesszam: String?,
        kerekites: Double,
        futardijbrutto: Double,
        asztal: String,
        maradekkiutes: Int,
        borravalo: List<fizetestype>,
        van_ugyfel_fizetes_pont: Double,
        tranzakcioadatok: vivovalasz?,
        visszajaro: Int,
        szamlakid: Long?,
        egyebinfo: Any?,
        recpttype: Int,
        nyelv: Int
    ): prioreladasvalasztype {
        // blokknyelv is fixed at 0, so felirat always returns its first argument.
        val blokknyelv = 0
        // Runs before the try block, so a grid item of the wrong type makes this method throw
        // instead of returning an error result.
        val blokknevek = blokkforditasbetolt(fizetgrid, blokknyelv)
        // the receipt caption in the receipt's language
        val felirat = { magyar: String, masik: String -> if (blokknyelv == 0) magyar else masik }
        var nyugtaszam = ""
        val valasz = prioreladasvalasztype()
        var repoharfizetesek: MutableList<fizetestype> = ArrayList()
        // sorhossz, read from a setting, is the width of the slip lines and of the separator; a
        // non-numeric value gives 0 and an empty separator.
        val sorhossz = tryparse(getSetting(""))
        val elvalaszto = "-".repeat(max(0, sorhossz))
        var repoharpenz = 0.0
        var nyomtatva = 0
        var hibavolt = 0
        var repoharvolt = 0
        try {
            val eladassorok = ArrayList<String>()
            val visszarusorok = ArrayList<String>()
            val repoharsorok = ArrayList<String>()
            val adoszam = priorszamlaadatok.adoszam
            val nev = priorszamlaadatok.nev
            // The customer block sends tax number, name and address fields separated by tabs. With
            // neither tax number nor name, only recpttype and a 0 field are sent.
            if (adoszam == "" && nev == "") {
                eladassorok.add("" + recpttype + "\t0\t")
            } else {
                eladassorok.add(
                    "" + recpttype + "" + (adoszam ?: "") + "\t" + (nev ?: "") +
                        "\t" + (priorszamlaadatok.ira ?: "") + "\t" + (priorszamlaadatok.varos ?: "") +
                        "\t" + (priorszamlaadatok.utca ?: "") + "\t\t" + (priorszamlaadatok.hazszam ?: "")
                )
            }
            visszarusorok.add("" + recpttype + "")
            val termekek: fruitlista<termekgridtyp_alap> = fizetgrid.termekek
            // menu headers with the data needed to share the menu price among its items
            val menuk = ArrayList<menuarany>()
            // For every menu header, the rounded menu price and quantity are stored. For a
            // non-zero price, the count and full-price sum of its items and the index of its last
            // item are stored too. A zero-priced header ends with no items counted, so later it is
            // handled like an ordinary item.
            for (i in 0 until termekek.size) {
                val menuId = termekek[i].menu_id
                if (menuId != null && menuId == termekek[i].rendelesid) {
                    val menu = menuarany()
                    menu.menu_id = menuId
                    menu.menudarabszam = termekek[i].termekdarab
                    menu.menufizetendoosszeg = Math.Round(
                        termekek[i].termekarmod, App.alappenzkerek, MidpointRounding.AwayFromZero
                    )
                    if (menu.menufizetendoosszeg != 0.0) {
                        for (j in 0 until termekek.size) {
                            if (termekek[i].menu_id == termekek[j].menu_id && i != j) {
                                menu.menutetelekszama = menu.menutetelekszama + 1
                                menu.menutetelekosszege = menu.menutetelekosszege + termekek[j].teljesarmod
                                menu.utolsoelem = j
                            }
                        }
                    }
                    menuk.add(menu)
                }
            }
            var visszarusorszam = 0
            var eladassorszam = 0
            var tetelszam = 0
            var egyebosszeg = 0.0
            var repoharosszeg = 0.0
            var repohardarab = 0.0
            var visszaruosszeg = 0.0
            var repoharvisszaosszeg = 0.0
            // round 0: sale lines, round 1: return lines
            for (kor in 0 until 2) {
                for (i in 0 until termekek.size) {
                    val termek = termekek[i]
                    // The setting is read once per item. Setting "1" makes every repohar item an
                    // ordinary line. With "2", items with repohar 1 and a positive price, or zero
                    // price with a positive full price, are ordinary as well.
                    val repoharado = getSetting("repoharadougyi")
                    if (termek.repohar != 0) {
                        val rendestetel = repoharado == "1" ||
                            (repoharado == "2" && termek.repohar == 1 &&
                                (termek.termekarmod > 0.0 || (termek.termekarmod == 0.0 && termek.teljesarmod > 0.0))) ||
                            (repoharado == "2" && termek.repohar == 1 && termek.termekarmod < 0.0 && "" == "")
                        if (!rendestetel) {
                            if (termek.repohar == 1 && repoharado == "2" && termek.termekarmod < 0.0 && "" != "") {
                                if (kor == 1) {
                                    try {
                                        val azonosito = if (termek.termekkiszerelesid != 0L) {
                                            termek.termekkiszerelesid.toString()
                                        } else {
                                            "" + formatDouble(termek.afa_ertek)
                                        }
                                        val afakod = afacode(termek.afa_ertek)
                                        val egysegar = Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero)
                                        val sor = "" + blokknevek.termeknev[i] + "\t\t" + blokknevek.kiszerelesnev[i].Subs(5) +
                                            "\t\t" + azonosito + "\t" + afakod + "\t00\t" +
                                            formatDouble(abs(egysegar)).replace(".", ",") + "\t" +
                                            formatDouble(termek.termekdarab).replace(".", ",") + "\t0"
                                        repoharsorok.add(sor)
                                        repoharvisszaosszeg += termek.termekdarab * egysegar
                                        repoharpenz += Math.Round(
                                            Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero) * termek.termekdarab,
                                            App.alappenzkerek, MidpointRounding.AwayFromZero
                                        )
                                    } catch (e: Exception) {
                                        globals.hiba(e.message)
                                    }
                                }
                            } else if (kor == 0 && termek.repohar == 1) {
                                // On the first pass, repohar 1 items kept off the receipt add to
                                // the deposit totals: price 50 and quantity 3 add 3 to
                                // repohardarab and 150 to repoharosszeg and to repoharpenz. The
                                // price is rounded to 4 decimals and the product to base decimals.
                                if (termek.termekarmod > 0.0) {
                                    repohardarab += termek.termekdarab
                                }
                                repoharosszeg += Math.Round(
                                    Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero) * termek.termekdarab,
                                    App.alappenzkerek, MidpointRounding.AwayFromZero
                                )
                                repoharpenz += Math.Round(
                                    Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero) * termek.termekdarab,
                                    App.alappenzkerek, MidpointRounding.AwayFromZero
                                )
                                repoharvolt = 1
                            }
                            continue
                        }
                    }
                    // tetelszam counts items on the first pass only, and later decides whether any
                    // block is sent at all.
                    if (kor == 0) {
                        tetelszam++
                    }
                    // a menu header without items is printed as a normal product
                    var onallomenu = 0
                    if (termek.menu_id != null && termek.menu_id == termek.rendelesid) {
                        for (j in 0 until menuk.size) {
                            if (termek.menu_id != null && menuk[j].menu_id == termek.menu_id &&
                                menuk[j].menutetelekszama == 0
                            ) {
                                onallomenu = 1
                            }
                        }
                    }
                    if (termek.menu_id != null && onallomenu != 1) {
                        // On types 6 and 11 the menu header's price is added to egyebosszeg and
                        // the header is not printed. On other types a header that has items prints
                        // nothing either, because only its items are handled below.
                        if (termek.menu_id != null && termek.menu_id == termek.rendelesid && kor == 0) {
                            if (getSetting("penztartipus") == "6" || getSetting("penztartipus") == "11") {
                                egyebosszeg += Math.Round(
                                    Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero) * termek.termekdarab,
                                    App.alappenzkerek, MidpointRounding.AwayFromZero
                                )
                                continue
                            }
                        }
                        if (!(termek.menu_id != null && termek.menu_id == termek.rendelesid)) {
                            var menu: menuarany? = null
                            for (j in 0 until menuk.size) {
                                if (menuk[j].menu_id == termek.menu_id!!) {
                                    menu = menuk[j]
                                }
                            }
                            // Menu items go on the sale block when the menu price is positive and
                            // on the return block when it is negative. Each item's share is
                            // printed with the menu's quantity.
                            if (menu != null &&
                                ((kor == 0 && menu.menufizetendoosszeg > 0.0) || (kor == 1 && menu.menufizetendoosszeg < 0.0))
                            ) {
                                val afakod = afacode(termek.afa_ertek)
                                val tetelosszeg: Double
                                if (menu.utolsoelem == i) {
                                    // the last item gets the rest of the menu price
                                    tetelosszeg = Math.Round(
                                        menu.menufizetendoosszeg - menu.eddigfelhasznalt, 0, MidpointRounding.AwayFromZero
                                    )
                                    menu.eddigfelhasznalt = menu.eddigfelhasznalt + tetelosszeg
                                } else if (menu.menutetelekosszege != 0.0 && menu.menufizetendoosszeg != 0.0) {
                                    // Shares follow each item's full price and are rounded to
                                    // whole units. A menu of 1000 with three items of 500 each
                                    // gives a ratio of 1000 / 1500, so the first two get 333 each
                                    // and the last gets 1000 - 666 = 334.
                                    val arany = abs(menu.menufizetendoosszeg / menu.menutetelekosszege)
                                    tetelosszeg = Math.Round(termek.teljesarmod * arany, 0, MidpointRounding.AwayFromZero)
                                    menu.eddigfelhasznalt = menu.eddigfelhasznalt + tetelosszeg
                                } else if (menu.menutetelekosszege == 0.0 && menu.menufizetendoosszeg != 0.0 &&
                                    menu.menutetelekszama != 0
                                ) {
                                    // When the items' full prices sum to 0, the menu price is
                                    // split evenly by count: 1000 / 3 gives 333 each before the
                                    // last item takes the rest.
                                    tetelosszeg = Math.Round(
                                        menu.menufizetendoosszeg / menu.menutetelekszama, 0, MidpointRounding.AwayFromZero
                                    )
                                    menu.eddigfelhasznalt = menu.eddigfelhasznalt + tetelosszeg
                                } else {
                                    tetelosszeg = 0.0
                                }
                                // Zero shares are not printed.
                                if (tetelosszeg != 0.0) {
                                    if (kor == 0) {
                                        eladassorszam++
                                        eladassorok.add(
                                            "" + blokknevek.termeknev[i] + "\t\t" + blokknevek.kiszerelesnev[i].Subs(5) +
                                                "\t\t" + "" + "\t" + afakod + "\t00\t" +
                                                formatDouble(tetelosszeg).replace(".", ",") + "\t" +
                                                formatDouble(menu.menudarabszam).replace(".", ",") + "\t0"
                                        )
                                    } else {
                                        visszarusorszam++
                                        visszarusorok.add(
                                            "" + blokknevek.termeknev[i] + "\t\t" + blokknevek.kiszerelesnev[i].Subs(5) +
                                                "\t\t\t" + afakod + "\t00\t" +
                                                formatDouble(abs(tetelosszeg)).replace(".", ",") + "\t" +
                                                formatDouble(menu.menudarabszam).replace(".", ",") + "\t0"
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        // Ordinary items go on the sale block when their price is positive, or
                        // zero with a positive full price, and on the return block when it is
                        // negative. Zero quantities are never printed.
                        if (((kor == 0 && (termek.termekarmod > 0.0 ||
                                    (termek.termekarmod == 0.0 && termek.teljesarmod > 0.0))) ||
                                (kor == 1 && termek.termekarmod < 0.0)) &&
                            termek.termekdarab != 0.0
                        ) {
                            if (termek.repohar == 1) {
                                if (termek.termekarmod > 0.0) {
                                    repohardarab += termek.termekdarab
                                }
                            }
                            if (termek.repohar == 1) {
                                repoharosszeg += Math.Round(
                                    Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero) * termek.termekdarab,
                                    App.alappenzkerek, MidpointRounding.AwayFromZero
                                )
                            }
                            val afakod = afacode(termek.afa_ertek)
                            val egysegar = Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero)
                            val teljesar = Math.Round(termek.teljesarmod, 4, MidpointRounding.AwayFromZero)
                            // modositas is the charged line total minus the full line total. Full
                            // price 1000, charged 900 and quantity 2 give 1800 - 2000 = -200,
                            // which is sent after a ";". A positive difference gets a "+" prefix.
                            val modositas = Math.Round(
                                termek.termekarmod * termek.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero
                            ) - Math.Round(
                                termek.teljesarmod * termek.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero
                            )
                            Math.Round(modositas, App.alappenzkerek)
                            var modositok = ""
                            // Each modifier name is stripped of accents, clipped to 47 characters,
                            // indented two spaces and padded to 50. Then '+' signs are removed and
                            // spaces are written as %20.
                            if (blokknevek.fizetosmodositonevek[i] != "") {
                                val modositonevek = ekezettorles(blokknevek.fizetosmodositonevek[i]).split(*charArrayOf())
                                for (j in 0 until modositonevek.size) {
                                    val modositonev = modositonevek[j].Subs(47)
                                    modositok = modositok + kitolt("  " + modositonev, 50)
                                        .replace("+", "")
                                        .replace(" ", "%20")
                                }
                            }
                            if (kor == 0) {
                                eladassorszam++
                                if (modositas == 0.0) {
                                    eladassorok.add(
                                        "Command=sbd\t0,00," + blokknevek.kiszerelesnev[i].Subs(10) + "\n" + modositok +
                                            "\n" + blokknevek.termeknev[i] + "\t" + afakod + "" +
                                            formatDouble(teljesar).replace(",", ".") + "" +
                                            formatDouble(termek.termekdarab).replace(",", ".")
                                    )
                                } else {
                                    var modositasszoveg = formatDouble(Math.Round(modositas, App.alappenzkerek)).replace(",", ".")
                                    if (modositas > 0.0) {
                                        modositasszoveg = "+" + modositasszoveg
                                    }
                                    eladassorok.add(
                                        "Command=sbd\t0,00," + blokknevek.kiszerelesnev[i].Subs(10) + "\n" + modositok +
                                            "\n" + blokknevek.termeknev[i] + "\t" + afakod + "" +
                                            formatDouble(teljesar).replace(",", ".") + "" +
                                            formatDouble(termek.termekdarab).replace(",", ".") + ";" + modositasszoveg
                                    )
                                }
                            } else {
                                // Return items add abs(unit price) × quantity to visszaruosszeg,
                                // which becomes the amount in the return block's closing line.
                                visszaruosszeg += abs(egysegar) * termek.termekdarab
                                visszarusorszam++
                                visszarusorok.add(
                                    "Command=sbd\t0,00," + blokknevek.kiszerelesnev[i].Subs(10) + "\n" + modositok +
                                        "\n" + blokknevek.termeknev[i] + "\t" + afakod + "" +
                                        formatDouble(abs(teljesar)).replace(",", ".") + "" +
                                        formatDouble(termek.termekdarab).replace(",", ".")
                                )
                            }
                        }
                    }
                }
            }
            // A positive courier fee becomes one more sale line and counts toward tetelszam and
            // egyebosszeg.
            if (futardijbrutto > 0.0) {
                eladassorszam++
                val futarfelirat = felirat("", App.szava(""))
                val futardij = formatDouble(futardijbrutto).replace(",", ".")
                eladassorok.add("" + futarfelirat + "" + futardij + "")
                tetelszam++
                egyebosszeg += futardijbrutto
            }
            // Every VAT entry raises tetelszam, even without a service fee. Entries flagged
            // szervizdije 1 with a positive gross add a service line under the szernev setting.
            for (j in 0 until afalist.size) {
                tetelszam++
                if (afalist[j].szervizdije == 1) {
                    val afakod = afacode(afalist[j].afa_ertek)
                    if (afalist[j].brutto > 0.0) {
                        eladassorszam++
                        val szervizfelirat = felirat(getSetting("szernev"), getSetting("szernev"))
                        val brutto = formatDouble(afalist[j].brutto).replace(",", ".")
                        eladassorok.add("" + szervizfelirat + "\t" + afakod + "" + brutto + "")
                        egyebosszeg += afalist[j].brutto
                    }
                }
            }
            // The tip line appears only with borravaloqr "1" and no change given. Each tip is
            // converted at its rate and rounded before summing, and a positive sum is printed.
            if (getSetting("borravaloqr") == "1" && visszajaro == 0) {
                var borravaloosszeg = 0.0
                for (j in 0 until borravalo.size) {
                    borravaloosszeg += Math.Round(borravalo[j].osszeg * borravalo[j].arfolyam, App.alappenzkerek)
                }
                if (borravaloosszeg > 0.0) {
                    eladassorszam++
                    val borravalofelirat = felirat("Borraval\u00f3", App.szava("Borraval\u00f3"))
                    val borravalosszeg = formatDouble(borravaloosszeg).replace(".", ",")
                    eladassorok.add("" + borravalofelirat + "" + borravalosszeg + "\t1\t0")
                }
                egyebosszeg += borravaloosszeg
            }
            // egyebfizetendo totals the service, courier, tip, menu-header and rounding amounts;
            // together with repoharpenz, the payments must cover it.
            val egyebfizetendo = egyebosszeg + kerekites
            // Rounding writes back into the caller's payment objects: entries at rate 1 to base
            // decimals, all others to two.
            for (j in 0 until fizetoeszkozok.size) {
                if (fizetoeszkozok[j].arfolyam == 1.0) {
                    fizetoeszkozok[j].osszeg = Math.Round(fizetoeszkozok[j].osszeg, App.alappenzkerek)
                } else {
                    fizetoeszkozok[j].osszeg = Math.Round(fizetoeszkozok[j].osszeg, 2)
                }
            }
            var fizetett = 0.0
            for (j in 0 until fizetoeszkozok.size) {
                fizetett += fizetoeszkozok[j].osszeg * fizetoeszkozok[j].arfolyam
            }
            // Tips count as paid when borravaloqr is "1" or when change is given.
            if (getSetting("borravaloqr") == "1" || visszajaro == 1) {
                for (j in 0 until borravalo.size) {
                    fizetett += borravalo[j].osszeg * borravalo[j].arfolyam
                }
            }
            if (!(fizetett < 0.0)) {
                // rounding shortfall is added to the first payment method
                var lepes = 0
                // Each step adds 0.01 in the first payment's currency, with at most 1000 steps, so
                // a shortfall of 0.03 takes three steps. Nothing is added when there are no
                // payments or when the paid total is negative.
                while (fizetett < egyebfizetendo + repoharpenz && lepes < 1000) {
                    if (fizetoeszkozok.isNotEmpty()) {
                        fizetoeszkozok[0].osszeg += 0.01
                        fizetett += fizetoeszkozok[0].arfolyam * 0.01
                        lepes++
                        continue
                    }
                    break
                }
            }
            var nyomtatasiadatok = ""
            if (tranzakcioadatok != null) {
                try {
                    val kapottadatok = tranzakcioadatok.nyomtatasiadatok
                    // Slip text delivered with the transaction is used as it is. Otherwise a slip
                    // is built from the single fields; a null transzam throws and keeps only the
                    // lines already built.
                    if (kapottadatok != null && kapottadatok != "") {
                        nyomtatasiadatok = kapottadatok
                    } else {
                        val tid = tranzakcioadatok.tid
                        if (tid != null) {
                            nyomtatasiadatok = kitolt("Terminal ID:", sorhossz - tid.length) + tid + "\n\r"
                        }
                        try {
                            val datumstring = if (tranzakcioadatok.datumstring != "") {
                                tranzakcioadatok.datumstring!!
                            } else {
                                tranzakcioadatok.datum ?: ""
                            }
                            nyomtatasiadatok = nyomtatasiadatok + kitolt("", sorhossz - datumstring.length) +
                                datumstring + "\n\r"
                        } catch (e: Exception) {
                            globals.hiba(e.message + globals.stacktrace(e))
                        }
                        val transzam = tranzakcioadatok.transzam!!
                        nyomtatasiadatok = nyomtatasiadatok + kitolt("TXID:", 42 - transzam.length) +
                            tranzakcioadatok.transzam + "\n\r"
                        val cardtype = tranzakcioadatok.cardtype
                        if (cardtype != null && cardtype != "") {
                            nyomtatasiadatok = nyomtatasiadatok + kitolt("Kartya/Card:", sorhossz - cardtype.length) +
                                cardtype + "\n\r"
                        }
                        val cardnum = tranzakcioadatok.cardnum
                        val expirationdate = tranzakcioadatok.expirationdate
                        if (cardnum != null && cardnum != "") {
                            var hossz = cardnum.trim().length
                            if (expirationdate != null && expirationdate.trim() != "") {
                                hossz += expirationdate.trim().length + 1
                            }
                            // The card number and optional expiry are centered on sorhossz in the
                            // same way as in befizetes.
                            var kartyasor = "" + " ".repeat(max(0, (sorhossz - hossz) / 2)) + cardnum.trim()
                            if (expirationdate != null && expirationdate.trim() != "") {
                                kartyasor = kartyasor + " " + expirationdate.trim()
                            }
                            nyomtatasiadatok = nyomtatasiadatok + kartyasor + "\n\r"
                        }
                        val respMessageResp = tranzakcioadatok.respMessageResp
                        if (respMessageResp != null && respMessageResp != "") {
                            nyomtatasiadatok = nyomtatasiadatok +
                                kitolt("Valasz/Resp:", sorhossz - respMessageResp.length) + respMessageResp + "\n\r"
                        }
                        val auth = tranzakcioadatok.auth
                        if (auth != null && auth != "") {
                            nyomtatasiadatok = nyomtatasiadatok + kitolt("", sorhossz - auth.length) + auth + "\n\r"
                        }
                        val cardholderprint = tranzakcioadatok.cardholderprint
                        if (cardholderprint != null && cardholderprint != "" && cardholderprint.length > 1) {
                            if (cardholderprint.substring(1, 2) == "1" && tranzakcioadatok.cardholdername != "") {
                                nyomtatasiadatok = nyomtatasiadatok + (tranzakcioadatok.cardholdername ?: "") + "\n\r"
                            }
                        }
                        val orderCode = tranzakcioadatok.orderCode
                        if (orderCode != null && orderCode != "") {
                            nyomtatasiadatok = nyomtatasiadatok + kitolt("ORDER:", 42 - orderCode.length) + orderCode + "\n\r"
                        }
                        val stan = tranzakcioadatok.stan
                        if (stan != null && stan != "") {
                            nyomtatasiadatok = nyomtatasiadatok + kitolt("STAN:", 42 - stan.length) + stan + "\n\r"
                        }
                        if (tranzakcioadatok.fizosszeg != 0.0) {
                            nyomtatasiadatok = nyomtatasiadatok +
                                kitolt("Osszeg/Total:", sorhossz - formatDouble(tranzakcioadatok.fizosszeg).length) +
                                formatDouble(tranzakcioadatok.fizosszeg) + "\n\r"
                        }
                    }
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }
            // an error in the footer does not stop the sale
            try {
                val megjegyzes = priorszamlaadatok.megjegyzes
                var lablec = ((if (megjegyzes != "") (megjegyzes ?: "") + "" else "") +
                    App.ekezetconvert(getSetting("")))
                    .replace("\r", "")
                    .replace("\n", "")
                if (lablec.indexOf("") != -1) {
                    lablec = if (asztal == "") {
                        lablec.replace("", "")
                    } else {
                        lablec.replace("", felirat("", "") + asztal)
                    }
                }
                // Footer placeholders get real values here. !:euroar:! becomes the total in euros
                // to two decimals and is dropped without a rate, and !:pincer:! becomes the
                // unaccented user name. !:repohar:! and !:repohardb:! become the deposit amount
                // and count, and are dropped when zero.
                if (lablec.indexOf("!:euroar:!") != -1) {
                    val euroar = App.euroar
                    lablec = if (euroar != null) {
                        lablec.replace("!:euroar:!", formatDouble(Math.Round(szamlaosszeg / euroar, 2)))
                    } else {
                        lablec.replace("!:euroar:!", "")
                    }
                }
                if (lablec.indexOf("!:pincer:!") != -1) {
                    lablec = lablec.replace("!:pincer:!", felirat("Pinc\u00e9r:", "Pincer:") + ekezettorles(globals.username))
                }
                var lablecbenvan = 0
                // !:terminal:! sets lablecbenvan, which later suppresses the automatic
                // order-number line.
                if (lablec.indexOf("!:terminal:!") != -1) {
                    lablec = lablec.replace("!:terminal:!", "Terminal:" + App.gepid)
                    lablecbenvan = 1
                }
                if (lablec.indexOf("!:repohar:!") != -1) {
                    lablec = if (repoharosszeg == 0.0) {
                        lablec.replace("!:repohar:!", "")
                    } else {
                        lablec.replace(
                            "!:repohar:!",
                            felirat("Repoh\u00e1r \u00f6sszeg:", "Repohar \u00f6sszeg:") + formatDouble(repoharosszeg)
                        )
                    }
                }
                if (lablec.indexOf("!:repohardb:!") != -1) {
                    lablec = if (repohardarab == 0.0) {
                        lablec.replace("!:repohardb:!", "")
                    } else {
                        lablec.replace("!:repohardb:!", felirat("Repoh\u00e1r darab:", "Repohar darab:") + formatDouble(repohardarab))
                    }
                }
                if (lablec.indexOf("") != -1 && rendelesszam != "" && rendelesszam != null) {
                    lablec = lablec.replace("", rendelesszam)
                    lablecbenvan = 1
                } else if (lablec.indexOf("") != -1) {
                    lablec = lablec.replace("", "")
                    lablecbenvan = 1
                }
                // A kaszinovendegtipus in egyebinfo adds the guest name, with the grade in
                // brackets when set, plus a separator. Any other non-null type is only logged.
                if (egyebinfo is kaszinovendegtipus) {
                    val vendegnev = if (egyebinfo.grade != "") {
                        egyebinfo.nev + " (" + egyebinfo.grade + ")"
                    } else {
                        egyebinfo.nev
                    }
                    lablec = lablec + "" + "" + UrlEncode(vendegnev.Subs(63)) + "" + "" + "" + elvalaszto + "" +
                        UrlEncode(felirat("", "")) + ""
                } else if (egyebinfo != null) {
                    globals.hiba("epriorcash.eladas: egyebinfo nincs kezelve: " + egyebinfo.javaClass.name)
                }
                val lablecsorok = lablec.replace("", "\n").split(*charArrayOf())
                var lablecszoveg = ""
                // At most 80 footer lines are kept, joined with "\n". The extra step after the
                // last line adds an order-number line when rendelesszam is set and lablecbenvan is
                // 0.
                for (j in 0..lablecsorok.size) {
                    if (j == lablecsorok.size) {
                        if (j < 80 && rendelesszam != "" && lablecbenvan == 0) {
                            if (j > 0) {
                                lablecszoveg = lablecszoveg + "\n"
                            }
                            lablecszoveg = lablecszoveg + "" + felirat("Rendel\u00e9s sz\u00e1m:", "Rendeles szam:") +
                                (rendelesszam ?: "")
                        }
                    } else if (j < 80) {
                        if (j > 0) {
                            lablecszoveg = lablecszoveg + "\n"
                        }
                        lablecszoveg = lablecszoveg + "" + lablecsorok[j]
                    }
                }
                // The card slip follows the footer after a separator and is URL-encoded.
                if (nyomtatasiadatok != "") {
                    val kartyaadatok = UrlEncode(nyomtatasiadatok.replace("", "\n"))
                    lablecszoveg = lablecszoveg + "" + "" + elvalaszto + "" + kartyaadatok
                }
                if (lablecszoveg != "") {
                    eladassorok.add("" + lablecszoveg)
                }
            } catch (e: Exception) {
            }
            if (getSetting("") != "") {
                eladassorok.add("" + getSetting(""))
            }
            getSetting("repoharvisszavaltoqr") == "1"
            // Tips are merged into the payment summary when borravaloqr is "1" and no change is
            // given, or when change is given and there is exactly one payment method.
            val borravaloval = if (getSetting("borravaloqr") == "1" && visszajaro == 0) {
                true
            } else {
                visszajaro == 1 && fizetoeszkozok.size == 1
            }
            val osszesitett = fizetesosszegzesszamol(fizetoeszkozok, borravalo, borravaloval).toMutableList()
            if (tetelszam > 0) {
                if (repoharpenz > 0.0) {
                    // the deposit amount is taken from the payments in order
                    var maradek = repoharpenz
                    var j = 0
                    // Example: repoharpenz 300 with payments of 200 and 1000 at rate 1 moves all
                    // 200 and then 100 of the second payment into repoharfizetesek. That leaves 0
                    // and 900, and the emptied entry is removed just below.
                    while (j < osszesitett.size && maradek > 0.0) {
                        val fizetes = osszesitett[j]
                        if (!(fizetes.osszeg * fizetes.arfolyam > maradek)) {
                            val resz = fizetestype()
                            resz.osszeg = fizetes.osszeg
                            resz.hosszunev = fizetes.hosszunev
                            resz.rovidnev = fizetes.rovidnev
                            resz.penznem = fizetes.penznem
                            resz.arfolyam = fizetes.arfolyam
                            repoharfizetesek.add(resz)
                            val levonas = Math.Round(fizetes.osszeg * fizetes.arfolyam, if (fizetes.arfolyam == 1.0) 0 else 2)
                            fizetes.osszeg = 0.0
                            maradek -= levonas
                        } else {
                            val levonas = Math.Round(maradek / fizetes.arfolyam, if (fizetes.arfolyam == 1.0) 0 else 2)
                            fizetes.osszeg -= levonas
                            val resz = fizetestype()
                            resz.osszeg = levonas
                            resz.hosszunev = fizetes.hosszunev
                            resz.rovidnev = fizetes.rovidnev
                            resz.penznem = fizetes.penznem
                            resz.arfolyam = fizetes.arfolyam
                            repoharfizetesek.add(resz)
                            maradek = 0.0
                        }
                        j++
                    }
                    for (k in osszesitett.size - 1 downTo 0) {
                        if (osszesitett[k].osszeg == 0.0) {
                            osszesitett.removeAt(k)
                        }
                    }
                } else if (repoharpenz < 0.0) {
                    // A negative repoharpenz raises the first payment by its absolute value.
                    if (osszesitett.isNotEmpty()) {
                        osszesitett[0].osszeg -= repoharpenz
                    }
                }
            } else {
                // With no counted item, the whole payment summary becomes the deposit payments,
                // and both names refer to the same list.
                repoharfizetesek = osszesitett
            }
            // Payments of zero or less are not sent.
            for (k in osszesitett.size - 1 downTo 0) {
                if (osszesitett[k].osszeg <= 0.0) {
                    osszesitett.removeAt(k)
                }
            }
            for (k in 0 until osszesitett.size) {
                var osszeg = osszesitett[k].osszeg
                // The rounded amount's remainder decides the direction: under 3 goes down and 3 or
                // more goes up, so 1232 becomes 1230 and 1233 becomes 1235. Only the sent amount
                // changes; the stored entry keeps its value.
                if (osszesitett[k].penznem == 0L) {
                    // cash in the base currency is rounded to 5
                    val otos = 5.0
                    if (osszeg % otos != 0.0) {
                        val otoskerekites = if (Math.Round(osszesitett[k].osszeg, App.alappenzkerek) % otos < 3.0) {
                            -1 * osszesitett[k].osszeg % otos
                        } else {
                            otos - osszesitett[k].osszeg % otos
                        }
                        osszeg += otoskerekites
                    }
                }
                val kod = penznemkod(osszesitett[k].penznem)
                // Normally, positive payments are sent with their amounts, except that the last
                // one at rate 1 with no change is sent with 0. Amounts use a comma mark, and
                // foreign ones are rounded to two decimals. With maradekkiutes 1, every payment
                // but the last is sent with its amount and the last with 0.
                if (maradekkiutes != 1) {
                    if (Math.Round(osszeg, 2) > 0.0) {
                        if (k == osszesitett.size - 1 && visszajaro == 0) {
                            if (osszesitett[k].arfolyam == 1.0) {
                                eladassorok.add("" + kod + "\t0")
                            } else {
                                eladassorok.add("" + kod + "\t" + formatDouble(Math.Round(osszeg, 2)).replace(".", ","))
                            }
                        } else if (osszesitett[k].arfolyam == 1.0) {
                            eladassorok.add("" + kod + "\t" + formatDouble(osszeg).replace(".", ","))
                        } else {
                            eladassorok.add("" + kod + "\t" + formatDouble(Math.Round(osszeg, 2)).replace(".", ","))
                        }
                    }
                } else if (k != osszesitett.size - 1) {
                    eladassorok.add("" + kod + "\t" + formatDouble(osszeg).replace(".", ","))
                } else {
                    eladassorok.add("" + kod + "\t0")
                }
            }
            if (osszesitett.isEmpty() && tetelszam > 0) {
                eladassorok.add("")
            }
            eladassorok.add("Command=cfr")
            // With at least one payment, penznemkod always returns a non-empty code. The return
            // block then closes with that code, a comma and the rounded return total; the default
            // closing remains only when there is no payment.
            var visszaruzaras = "Command=cfr\t1"
            var elsopenznem = ""
            if (fizetoeszkozok.isNotEmpty()) {
                elsopenznem = penznemkod(fizetoeszkozok[0].penznem)
            }
            if (elsopenznem != "") {
                visszaruzaras = "" + elsopenznem + "," + formatDouble(Math.Round(visszaruosszeg, 0)).replace(",", ".")
            }
            visszarusorok.add(visszaruzaras)
            // The sale block is sent first, then the return block, each only when it holds lines;
            // with tetelszam 0 neither is sent.
            if (tetelszam > 0) {
                for (blokkszam in 0 until 2) {
                    if ((blokkszam == 0 && eladassorszam > 0) || (blokkszam == 1 && visszarusorszam > 0)) {
                        var kesz = 0
                        var probalkozas = 0
                        var elkuldve = 0
                        while (kesz == 0 && hibavolt == 0) {
                            probalkozas++
                            if (elkuldve > 0) {
                                // Every chunk after the first waits priorcashwait + 100 ms, and
                                // elkuldve keeps the position across chunks.
                                Thread.sleep((tryparse(getSetting("priorcashwait")) + 100).coerceAtLeast(0).toLong())
                            }
                            var parancs = "Command="
                            val sorok = if (blokkszam == 0) eladassorok else visszarusorok
                            // lines are sent in chunks of about 512 characters, the last two always together
                            while (elkuldve < sorok.size && (parancs.length < 512 || elkuldve >= sorok.size - 2)) {
                                val sor = sorok[elkuldve].replace("Command=", "")
                                if (elkuldve > 0) {
                                    parancs = parancs + "%01%01"
                                }
                                parancs = parancs + sor
                                elkuldve++
                            }
                            if (elkuldve == sorok.size) {
                                kesz = 1
                            }
                            // When both blocks exist, each chunk of the return block waits an
                            // extra interval as well.
                            if (blokkszam == 1 && eladassorszam > 0 && visszarusorszam > 0) {
                                Thread.sleep((tryparse(getSetting("priorcashwait")) + 100).coerceAtLeast(0).toLong())
                            }
                            // The timeout grows by 100 ms per grid item, so 20 items give 17000
                            // ms.
                            val gepvalasz = penztargepkuldes(parancs, termekek.size * 100 + 15000)
                            val pv = priorvalasz.feldolgoz(gepvalasz)
                            if (pv.errorCode == "" || pv.errorCode == "") {
                                Thread.sleep(500L)
                                try {
                                    penztargepkuldes("Command=celfr")
                                } catch (e: Exception) {
                                    epriorlog("===\t" + globals.curtime() + "\t" + e.message)
                                    globals.hiba(e.message + globals.stacktrace(e))
                                }
                                // The dialog shows the total and the VAT breakdown. hibavolt
                                // becomes 1 in every failure branch, so the loop ends after the
                                // prompt whatever the answer, and valasz.ujra passes the choice
                                // back to the caller.
                                valasz.ujra = uzenetujra(
                                    App.szava("") + "\n" + App.szava("\u00d6sszeg:") + " " + formatDouble(szamlaosszeg) +
                                        App.alappenznem, afalist
                                )
                                valasz.hiba = valasz.hiba + App.szava("") + " " + (pv.status ?: "")
                                if (valasz.ujra == 0) {
                                    epriorlog("===\t" + globals.curtime() + "")
                                    kesz = 1
                                } else {
                                    epriorlog("===\t" + globals.curtime() + "")
                                }
                                hibavolt = 1
                            } else if (pv.errorCode == "") {
                                val statusz = statusfeldolgozas(pv.status)
                                if (statusz == "") {
                                    // The receipt number comes from RequestLine1 of the sale
                                    // block's first chunk, or of the return block's when none was
                                    // taken yet; commas become slashes. A missing line makes the
                                    // !! throw into the outer catch.
                                    if (probalkozas == 1 && (blokkszam == 0 || nyugtaszam == "")) {
                                        nyugtaszam = pv.receiptno("RequestLine1")!!.replace(",", "/")
                                    }
                                } else {
                                    valasz.ujra = uzenetujra(
                                        statusz + "\n" + App.szava("\u00d6sszeg:") + " " + formatDouble(szamlaosszeg) +
                                            App.alappenznem, afalist
                                    )
                                    valasz.hiba = valasz.hiba + statusz + " " + (pv.status ?: "")
                                    if (valasz.ujra == 0) {
                                        epriorlog("===\t" + globals.curtime() + "")
                                        kesz = 1
                                    } else {
                                        epriorlog("===\t" + globals.curtime() + "")
                                    }
                                    hibavolt = 1
                                }
                            } else {
                                val hibaszoveg = priorcashkozos.hibaszoveg(pv)
                                valasz.ujra = uzenetujra(
                                    "P\u00e9nzt\u00e1rg\u00e9p hiba!\n" + hibaszoveg + "\n" + App.szava("\u00d6sszeg:") +
                                        " " + formatDouble(szamlaosszeg) + App.alappenznem, afalist
                                )
                                valasz.hiba = valasz.hiba + hibaszoveg + " " + (pv.errorCode ?: "") + " " +
                                    (pv.errorCode ?: "")
                                if (valasz.ujra == 0) {
                                    epriorlog("===\t" + globals.curtime() + "")
                                    kesz = 1
                                } else {
                                    epriorlog("===\t" + globals.curtime() + "")
                                    try {
                                        penztargepkuldes("Command=celfr")
                                    } catch (e: Exception) {
                                        epriorlog("===\t" + globals.curtime() + "\t" + e.message)
                                        globals.hiba(e.message + globals.stacktrace(e))
                                    }
                                }
                                hibavolt = 1
                            }
                        }
                    }
                }
                nyomtatva = 1
            }
            // Deposit return lines get a header command at index 0 and three closing entries. They
            // are joined with %01%01 into one request after the usual wait, and the reply is not
            // checked.
            if (repoharsorok.isNotEmpty()) {
                val apadatok = "".split(*charArrayOf())
                var datum = SimpleDateFormat("", Locale.US).format(globals.curtim())
                if ("" != "") {
                    try {
                        datum = "".split(*charArrayOf())[0]
                            .replace(".", "")
                            .replace("-", "")
                            .substring(2)
                    } catch (e: Exception) {
                    }
                }
                var penznemjel = ""
                if (fizetoeszkozok.isNotEmpty()) {
                    if (fizetoeszkozok[0].penznem == 0L) {
                        penznemjel = ""
                    } else if (fizetoeszkozok[0].penznem != 1L && fizetoeszkozok[0].penznem != 8L) {
                        if (fizetoeszkozok[0].penznem == 3L) {
                            penznemjel = ""
                        }
                    } else {
                        penznemjel = ""
                    }
                }
                var apszamszoveg = apadatok[2] + "."
                if (apszam != "") {
                    if (apszam != apadatok[2]) {
                        apszamszoveg = apadatok[2]
                    }
                }
                val elsoszam = apadatok[0].trimStart('0')
                val masodikszam = apadatok[1].trimStart('0')
                repoharsorok.add(
                    0,
                    "Command=bbar\t" + apszamszoveg + "\t" + datum + "" + elsoszam + "\t" + masodikszam + ""
                )
                repoharsorok.add("Command=rcpm")
                repoharsorok.add("Command=rcfc")
                repoharsorok.add("" + penznemjel + "," + formatDouble(abs(repoharvisszaosszeg)))
                Thread.sleep((tryparse(getSetting("priorcashwait")) + 100).coerceAtLeast(0).toLong())
                var parancs = "Command="
                for (j in 0 until repoharsorok.size) {
                    val sor = repoharsorok[j].replace("Command=", "")
                    if (j > 0) {
                        parancs = parancs + "%01%01"
                    }
                    parancs = parancs + sor
                }
                penztargepkuldes(parancs, repoharsorok.size * 100 + 15000)
            }
        } catch (e: Exception) {
            epriorlog("===\t" + globals.curtime() + "\t" + e.message)
            valasz.ujra = uzenetujra(
                "P\u00e9nzt\u00e1rg\u00e9p hiba!\n" + priorcashkozos.kivetelszoveg(e) + "\n" +
                    App.szava("\u00d6sszeg:") + " " + formatDouble(szamlaosszeg) + App.alappenznem, afalist
            )
            if (valasz.ujra == 0) {
                epriorlog("===\t" + globals.curtime() + "")
            } else {
                epriorlog("===\t" + globals.curtime() + "")
            }
            valasz.hiba = valasz.hiba + e.message + " "
            globals.hiba(e.message + globals.stacktrace(e))
            hibavolt = 1
        }
        // After any failure, celfr is sent and siker becomes 0. Otherwise the AP number is read
        // once with rd and cached in apszam, or the cached value is reused.
        if (hibavolt == 1) {
            try {
                penztargepkuldes("Command=celfr")
            } catch (e: Exception) {
                epriorlog("===\t" + globals.curtime() + "\t" + e.message)
                globals.hiba(e.message + globals.stacktrace(e))
            }
            valasz.siker = 0
        } else if (apszam == "") {
            try {
                val gepvalasz = penztargepkuldes("Command=rd")
                val pv = priorvalasz.feldolgoz(gepvalasz)
                if (pv.errorCode == "") {
                    val ujapszam = pv.ut("Data", "RequestLine1", "ApNum") ?: ""
                    val transzam = nyugtaszam + "/" + ujapszam
                    // Once this is cached, later sales skip the rd request and take the last
                    // branch.
                    apszam = ujapszam
                    valasz.siker = 1
                    valasz.transzam = transzam
                    valasz.hiba = ""
                } else {
                    valasz.siker = 0
                    valasz.hiba = valasz.hiba + (pv.errorCode ?: "") + " "
                    priorcashkozos.hibajelzes(
                        App.szava("P\u00e9nzt\u00e1rg\u00e9p hiba!") + "\n" + priorcashkozos.hibaszoveg(pv)
                    )
                }
            } catch (e: Exception) {
                epriorlog("===\t" + globals.curtime() + "\t" + e.message)
                valasz.ujra = uzenetujra(
                    "P\u00e9nzt\u00e1rg\u00e9p hiba!\n" + priorcashkozos.kivetelszoveg(e) + "\n" +
                        App.szava("\u00d6sszeg:") + " " + formatDouble(szamlaosszeg) + App.alappenznem, afalist
                )
                if (valasz.ujra == 0) {
                    epriorlog("===\t" + globals.curtime() + "")
                } else {
                    epriorlog("===\t" + globals.curtime() + "")
                }
                valasz.siker = 0
                valasz.hiba = valasz.hiba + e.message
                globals.hiba(e.message + globals.stacktrace(e))
            }
        } else {
            val transzam = nyugtaszam + "/" + apszam
            valasz.siker = 1
            valasz.transzam = transzam
            valasz.hiba = ""
        }
        // Deposit money moves only on types 6 and 11, and only after a sale without failures. A
        // positive amount calls priorcash.befizetes once per deposit payment, and a negative one
        // calls priorcash.kifizetes. tranzakcioadatok is passed along only when nothing was
        // printed.
        if (repoharvolt == 1 && hibavolt == 0) {
            try {
                if (getSetting("penztartipus") == "6" || getSetting("penztartipus") == "11") {
                    if (repoharpenz > 0.0) {
                        for (j in 0 until repoharfizetesek.size) {
                            val kod = penznemkod(repoharfizetesek[j].penznem)
                            priorcash.befizetes(
                                repoharfizetesek[j].osszeg, kod, "7", 1,
                                if (nyomtatva == 0) tranzakcioadatok else null
                            )
                        }
                    } else if (repoharpenz < 0.0) {
                        // A refund is spread over the payments in order: 300 with payments of 200
                        // and 1000 pays out 200 on the first and 100 on the second. The second
                        // argument is 1 when priorrepohar is "1" and 2 otherwise.
                        var visszafizetendo = abs(repoharpenz)
                        if (fizetoeszkozok.size == 1) {
                            val kod = penznemkod(fizetoeszkozok[0].penznem)
                            if (getSetting("priorrepohar") == "1") {
                                priorcash.kifizetes(abs(repoharpenz), 1, if (nyomtatva == 0) tranzakcioadatok else null, kod)
                            } else {
                                priorcash.kifizetes(abs(repoharpenz), 2, if (nyomtatva == 0) tranzakcioadatok else null, kod)
                            }
                        } else if (fizetoeszkozok.isNotEmpty()) {
                            for (j in 0 until fizetoeszkozok.size) {
                                val kod = penznemkod(fizetoeszkozok[j].penznem)
                                if (visszafizetendo <= fizetoeszkozok[j].osszeg) {
                                    if (getSetting("priorrepohar") == "1") {
                                        priorcash.kifizetes(
                                            abs(visszafizetendo), 1,
                                            if (nyomtatva == 0) tranzakcioadatok else null, kod
                                        )
                                    } else {
                                        priorcash.kifizetes(
                                            abs(visszafizetendo), 2,
                                            if (nyomtatva == 0) tranzakcioadatok else null, kod
                                        )
                                    }
                                    break
                                } else {
                                    visszafizetendo -= fizetoeszkozok[j].osszeg
                                    if (getSetting("priorrepohar") == "1") {
                                        priorcash.kifizetes(
                                            abs(fizetoeszkozok[j].osszeg), 1,
                                            if (nyomtatva == 0) tranzakcioadatok else null, kod
                                        )
                                    } else {
                                        priorcash.kifizetes(
                                            abs(fizetoeszkozok[j].osszeg), 2,
                                            if (nyomtatva == 0) tranzakcioadatok else null, kod
                                        )
                                    }
                                }
                            }
                        } else if (getSetting("priorrepohar") == "1") {
                            priorcash.kifizetes(abs(repoharpenz), 1, if (nyomtatva == 0) tranzakcioadatok else null, "")
                        } else {
                            priorcash.kifizetes(abs(repoharpenz), 2, if (nyomtatva == 0) tranzakcioadatok else null, "")
                        }
                    }
                }
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
        }
        // With no receipt number, transzam would be just "/" plus apszam, so it is cleared
        // instead.
        if (apszam != "" && valasz.transzam == "/" + apszam) {
            valasz.transzam = ""
        }
        return valasz
    }

    // A státusz hexa bájtjait bitenként vizsgálja, és összerakja belőlük a hibaüzenetet
    fun statusfeldolgozas(status: String?): String
    {
        // Expects exactly six fields and reads fields 1 to 3 as hex bytes. Integer.toBinaryString
        // drops leading zeros, so a byte is examined only when its top bit is set and its string
        // has 8 digits. Index 0 is the top bit and index 7 the lowest: "82" gives "10000010",
        // whose index 6 is 1, while "02" gives "10" and is ignored. A null status or bad hex is
        // logged, and the result stays empty.
        var uzi = ""
        try
        {
            val mezok = status!!.split(*charArrayOf())
            if (mezok.size == 6)
            {
                val statusz1 = Integer.toBinaryString(Integer.parseInt(mezok[1].trim(), 16))
                val statusz2 = Integer.toBinaryString(Integer.parseInt(mezok[2].trim(), 16))
                val statusz3 = Integer.toBinaryString(Integer.parseInt(mezok[3].trim(), 16))
                if (statusz1.length == 8 && statusz1[2] == '1')
                    uzi = "" + App.szava("")
                if (statusz2.length == 8)
                {
                    if (statusz2[6] == '1')
                        uzi = uzi + App.szava("")
                    if (statusz2[7] == '1')
                        uzi = uzi + App.szava("Adóügyi hiba!\nKifogyott a papír")
                }
                if (statusz3.length == 8)
                {
                    if (statusz3[6] == '1')
                        uzi = uzi + App.szava("Adóügyi hiba!\nVevőkijelző nem elérhető")
                    if (statusz3[3] == '1')
                        uzi = uzi + App.szava("")
                    if (statusz3[2] == '1')
                        uzi = uzi + App.szava("Adóügyi hiba!\nA nyomtató nem működik!")
                }
            }
        }
        catch (e: Exception)
        {
            globals.hiba(e.message + globals.stacktrace(e))
        }
        return uzi
    }

    fun napnyitas(valto: Double, euroarfolyam: Double): Int
    {
        try
        {

            // NAPZÁRÁS

            if (epriorcash.getstatus() == 1)
                // An open day, status 1, is closed first; the result of that close is not checked.
                napzaras()

            val adatok = adatbazis.kapcsolat()

            // NAPNYITÁS

            var kuldendo = ""
            var valasz: priorvalasz

            var valutaresz = ""
            var checkvaluta = 1
            // Rate rows are gathered for i from 1 to 4, stopping at the first i with no rows. Rows
            // for 1 and 2 but none for 3 mean three queries, after which the send branch runs.
            var i = 1
            while (true)
            {
                if (i < 5 && checkvaluta == 1)
                {
                    var per = i
                    adatbazis.ExecuteReader(adatok, "", App.aktmunkanap, "" + per).use { rowselect ->
                        if (rowselect.count > 0)
                        {
                            while (rowselect.moveToNext())
                            {
                                // Each row adds two tab-separated values, the second taken from
                                // arfolyam and reformatted with formatDouble when it parses as a
                                // number.
                                if (valutaresz != "") valutaresz += "\t"
                                var arfolyam = adatbazis.mezo(rowselect, "arfolyam")
                                var valtokod = App.ekezetconvert_vissza(adatbazis.mezo(rowselect, ""))
                                // Számként értelmezhető árfolyam formázva kerül át
                                arfolyam = arfolyam.toDoubleOrNull()?.let { formatDouble(it) } ?: arfolyam
                                valutaresz += valtokod + "\t" + arfolyam
                            }
                        }
                        else checkvaluta = 0
                    }
                    i++
                }
                else
                {
                    kuldendo = if (valutaresz != "") "" + valutaresz else ""

                    if (kuldendo == "") kuldendo = "" + formatDouble(valto).replace("", "")
                    else kuldendo = kuldendo + "" + formatDouble(valto).replace("", "")
                    when
                    {                                   // Árfolyam
                        // A zero euro rate is left out of the request.
                        euroarfolyam != 0.0 ->  kuldendo = kuldendo + "" + formatDouble(euroarfolyam).replace("", "")
                    }

                    // FIZETÉSI MÓDOK (adatbázisból)
                    var fizetesimodok = ""
                    var j = 1
                    checkvaluta = 1

                    // Payment methods are read for adoparos1 values 1 to 8, stopping at the first
                    // value with no rows; the names are joined with newlines.
                    while (j < 9 && checkvaluta == 1) {

                        //---- Fiz. mód lekérések
                        val adat = arrayOf("" + j)
                        adatbazis.ExecuteReader(
                                adatok, "select * from fizetoeszkoz WHERE adoparos1 = ?",
                                *adat
                        ).use { rowselect ->
                            if (rowselect.count > 0) {
                                while (rowselect.moveToNext()) {
                                    if (fizetesimodok != "") fizetesimodok = fizetesimodok + "\n"
                                    var fizrsz =
                                            adatbazis.mezo(rowselect, "")
                                    fizetesimodok = fizetesimodok + App.ekezetconvert_vissza(fizrsz)
                                }
                            } else checkvaluta = 0
                        }
                        j++
                    }

                    var kuldendotmp = if (fizetesimodok != "") kuldendo + "" + fizetesimodok else kuldendo
                    // Exactly one request is sent. An error code or a status message returns 0,
                    // otherwise the result is 1.
                    kuldendo = penztargepkuldes(kuldendotmp)
                    valasz = priorvalasz.feldolgoz(kuldendo)

                    if (valasz.errorCode != "")
                    {
                        uzenet("Pénztárgép nap nyitás sikertelen!" + "\n" + priorcashkozos.hibaszoveg(valasz))
                        return 0
                    }

                    var statuszuzi = statusfeldolgozas(valasz.status)

                    if (statuszuzi != "")
                    {
                        uzenet(statuszuzi)
                        return 0
                    }
                    else
                        return 1
                }
            }
        }
        catch (e: Exception)
        {
            // Any exception, including one from getstatus, napzaras or the queries, is reported
            // and returns 0.
            val hiba = "" + App.szava("Pénztárgép nap nyitás sikertelen!")
            priorcashkozos.hibajelzes(hiba + "\n" + priorcashkozos.kivetelszoveg(e))
            epriorlog("" + globals.curtime() + "\t" + e.message)
            globals.hiba("" + e.message + globals.stacktrace(e))

            return 0
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun penztargepkuldes(str: String, timeout: Int = 15000): String {
        // Sends on the "Request2" channel with the EpriorcashPenztargepkuldesNaplo log and a
        // default timeout of 15 s. IO and interruption errors reach the caller. getstatus,
        // xreport, napzaras and storno call kuldes directly with their own logs.
        return priorcashkozos.kuldes(
                "Request2", str.replace("", "") + "", timeout, naplo = EpriorcashPenztargepkuldesNaplo
        )
    }

    fun epriorlog(uzenet: String)
    {
        // Writes to the "eprlogs" log; entries from this object start with "===", a tab and the
        // time.
        priorcashkozos.naplo("eprlogs", uzenet)
    }

    fun vezerlokarakterkiszed(str: String): String {
        var fn: String
        // Runs the text through a fixed chain of twelve replace calls, each working on the result
        // of the one before.
        fn = str.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        return fn
    }

    internal fun afacode(afa_ertek: Double): String {
        var afakod = ""

        // Uses exact double comparison: only 0, 27, 18 and 5 select a branch. Any other rate,
        // including one with rounding noise such as 26.999999, keeps the initial value.
        when {
            afa_ertek == 0.0     -> afakod = ""
            afa_ertek == 27.0    -> afakod = ""
            afa_ertek == 18.0   -> afakod = ""
            afa_ertek == 5.0    -> afakod = ""
        }
        return afakod
    }
}
