package hu.ixsavan.fruitmobil

import android.app.Activity
import android.os.Looper
import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.fizetestype
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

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

    private fun formatDouble(x: Double): String =
        hu.ixsavan.fruitmobil.tableload.Math.ToString(x)

    /** Első n karakterre vágja */
    private fun String.Subs(hossz: Int): String {
        // A shorter string is returned unchanged.
        if (length >= hossz)
            return substring(0, hossz)
        else {
            return this
        }
    }

    /** Szöveget feltölti szóközökkel fix méretre */

    private fun kitolt (s: String, hossz: Int): String =
        if (s.length < hossz) s + " ".repeat(hossz - s.length) else s

    /** Megadott szöveget URL-kódolja */
    private fun UrlEncode(str: String?): String {
        if (str == null) return ""
        val sb = StringBuilder()
        val bytes = str.toByteArray(Charsets.UTF_8)
        for (b in bytes) {
            // Each UTF-8 byte is encoded separately and masked to 0..255, so 'é' becomes "%c3%a9".
            val c = b.toInt() and 0xFF
            val ch = c.toChar()
            when {
                ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' ||
                        ch == '-' || ch == '_' || ch == '.' || ch == '!' || ch == '*' || ch == '(' || ch == ')' ->
                    sb.append(ch)
                ch == ' ' -> sb.append('+')
                else -> {
                    sb.append('%')
                    // Lowercase hex padded to two digits, e.g. byte 10 gives "%0a".
                    sb.append(c.toString(16).padStart(2, '0'))
                }
            }
        }
        return sb.toString()
    }

    /** Megadott szöveg ékezet mentesítése */
    private fun ekezettorles (str: String): String =
        try {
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
            globals.hiba(e.message + globals.stacktrace(e))
            str
        }

    /** Csak a betűket, számokat, ékezetes betűket és néhány írásjelet tartja meg */
    private fun specikarakterek (str: String?): String {
        val res = StringBuilder()
        try {
            // Null gives an empty string.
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
        try {
            val sorok = getSetting("szamlarendez").split('\n')
            return when (mit) {
                "blokkfejlec" -> {
                    return try {
                        // The first number in "rendelesblokk"; if it is missing or not a number,
                        // the value is 16.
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
    private fun fizetesosszegzesszamol (fizetoeszkozok: List<fizetestype>, borravalo: List<fizetestype>?, kellborravalo: Boolean): List<fizetestype> {
        fun hozzaad(fizetesek: ArrayList<fizetestype>, fizetes: fizetestype) {
            var vane = false
            // The list holds at most one entry per currency, so the sum lands in a single entry.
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

        val fizetesek = ArrayList<fizetestype>()
        try {
            for (fizetestype in fizetoeszkozok)
                hozzaad(fizetesek, fizetestype)
            // Tips are added only when requested; if an exception occurs, the totals gathered so
            // far are returned.
            if (kellborravalo && borravalo != null && borravalo.isNotEmpty())
                for (fizetestype in borravalo)
                    hozzaad(fizetesek, fizetestype)
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e)) }
        return fizetesek
    }

    private fun adoparos(penznemid: Long, alapertek: String): String {
        var ujadoparos = ""
        adatbazis.kapcsolat().let { db ->
            val sSQL = "SELECT IFNULL(leadoba, 0) as leadoba, IFNULL(adoparos1, '') as adoparos1 FROM fizetoeszkoz WHERE fizetoeszkozid = ?"
            adatbazis.ExecuteReader(db, sSQL, penznemid).use { cursor ->
                ujadoparos = alapertek
                while (cursor.moveToNext()) {
                    val leadoba = cursor.mezo("leadoba")
                    // csak a 0/1 leadoba értékű sorokat veszi figyelembe
                    if (leadoba != "1" && leadoba != "0")
                        continue
                    // Each valid row overwrites the result, so the last 0/1 row wins: 1 gives "P",
                    // 0 gives "N".
                    ujadoparos = if (leadoba == "1") "P" else "N"
                    val adoparos1 = cursor.mezo("adoparos1")
                    // A two-character adoparos1 starting with u, o or f (in any case) replaces the
                    // P/N value as it stands.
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
     * Only currencies not listed here are looked up in the database, with "P" as the default.
     */
    private fun penznemkod (penznem: Long): String = when(penznem) {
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
        // Prefer the window that has focus, then any window not yet closing.
        specifikusablakok.find { it != null && !it.isFinishing && it.hasWindowFocus() }?.let { return it }
        specifikusablakok.find { it != null && !it.isFinishing }?.let { return it }
        return null
    }

    private fun uzenet(szoveg: String) = App.uzenet(aktablak(), szoveg, null)

    /** Újra/Mégsem kérdést tesz fel, és megvárja a választ.
     *afalist az ÁFA-bontás megjelenítéséhez kell
     */
    @Throws(InterruptedException::class)
    private fun uzenetujra(szoveg: String, afalist: List<afabonttype>): Int {
        val act = aktablak()
        // A válasz csak háttérszálról várható meg, a fő szálat nem szabad blokkolni
        if (act == null || Looper.myLooper() == Looper.getMainLooper()) {
            globals.hiba("epriorcash uzenet (nem várható meg): $szoveg")
            return 0
        }
        // A single-count latch lets the UI callback wake this background thread once the user has
        // answered.
        val kez = CountDownLatch(1)
        val valasz = intArrayOf(0)
        // The dialog height grows by 45 per VAT-breakdown row, e.g. 3 rows give 135.
        App.uzenet(act, szoveg, msgtipus.UjraMegsem, { foafablak(afalist) }, afalist.size * 45, { v -> valasz[0] = v; kez.countDown() })
        // Poll every second instead of waiting indefinitely, so the thread is released when the
        // window closes without an answer; the answer then stays 0.
        while (!kez.await(1, TimeUnit.SECONDS)) {
            if (act.isFinishing || act.isDestroyed) break
        }
        return valasz[0]
    }
}
