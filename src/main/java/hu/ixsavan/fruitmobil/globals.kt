/*
 * Holds app-wide state and helpers in one singleton: Base64 text coding in windows-1252 or UTF-8,
 * a form-encoded HTTP POST, token refresh for the TEYA payment link, per-device ID counters, a
 * queued error log, simple receipt printing, a device-clock check, number formatting and spreading
 * a fixed discount over order lines. Each device owns its own ID block: device n uses IDs above
 * (n-1)*100000000 and below n*100000000. forgalommezofeltolt loads the last used IDs from the
 * szinkron table into forgalommezok, and ujkifizetesid and hibair advance them and write them
 * back. hiba keeps messages in fuggohibak until those counters exist and no transaction is open,
 * and then hibair stores them in the errorlog table.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.util.Base64

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.forgalommezoktype
import hu.ixsavan.fruitmobil.tableload.menufizetkiszamoltype
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.math.BigDecimal
import java.math.MathContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Suppress("unused", "UseValueOf")
object globals {

    var utolsofigyelmeztetes: Date = Date()
    var demouser = 0
    var kellfigyelmeztetes = 0
    var maxfiz: Double? = null

    /**
     * Volatile, so a value written on one thread is seen at once by reads on other threads.
     */
    @Volatile
    var idoelteres: Long? = null

    @Volatile
    var aktstack: String = "splash"

    /**
     * Shared windows-1252 charset for Base64Encode/Base64Decode and for the felhopost body and
     * reply; when encoding, characters it cannot map become the charset's replacement byte.
     */
    val cp1252: Charset = Charset.forName("windows-1252")

    /**
     * Encodes the windows-1252 bytes, so "é" becomes one byte and encodes as "6Q=="; NO_WRAP keeps
     * the result on one line with no line breaks.
     */
    fun Base64Encode(plainText: String): String {

        val plainBytes: ByteArray = plainText.toByteArray(cp1252)

        return Base64.encodeToString(plainBytes, Base64.NO_WRAP)
    }

    /**
     * Reverses Base64Encode. DEFAULT decoding also accepts input that contains line breaks, so
     * wrapped Base64 decodes to the same text.
     */
    fun Base64Decode(base64EncodedData: String): String {

        val base64EncodedBytes: ByteArray = Base64.decode(base64EncodedData, Base64.DEFAULT)

        return String(base64EncodedBytes, cp1252)
    }

    /**
     * Same as Base64Encode but with UTF-8 bytes, so "é" takes two bytes and gives "w6k="; the two
     * encodings do not match for non-ASCII text.
     */
    fun Base64EncodeUTF8(plainText: String): String {

        val plainBytes: ByteArray = plainText.toByteArray(Charsets.UTF_8)

        return Base64.encodeToString(plainBytes, Base64.NO_WRAP)
    }

    fun Base64DecodeUTF8(base64EncodedData: String): String {

        val base64EncodedBytes: ByteArray = Base64.decode(base64EncodedData, Base64.DEFAULT)

        return String(base64EncodedBytes, Charsets.UTF_8)
    }

    /**
     * Sends the fields as a form body and returns the whole reply as text. Only the values are
     * percent-encoded as UTF-8, and the names go in as they stand, so [("a", "x y")] gives
     * "a=x+y". Connect and read each time out after 15 s.
     */
    @Throws(IOException::class)
    fun felhopost(cim: String, mezok: List<Pair<String, String>>): String {
        val test = mezok.joinToString("&") {
            "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}"
        }
        val url = URL(cim)
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.doOutput = true
            // After URL-encoding the values are plain ASCII, so the windows-1252 conversion only
            // affects characters in field names.
            val postData: ByteArray = test.toByteArray(cp1252)
            connection.outputStream.use { it.write(postData) }
            val output = ByteArrayOutputStream()
            
            // HttpURLConnection throws IOException here for error status codes, so callers get an
            // exception instead of an error body.
            connection.inputStream.use { it.copyTo(output) }
            String(output.toByteArray(), cp1252)
        } finally {
            // Runs on success and on failure, so the connection is always released.
            connection.disconnect()
        }
    }

    
    /**
     * Gives the same result as Base64Encode but looks up the charset on each call; teyarefresh
     * uses it for the Basic authorization value.
     */
    fun Base64Encodedefault(plainText: String): String {
        
        val enc = Charset.forName("windows-1252")
        val plainBytes: ByteArray = plainText.toByteArray(enc)

        return Base64.encodeToString(plainBytes, Base64.NO_WRAP)
    }

    /**
     * Appends one line to a text file in the teyalogs folder under the app files directory,
     * creating the folder on first use. The line is the local timestamp from curtime, the message
     * and a CRLF. Any failure goes to hiba and is not passed to the caller.
     */
    fun teyalog(uzenet: String) {
        
        try {
            val teyadir = File(App.context.filesDir, "teyalogs")
            if (!teyadir.exists()) {
                teyadir.mkdirs()
            }
            val mainfile = File(teyadir, SimpleDateFormat("", Locale.US).format(Date()) + ".txt")
            mainfile.appendText(curtime() + " " + uzenet + "\r\n")
        } catch (ex: Exception) {
            hiba(ex.message + stacktrace(ex))
        }
    }

    /**
     * Refreshes the TEYA OAuth access token with the stored refresh token and client credentials.
     * On success it writes the new tokens and time both to the settings table and to the
     * App.beallitasok cache. It does nothing when the settings are missing, when any credential is
     * empty, or when the last refresh is recent. A null database falls back to
     * adatbazis.kapcsolat(). Errors are reported through hiba and are not thrown.
     */
    fun teyarefresh(database: SQLiteDatabase?) {
        
        try {
            val bs = App.beallitasok ?: return
            if (bs.ertek("teyartoken") == "" || bs.ertek("teyaclient_id") == "" || bs.ertek("teyaclient_secret") == "") {
                return
            } // nincs TEYA
            val teyada = (System.currentTimeMillis() / 1000 / 60).toDouble() // eltelt percek
            // Refreshes only after more than 1200 minutes (20 hours). With a stored time of 1000
            // and a current minute count of 2300, the gap is 1300 and a refresh runs. A missing or
            // unparsable teyatokentime counts as 0, so a refresh runs.
            if (!(teyada - (bs.ertek("teyatokentime").toDoubleOrNull() ?: 0.0) > 1200)) {
                return
            }
            // The HTTP Basic credentials are the Base64 of "client_id:client_secret", and the
            // request uses a 10 s timeout.
            val basic = Base64Encodedefault(bs.ertek("teyaclient_id") + ":" + bs.ertek("teyaclient_secret"))
            val keresadat = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(bs.ertek("teyartoken"), "UTF-8")
            teyalog("===>https://identity.cloud.saltpay.co/oauth/v2/oauth-token grant_type=refresh_token")
            val valasz = teyahttp.keres(
                "POST",
                "https://identity.cloud.saltpay.co/oauth/v2/oauth-token",
                "application/x-www-form-urlencoded",
                keresadat,
                "Basic $basic",
                10000
            )
            // A failed status or an empty body counts as failure; the status code and the error
            // text are written to the TEYA log.
            if (!valasz.sikeres || valasz.szoveg == "") {
                teyalog("<=== SIKERTELEN REFRESH ${valasz.kod} ${teyahttp.hibaszoveg(valasz, setOf(400))}")
                hiba("TEYA refresh sikertelen!")
                return
            }
            val ans = teyahttp.gson.fromJson(valasz.szoveg, teyatokenvalasztype::class.java)
            teyalog("<=== REFRESH OK")
            // If the response has no access token, nothing is stored and teyatokentime stays old,
            // so the next call tries again.
            if (ans?.access_token != null && ans.access_token != "") {
                val db = database ?: adatbazis.kapcsolat()
                listOf(
                    "teyaatoken" to ans.access_token!!,
                    "teyartoken" to (ans.refresh_token?.takeIf { it != "" } ?: bs.ertek("teyartoken")),
                    "teyatokentime" to hu.ixsavan.fruitmobil.tableload.Math.ToString(teyada)
                ).forEach { (key, value) ->
                    adatbazis.ExecuteNonQuery(db, "UPDATE settings SET value = ?, modo = 1 WHERE var = ?", value, key)
                    // Keeps the in-memory settings in step with the table, so later ertek calls
                    // see the new token without a reload.
                    bs[key] = value
                }
            }
        } catch (ex: Exception) {
            hiba("TEYA refresh sikertelen!")
            hiba(ex.message + stacktrace(ex))
        }
    }

    /**
     * Hashes the US-ASCII bytes of the input and appends each digest byte as formatted text. Any
     * exception gives an empty string instead of being thrown.
     */
    fun CalculateMD5Hash(input: String): String {
        try {
            val md: MessageDigest = MessageDigest.getInstance("")
            val messageDigest: ByteArray = md.digest(input.toByteArray(Charsets.US_ASCII))
            val sb = StringBuilder()
            for (b in messageDigest) {
                sb.append(String.format("", b))
            }
            return sb.toString()
        } catch (ex: Exception) {
            return ""
        }
    }


    /**
     * Uses local device time in "yyyy-MM-dd HH:mm:ss" form; this is the timestamp written to log
     * lines and to errorlog.ido.
     */
    fun curtime(): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    }

    fun curtim(): Date {
        return Date()
    }

    /**
     * Setting the formatter to UTC makes the result independent of the device time zone.
     */
    fun utcmost(): String {
        val form = SimpleDateFormat("", Locale.US)
        form.setTimeZone(TimeZone.getTimeZone("UTC"))
        return form.format(Date())
    }

    /**
     * Returns the full printed stack trace, including causes, as one string; callers append it to
     * the message passed to hiba.
     */
    fun stacktrace(ex: Throwable): String {
        val sw = StringWriter()
        ex.printStackTrace(PrintWriter(sw))
        val exceptionAsString: String = sw.toString()
        return exceptionAsString
    }

    /**
     * Replaces Hungarian accented vowels with their plain letters one character at a time, so
     * "Árvíztűrő" becomes "Arvizturo". Of the German umlauts only lowercase ä is mapped.
     */
    fun ekezetcsere(str0: String): String {
        return str0.replace('á', 'a')
            .replace('é', 'e')
            .replace('ü', 'u')
            .replace('ű', 'u')
            .replace('ú', 'u')
            .replace('í', 'i')
            .replace('ö', 'o')
            .replace('ő', 'o')
            .replace('ó', 'o')
            .replace('Á', 'A')
            .replace('É', 'E')
            .replace('Ü', 'U')
            .replace('Ű', 'U')
            .replace('Ú', 'U')
            .replace('Í', 'I')
            .replace('Ö', 'O')
            .replace('Ő', 'O')
            .replace('Ó', 'O')
            .replace('ä', 'a')
    }

    var jogg = "1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111"
    var jogszint:Long = 1


    var username: String = ""

    var userid: Long = -1

    /**
     * Last used ID per synced table for this device. It is null until forgalommezofeltolt runs,
     * and hiba queues messages while it is null.
     */
    var forgalommezok: forgalommezoktype? = null

    /**
     * Set to 1 only after a successful load; ujkifizetesid reloads the counters while it is 0.
     */
    var voltforgalommezofeltolt = 0
    /**
     * Compose state, so composables that read olvasatlandarab recompose when it is assigned; the
     * property below only forwards to this state.
     */
    val olvasatlanallapot: MutableState<Int> = mutableStateOf(0)
    var olvasatlandarab: Int
        get() = olvasatlanallapot.value
        set(ertek) { olvasatlanallapot.value = ertek }

    /**
     * Loads this device's last used IDs from the single szinkron row into a new forgalommezoktype.
     * IFNULL makes each missing counter start at the device's base ID. The new object is assigned
     * before the query, so forgalommezok is non-null even if the query fails. After a successful
     * load it writes any messages queued by hiba.
     */
    fun forgalommezofeltolt() {
        try {
            val ftype = forgalommezoktype()
            forgalommezok = ftype
            val database = adatbazis.kapcsolat()
            // Base of this device's ID block. For gepid 3 it is 200000000, and this device's IDs
            // run from 200000001 to 299999999.
            val minid = (App.gepid - 1).toLong() * 100000000
            val sqldolg =
                "SELECT IFNULL(rendeles, $minid" +
                        "" + minid +
                        "" + minid +
                        ") as asztal_rendeles_szamlak , IFNULL(rendeles_kifizetes, $minid" +
                        ") as rendeles_kifizetes , IFNULL(borravalo, $minid" +
                        ") as borravalo , IFNULL(asztal_rendeles_kupon, $minid" +
                        ") as asztal_rendeles_kupon , IFNULL(rendeles_szamlak, $minid" +
                        ") as rendeles_szamlak , IFNULL(storno, $minid" +
                        ") as storno , IFNULL(rendeles_blokk, $minid" +
                        ") as rendeles_blokk , IFNULL(tulajdonsag_vendeg, $minid" +
                        ") as tulajdonsag_vendeg , IFNULL(asztal_rendeles_nevek, $minid" +
                        "" + minid +
                        ") as asztal_rendeles_korok , IFNULL(errorlog, $minid" +
                        ") as errorlog , IFNULL(vip_tranzakcio, $minid" +
                        ") as vip_tranzakcio ,IFNULL(hazhoz_futartranzakcio, $minid" +
                        ") as hazhoz_futartranzakcio ,IFNULL(rendeles_szamlak_afa, $minid" +
                        "" + minid +
                        "" + minid +
                        ") as hazhoz_netpincer ,IFNULL(rendeles_modositok, $minid" +
                        ") as rendeles_modositok ,IFNULL(hazhoz_honlap, $minid" +
                        ") as hazhoz_honlap ,IFNULL(kifizetesek, (SELECT IFNULL(MAX(kifizetesid), $minid" +
                        ") FROM kifizetesek WHERE kifizetesid > $minid AND kifizetesid < ${minid + 100000000}" +
                        ")) as kifizetesek ,IFNULL(fruitlog, $minid" +
                        ") as fruitlog  FROM szinkron"
            // Every row overwrites every field, so with more than one szinkron row the last row
            // wins; each value goes through ertekl, which turns an empty column into 0.
            adatbazis.ExecuteReader(database, sqldolg).use { dr ->
                while (dr.moveToNext()) {
                    ftype.rendeles_szamlak_afa = ertekl(dr, "rendeles_szamlak_afa")
                    ftype.rendeles = ertekl(dr, "rendeles")
                    ftype.asztal_rendeles = ertekl(dr, "")
                    ftype.asztal_rendeles_szamlak = ertekl(dr, "asztal_rendeles_szamlak")
                    ftype.rendeles_kifizetes = ertekl(dr, "rendeles_kifizetes")
                    ftype.borravalo = ertekl(dr, "borravalo")
                    ftype.asztal_rendeles_kupon = ertekl(dr, "asztal_rendeles_kupon")
                    ftype.rendeles_szamlak = ertekl(dr, "rendeles_szamlak")
                    ftype.storno = ertekl(dr, "storno")
                    ftype.rendeles_blokk = ertekl(dr, "rendeles_blokk")
                    ftype.tulajdonsag_vendeg = ertekl(dr, "tulajdonsag_vendeg")
                    ftype.asztal_rendeles_nevek = ertekl(dr, "asztal_rendeles_nevek")
                    ftype.asztal_rendeles_korok = ertekl(dr, "asztal_rendeles_korok")
                    ftype.errorlog = ertekl(dr, "errorlog")
                    ftype.vip_tranzakcio = ertekl(dr, "vip_tranzakcio")
                    ftype.fruitlog = ertekl(dr, "fruitlog")
                    ftype.hazhoz_netpincer = ertekl(dr, "hazhoz_netpincer")
                    ftype.hazhoz_wolt = ertekl(dr, "")
                    ftype.rendeles_modositok = ertekl(dr, "rendeles_modositok")
                    ftype.hazhoz_honlap = ertekl(dr, "")
                    ftype.hazhoz_futartranzakcio = ertekl(dr, "hazhoz_futartranzakcio")
                    ftype.kifizetesek = ertekl(dr, "kifizetesek")
                }
            }
            voltforgalommezofeltolt = 1
            // Only now can hibair write, so messages queued during startup are written here.
            fuggohibakiir()
        } catch (ex: Exception) {
            hiba(ex.message + stacktrace(ex))
        }
    }

    /**
     * Returns the next payment ID and saves it right away. It takes the larger of the cached
     * counter and the largest kifizetesid in the device's range, so a stale counter does not reuse
     * an existing row. For example, a cached 200000010 and a table maximum of 200000012 give
     * 200000013. Since maxid returns -1 on error, the counter alone decides in that case.
     */
    fun ujkifizetesid(database: SQLiteDatabase = adatbazis.kapcsolat()): Long {
        if (forgalommezok == null || voltforgalommezofeltolt == 0) forgalommezofeltolt()
        // error() throws IllegalStateException if the load still left no counters.
        val ftype = forgalommezok ?: error("ujkifizetesid: nincs forgalommezok")
        val ujid = maxOf(ftype.kifizetesek, maxid("kifizetesek", database)) + 1
        // The szinkron row is written before the cache, so a failed UPDATE throws and leaves the
        // cached counter unchanged.
        database.execSQL("UPDATE szinkron SET kifizetesek = '$ujid'")
        ftype.kifizetesek = ujid
        return ujid
    }

    /**
     * Maps a table name to its ID column and returns the largest ID in this device's block. Both
     * bounds are exclusive, so for gepid 2 only IDs between 100000000 and 200000000 count. An
     * empty range returns the base value 100000000. Any exception is reported through hiba and
     * gives -1.
     */
    fun maxid(tablanev: String, database: SQLiteDatabase = adatbazis.kapcsolat()): Long {
        try {
            val mezonev = when (tablanev) {
                "hazhoz_netpincer" -> "hazhoznetpincerid"
                "modositok" -> "modositoid"
                "kocka_meret" -> "kockameretid"
                "kocka_nezet" -> "kockanezetid"
                "tulajdonsag" -> "tulajdonsagid"
                "" -> "asztalid"
                "" -> ""
                "termek_kiszereles" -> "termekkiszerelesid"
                "szavak" -> "szavakid"
                "termek" -> "termekid"
                "uzenet" -> "uzenet_id"
                "vip_szemely" -> "szemelyid"
                "printer" -> "printerid"
                "kategoria" -> "kategoriaid"
                "menu" -> "menu_id"
                "user" -> "userid"
                "kifizetesek" -> "kifizetesid"
                "printer_sablon" -> "printersablonid"
                "munkanap_arfolyam" -> "munkanaparfolyamid"
                "hazhoz_netpincer_penzparos" -> "nppenzparosid"
                "" -> "cimekid"
                "" -> "futarid"
                "tulajdonsagcsoport" -> "tulajdonsagcsoportid"
                "modcsoport" -> "modcsoportid"
                "kiosk_kepek" -> "kioskkepekid"
                "idoszakos_kedvezmeny" -> "id_kedv_id"
                "munkanap" -> "munkanapid"
                "vip_kartya" -> "vipkartyaid"
                "" -> "ugyfelid"
                "" -> "futardijid"
                "kedvezmeny" -> "kedvezmenyid"
                "vip_sablon" -> "vipsablonid"
                "" -> "ugyfelid"
                "kedvezmeny_kategoria" -> "kedvezmenykategoriaid"
                "jog_szintek" -> "jogszintekid"
                "printer_sablon_tarsitas" -> "tarsitasid"
                "hazhoz_honlap_penzparos" -> "honlappenzparosid"
                "modcsoport_modositok" -> "modcsoportmodid"
                "kiszereles" -> "kiszerelesid"
                "vip_csoport" -> "vipcsoportid"
                else -> ""
            }
            val minid = (App.gepid - 1).toLong() * 100000000
            val sql = "SELECT IFNULL(max(" + mezonev + "), " + minid + ") FROM " + tablanev + " WHERE " + mezonev + " > " + minid + " AND " + mezonev + " < " + App.gepid * 100000000
            return adatbazis.ExecuteScalarLong(database, sql)
        } catch (ex: Exception) {
            hiba(ex.message + globals.stacktrace(ex))
            return -1
        }
    }

    /**
     * Reads the column as text and parses it through Double, so "12.0" gives 12 and "12.9" is cut
     * to 12. An empty value gives 0. Text that is not a number throws NumberFormatException to the
     * caller.
     */
    fun ertekl(dr: Cursor, mezo: String): Long {
        var ertek = adatbazis.mezo(dr, mezo)
        if (ertek != "") {
            return ertek.toDouble().toLong()
        } else {
            return 0
        }
    }

    /**
     * Messages waiting to be written by hibair. Every access is synchronized on the list itself,
     * and the list holds at most 1000 entries.
     */
    private val fuggohibak = java.util.ArrayList<String>()

    /**
     * Every message first goes to the Android log under the tag IxsaVan. It is then either queued
     * or written to errorlog together with all queued messages. A null message is logged as "null"
     * but stored as an empty string. Failures here go only to the Android log, so hiba never
     * throws.
     */
    fun hiba(str0: String?) {
        android.util.Log.e("IxsaVan", str0 ?: "null")
        try {
            val msg = str0 ?: ""
            // Forgalmi mezők nélkül vagy tranzakció alatt sorba tesszük (legfeljebb 1000 db),
            // később kiíródik.
            if (forgalommezok == null || adatbazis.kapcsolat().inTransaction()) {
                synchronized(fuggohibak) {
                    // With the queue full, the oldest message is dropped to make room for the
                    // newest.
                    if (fuggohibak.size >= 1000) fuggohibak.removeAt(0)
                    fuggohibak.add(msg)
                }
            } else {
                // The queue is copied and cleared under the lock, and the writes happen outside
                // it. Earlier messages are written before the new one, so they keep their order.
                val todo = java.util.ArrayList<String>()
                synchronized(fuggohibak) {
                    todo.addAll(fuggohibak)
                    fuggohibak.clear()
                }
                todo.add(msg)
                for (m in todo) hibair(m)
            }
        } catch (ex: Exception) {
            android.util.Log.e("IxsaVan", "hiba() sikertelen: " + ex.message)
        }
    }

    /**
     * True only when the port setting is non-empty and penztartipus is one of the listed codes. If
     * App.beallitasok is null, both ertek calls give null; the first test then passes and the
     * second fails, so the result is false.
     */
    fun onlinepenztargep(): Boolean {
        return (App.beallitasok?.ertek("vonalkodpenztarport") != "" && App.beallitasok?.ertek("penztartipus") in listOf("1", "2", "3", "4", "5", "6", "7", "9", "10", "11", "12", "13", "14", "15"))
    }

    /**
     * One line of printed text: alignment is 'l', 'c' or 'r', bold is 0 or 1, and mezo2 is an
     * optional right-hand column.
     */
    class pos_zaro_nyomtatas_type {
        var alignment: Char = 'l'

        var bold: Int = 0

        var mezo1: String? = null

        var mezo2: String? = null
    }

    /**
     * Turns a plain text message into print lines and prints them. Each line is split on runs of
     * three spaces into trimmed, non-empty pieces. No piece gives a blank left-aligned line, one
     * piece is centred, and two or more pieces fill the left and right columns with the rest
     * dropped. For example, "Total   1 200" gives "Total" and "1 200". A null message or one with
     * no lines prints nothing.
     */
    fun prior_uzenetnyomtatas_feldolgoz(uzenet: String?) {
        if (uzenet == null) return

        try {
            val kill = java.util.ArrayList<pos_zaro_nyomtatas_type>()
            val mezok = uzenet.split(*charArrayOf())
            for (mezo in mezok) {
                val mezo2 = mezo.split("   ").map{it.trim()}.filter{it != ""}
                val mezo3 = pos_zaro_nyomtatas_type()
                when (mezo2.size){
                    0 -> {
                        mezo3.mezo1 = " "
                        mezo3.alignment = 'l'
                    }
                    1 -> {
                        mezo3.mezo1 = mezo2[0]
                        mezo3.alignment = 'c'
                    }
                    else -> {
                        mezo3.mezo1 = mezo2[0]
                        mezo3.mezo2 = mezo2[1]
                        mezo3.alignment = 'l'
                    }
                }
                kill.add(mezo3)
            }

            if (kill.any()){
                uzenetnyomtatas(kill)
            }
        }
        catch (e: Exception) {
            hiba(e.message)
        }
    }

    /**
     * Prints the lines on the receipt printer assigned to this device. Only the first matching
     * printer_gep_szamla row is used, and if there is none it returns without a message. The
     * character width defaults to 42 and the port to 9100. Only printer types 2 and 4 are printed;
     * other types are reported through hiba.
     */
    fun uzenetnyomtatas(simanyomtatas: List<pos_zaro_nyomtatas_type>) {
        try {
            val printer = konyhanyomtato.printertype()

            val database = adatbazis.kapcsolat()
            var talalt = 0

            adatbazis.ExecuteReader(database, "SELECT * FROM printer_gep_szamla JOIN printer ON printer_gep_szamla.printer_id = printer.printerid WHERE printer_gep_szamla.gep_id = ?", App.gepid
            ).use { dr ->
                if (dr.moveToFirst()){
                    talalt = 1
                    printer.karakterszam = adatbazis.mezo(dr, "karakterszam").toDoubleOrNull()?.toInt() ?: 42
                    printer.eleje_sor_szam = adatbazis.mezo(dr, "").toDoubleOrNull()?.toInt() ?: 0
                    printer.vege_sor_szam = adatbazis.mezo(dr, "").toDoubleOrNull()?.toInt() ?: 0
                    printer.tipus = adatbazis.mezo(dr, "tipus").toDoubleOrNull()?.toInt() ?: 0
                    printer.margo = adatbazis.mezo(dr, "margo").toDoubleOrNull()?.toInt() ?: 0
                    printer.printernev = adatbazis.mezo(dr, "printernev")
                    val ip = adatbazis.mezo(dr, "").split(*charArrayOf())
                    printer.ip = ip[0].trim()
                    // A second part in the address field is read as the port. An unparsable port,
                    // or no second part, gives 9100.
                    printer.port = if (ip.size != 1) ip[1].trim().toIntOrNull() ?: 9100 else 9100
                }

                if (talalt == 0){
                    // Returning from inside use still closes the cursor, since use is inline and
                    // closes it in a finally block.
                    return
                }
            }

            if (printer.tipus != 2 && printer.tipus != 4){
                hiba("uzenetnyomtatas: a(z) " + App.ekezetconvert(printer.printernev) + " (tipus " + printer.tipus + ") nyomtató Androidról nem nyomtatható")
                return
            }



            val sb = StringBuilder("")

            var bold = 0

            // The bold switch is emitted only when the bold state changes between lines, so
            // consecutive bold lines share one switch.
            simanyomtatas.forEach{ sor ->
                if (sor.bold == 1 && bold == 0) {
                    sb.append("")
                    bold = 1
                } else if (sor.bold == 0 && bold == 1){
                    sb.append("")
                    bold = 0
                }

                val mezo1 = sor.mezo1 ?: ""
                val mezo2 = sor.mezo2 ?: ""

                if (mezo1 != "" && mezo2 != ""){
                    sb.append(mezo1)

                    // Pads so that mezo2 ends at the last column. With width 42, "Total" and "1
                    // 200" get 32 spaces between them. If the two together are wider than the
                    // line, no space is added.
                    for (i in (mezo1.length + mezo2.length) until printer.karakterszam){
                        sb.append(' ')
                    }

                    sb.append(mezo2)
                    sb.append('\n')
                }
                else {
                    if (sor.alignment == 'c') {
                        // Centres with the left padding rounded down: "Hello" on 42 columns gets
                        // (42-5)/2 = 18 spaces. Right alignment would give it 37.
                        val eleje = (printer.karakterszam - mezo1.length) / 2
                        for (i in 0 until eleje) {
                            sb.append(' ')
                        }
                        sb.append(mezo1)
                        sb.append('\n')
                    } else if(sor.alignment == 'r') {
                        for (i in mezo1.length until printer.karakterszam) {
                            sb.append(' ')
                        }
                        sb.append(mezo1)
                        sb.append('\n')
                    } else {
                        sb.append(mezo1)
                        sb.append('\n')
                    }
                }
            }

            // vege_sor_szam blank lines are added after the text; eleje_sor_szam is read but not
            // used here.
            for (i in 0 until printer.vege_sor_szam) {
                sb.append('\n')
            }

            sb.append("")

            konyhanyomtato.nyomtatas(priorcash.getcurrentwindow(), konyhanyomtato.stringtoprinterformat(sb.toString()), printer, 1)
        }
        catch (e: Exception) {
            hiba(e.message + stacktrace(e))
        }
    }

    /**
     * Checks the device clock against the stored last-used time and the last status time. Returns
     * 1 when work may go on, and -1 after showing a blocking message. Returns 0 when settings are
     * missing or an exception occurs. Serials containing FESTI or SAMPLEB skip both blocking
     * checks.
     */
    fun lasttimecheck(database: SQLiteDatabase, ablak: Activity): Int{
        try {
            val beallitasok = App.beallitasok ?: return 0
            
            var curt: Date = curtim()
            var utcmost: Date

            // Minutes since the last stored use. A negative value means the clock is now earlier
            // than before: with a stored 10:00 and a device time of 07:00, ido is -180.
            val ido = (curt.getTime() - beallitasok.lasttimeused().getTime()) / 60000.0
            val serial = beallitasok.ertek("serial")

            // A clock more than 120 minutes behind the stored time triggers a fetch of the licence
            // server's time.
            if (ido < -120 && !serial.contains("FESTI") && !serial.contains("SAMPLEB")) {
                var siker = true

                try {
                    val server_host = App.licencszerver + "service20/curtime.php"
                    val url = URL(server_host)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000

                    val content: String
                    val output = ByteArrayOutputStream()
                    try {
                        connection.inputStream.use { it.copyTo(output) }
                        content = String(output.toByteArray(), Charsets.ISO_8859_1)
                    } finally {
                        connection.disconnect()
                    }

                    val weboldal = content.trim()
                    if (weboldal == "") {
                        siker = false
                    } else {
                        val newc = Calendar.getInstance()
                        // A reply that does not parse throws, and the catch below turns that into
                        // a failed check.
                        val parsed = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(weboldal)!!
                        newc.setTime(parsed)

                        // An hour offset chosen by App.alappenznem is added to the server time
                        // before it replaces the device time.
                        if (App.alappenznem == "") {
                            newc.add(Calendar.HOUR, 3)
                        } else if (App.alappenznem == "") {
                            newc.add(Calendar.HOUR, 1)
                        } else if (App.alappenznem == "") {
                            newc.add(Calendar.HOUR, 7)
                        }

                        hiba("lasttimecheck: a tablet órája hibás, a szerveridővel számolunk: $weboldal")

                        curt = newc.time
                    }
                } catch (ex: Exception) {
                    siker = false
                }

                // With no usable server time the device time cannot be trusted, so the user is
                // warned and -1 is returned.
                if (!siker) {
                    App.uzenet(ablak, App.szava("Hibás a számtógép órájának beállítása! Próbálja meg beállítani az órát, vagy hívja supportunkat segítségül!"), null)
                    return -1
                }
            }

            val newlasttimeused = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(curt)

            // The time is stored Base64-encoded in the settings table and in the cache, so later
            // runs compare against this value.
            val lasttimeusedencoded = Base64Encode(newlasttimeused.trim())

            adatbazis.ExecuteNonQuery(database, "UPDATE settings SET value = ? WHERE var = 'lasttimeused'", lasttimeusedencoded)

            beallitasok["lasttimeused"] = lasttimeusedencoded

            utcmost = curt

            val ido2 = (utcmost.getTime() - beallitasok.lasttimestatus().getTime()) / 60000.0

            // Blocks when the last status time is more than 100 minutes in the future, or more
            // than 17280 minutes (12 days) old. The message shown depends on the serverip setting.
            if ((ido2 < -100 || ido2 > 17280) && !serial.contains("FESTI") && !serial.contains("SAMPLEB")) {
                if (beallitasok.ertek("serverip") == "vendor.example"){
                    App.uzenet(ablak, App.szava("A további működéshez a számítógép internet elérését biztosítania kell, az adatok szinkronizálása érdekében. Hívja supportunkat segítségért!"), null)
                } else {
                    App.uzenet(ablak, App.szava("A további működéshez a számítógép szerver kapcsolatát online állapotba kell hoznia, és a szerver internet elérését biztosítania kell az adatok szinkronizálás érdekében! Hívja supportunkat segítségért!"), null)
                }

                return -1
            }
        }catch (e: Exception) {
            hiba(e.message + stacktrace(e))
            return 0
        }
        return 1
    }

    
    /**
     * Builds one summary per menu head line, meaning a line whose menu_id equals its own
     * rendelesid. The summary holds the head's quantity, ID and price. It also sums the prices of
     * the menu's other lines, counts them and records the index of the last one. With a head of ID
     * 7 and components priced 0 and 500, the sum is 500.000001 and the count is 2. The search runs
     * over every pair of lines.
     */
    fun getmenuarany(termekek: List<termekgridtyp_alap>): List<menufizetkiszamoltype> {
        val menulista = java.util.ArrayList<menufizetkiszamoltype>()

        for (i in termekek.indices) {
            val tc = termekek[i]

            if (tc.menu_id == null || tc.menu_id != tc.rendelesid) continue

            val m = menufizetkiszamoltype()
            m.fomenudarab = tc.termekdarabfelütött
            m.menuid = tc.rendelesid
            m.fomenuar = tc.termekarmod

            for (u in termekek.indices) {
                if (termekek[u].menu_id == tc.rendelesid && u != i) {
                    m.utolsoelem = u
                    
                    // A zero-priced component adds 0.000001, so a menu made only of free items
                    // still has a non-zero total.
                    m.menuteljesar +=
                        if (termekek[u].termekarmod == 0.0) 0.000001 else termekek[u].termekarmod

                    m.tetelekszama += 1
                }
            }

            menulista.add(m)
        }

        for (m in menulista) {
            // A head with no components is turned back into a normal line by clearing menu_id on
            // every line in that menu. Its summary still stays in the returned list.
            if (m.tetelekszama == 0) {
                for (t in termekek) {
                    if (t.menu_id == m.menuid) {
                        t.menu_id = null
                    }
                }
            }
        }

        return menulista
    }
    
    /**
     * A line can get the discount only if kapkedvez is 1 and it is either outside any menu or is a
     * menu head; menu components never get it.
     */
    private fun kedvezmenyes(termek: termekgridtyp_alap): Boolean {
        if (termek.kapkedvez == 1) {
            if (termek.menu_id == null) return true
            if (termek.menu_id != null && termek.menu_id == termek.rendelesid) return true
        }
        return false
    }

    /**
     * Spreads a fixed discount over the eligible lines in proportion to each line's total, and
     * lowers each line's unit price by its share. Returns the amount actually used. Example: a
     * discount of 1000 over lines of 300×1 and 700×1. The first gets round(300*1000/1000) = 300,
     * and the last positive line gets the remainder, 700. Both prices become 0 and the result is
     * 1000.
     */
    fun osszegszerukedvezmeny(fizetgrid: List<termekgridtyp_alap>, osszegkedvezmeny: Double): Double {
        var maradek = 0.0
        try {
            var termekosszarzero = 0.0
            var nemnullaterm = -1

            for (i in fizetgrid.indices) {
                val termek = fizetgrid[i]
                // The total uses the same rounding as the currency (App.alappenzkerek, halves away
                // from zero). nemnullaterm ends on the last eligible line with a positive price.
                if (termek.termekarmod > 0 && kedvezmenyes(termek)) {
                    nemnullaterm = i
                    termekosszarzero +=
                        hu.ixsavan.fruitmobil.tableload.Math.Round(
                            termek.termekarmod * termek.termekdarab,
                            hu.ixsavan.fruitmobil.App.alappenzkerek,
                            MidpointRounding.AwayFromZero
                        )
                }
            }

            var kedvezmenyfelhasznalt = 0.0

            for (i in fizetgrid.indices) {
                val termek = fizetgrid[i]

                if (kedvezmenyes(termek)) {
                    val ingyenes = termek.termekar > 0

                    val kedvezmenyosszeg =
                        if (i == nemnullaterm) {
                            // The last positive line takes whatever the rounded shares left over,
                            // so the shares add up to exactly the discount.
                            osszegkedvezmeny - kedvezmenyfelhasznalt
                        } else {
                            val osszeg = hu.ixsavan.fruitmobil.tableload.Math.Round(
                                termek.termekarmod * osszegkedvezmeny * termek.termekdarab / termekosszarzero,
                                0
                            )
                            kedvezmenyfelhasznalt += osszeg
                            osszeg
                        }

                    maradek += kedvezmenyosszeg

                    // When the per-unit share exceeds the unit price on a line with a modifier
                    // amount, the share is also turned into a percentage. It is added to any
                    // earlier kedvezmenyszazalek and capped at 100. For example, price 500,
                    // quantity 2 and share 1000 give 100%.
                    if (kedvezmenyosszeg / termek.termekdarab > termek.termekar &&
                        termek.modositoosszeg > 0
                        ) {
                        val eredetiTeljesAr = termek.termekarmod * termek.termekdarab

                        var kedvezSzazalek =
                            100 - ((termek.termekarmod * termek.termekdarab - kedvezmenyosszeg) * 100) /
                                    (termek.termekarmod * termek.termekdarab)

                        if (kedvezSzazalek > 100) kedvezSzazalek = 100.0

                        termek.kedvezmenyszazalek =
                            when (val s = termek.kedvezmenyszazalek) {
                                null -> kedvezSzazalek
                                else -> if (s + kedvezSzazalek <= 100) s + kedvezSzazalek else 100.0
                            }

                        val eredetiNemIngyenesOsszeg =
                            kedvezmenyosszeg - (eredetiTeljesAr - termek.termekarmod * termek.termekdarab)

                        termek.termekar -= eredetiNemIngyenesOsszeg / termek.termekdarab
                    } else {
                        termek.termekar -= kedvezmenyosszeg / termek.termekdarab
                    }
                    
                    // A line that had a positive price is not pushed below zero. The negative part
                    // is subtracted from the returned total, so the amount not used is not
                    // counted.
                    if (ingyenes && termek.termekar < 0) {
                        maradek += termek.termekar * termek.termekdarab
                        termek.termekar = 0.0
                    }
                }
            }
        } catch (ex: Exception) {
            hiba(ex.message + stacktrace(ex))
        }
        return maradek
    }


    /**
     * Formats a number with a space before each group of three digits and '.' as the decimal mark.
     * It rounds to 15 significant digits and drops trailing zeros. For example, -1234567.5 becomes
     * "-1 234 567.5" and 123456 becomes "123 456". NaN and infinity make BigDecimal throw, so the
     * fallback returns Double.toString, for example "NaN".
     */
    fun szamformaz(szam0: Double) : String {
        try {
            var szam = szam0
            var neg = 0
            var tort = ""
            if (szam < 0) {
                neg = 1
                szam = Math.abs(szam)
            }
            var sz = BigDecimal(szam).round(MathContext(15)).stripTrailingZeros().toPlainString()
            if (sz.indexOf('.') != -1) {
                tort = sz.substring(sz.indexOf('.') + 1)
                sz = sz.substring(0, sz.indexOf('.'))
            }
            var max = sz.length
            var szamjegy = 1
            var eredm = ""
            var r = ""
            // Builds the integer part from right to left, putting a space in front after every
            // third digit. The leading space this leaves for lengths divisible by three is removed
            // by trim.
            while (max != 0){
                eredm = sz.substring(sz.length - szamjegy, sz.length + 1 - szamjegy) + eredm
                if (szamjegy % 3 == 0) {
                    eredm = " $eredm"
                }
                max--
                szamjegy++
            }
            if (tort != "") {
                eredm = eredm + "." + tort
            }
            if (neg == 1) {
                r = "-" + eredm.trim()
            }
            else {
                r = eredm
            }
            return r.trim()
        } catch (ex: Exception) {
        }
        return szam0.toString()
    }
    // szamformaz

    fun fuggohibakiir() {
        // Writes every queued message once the counters exist and no transaction is open.
        // forgalommezofeltolt calls it after loading, and failures go only to the Android log.
        try {
            if (forgalommezok == null) return
            // Tranzakció alatt a hibák a sorban maradnak.
            if (adatbazis.kapcsolat().inTransaction()) return
            val todo = java.util.ArrayList<String>()
            synchronized(fuggohibak) {
                todo.addAll(fuggohibak)
                fuggohibak.clear()
            }
            for (m in todo) hibair(m)
        } catch (ex: Exception) {
            android.util.Log.e("IxsaVan", "" + ex.message)
        }
    }

    /**
     * Synchronized on the object, so only one message is written to errorlog at a time. It
     * advances the errorlog counter, inserts the row and saves the counter to szinkron. A
     * unique-constraint failure drops out of the first block and into the repair step below it.
     */
    @Synchronized
    private fun hibair(str0: String) {
        val database = adatbazis.kapcsolat()
        val ft = forgalommezok ?: return

        var stre = str0
        
        try {
            // If the device ID is still unknown, it is read from the settings table. The counters
            // are reloaded when errorlog is still 0, so the ID falls in this device's range.
            if (App.gepid == -1L) {
                val serial = adatbazis.ExecuteScalar(database, "SELECT value FROM settings WHERE var = 'gepid'")
                if (serial != null && serial != "") {
                    App.gepid = serial.toLong()
                }
                if (ft.errorlog == 0L) {
                    forgalommezofeltolt()
                }
            }

            // Single and double quotes are stripped from the stored text.
            stre = str0.replace("'", "")
            stre = stre.replace("\"", "")

            try {
                // Duplicate-key messages also start the sync service's local ID check; anything
                // that fails there is ignored.
                if (stre.contains("Duplicate") || stre.contains("UNIQUE constraint failed")) {
                    App.szinkronszerv?.rendideellenorlokal()
                }
            } catch (ex: Exception) {
            }

            // forgalommezofeltolt() új példányt hozhatott létre
            val ft1 = forgalommezok ?: return

            // The counter moves up in memory before the insert. If the insert then hits an
            // existing ID, the repair step below fixes the counter.
            ft1.errorlog = ft1.errorlog + 1

            val errorlogid = ft1.errorlog

            if (errorlogid < 0) {
                return
            }

            // Keeps the first and last 3000 characters of a long message, so a 7000-character
            // message loses its middle 1000.
            if (stre.length > 6000) {
                stre = stre.substring(0, 3000) + stre.substring(stre.length - 3000)
            }

            val sqlcommand = "INSERT into errorlog (errorlog,  szoveg, ido, gepid) VALUES ( \'" + errorlogid + "\', ?, \'" + globals.curtime() + "\', \'" + App.gepid + "\')"
            
            adatbazis.ExecuteNonQuery(database, sqlcommand, stre)
            database.execSQL("UPDATE szinkron set errorlog = '$errorlogid'")
            return
        } catch (ex: SQLiteConstraintException) {
            android.util.Log.e("IxsaVan", ex.message + " " + stre)
        } catch (ex: Exception) {
            android.util.Log.e("IxsaVan", ex.message + " " + stre)
            return
        }
        
        
        try {
            // ütközéskor a db-ben lévő legnagyobb errorlog azonosítót veszi át, ha az nagyobb
            val mindgepidren = (App.gepid - 1) * 100000000

            // Largest errorlog ID in this device's block; for gepid 2 that is IDs between
            // 100000000 and 200000000.
            val maxeventid = "SELECT max(errorlog) FROM errorlog where errorlog > " + mindgepidren + " AND errorlog < " + App.gepid * 100000000

            val maxid = adatbazis.ExecuteScalarLong(database, maxeventid)

            val ft1 = forgalommezok

            // The counter moves only upward and only for a non-zero maximum, so the next hibair
            // call starts after the highest row already stored.
            if (ft1 != null && maxid != 0L && maxid > ft1.errorlog) {
                ft1.errorlog = maxid

                database.execSQL("UPDATE szinkron SET errorlog = '$maxid'")
            }
        } catch (ex: Exception) {
            android.util.Log.e("IxsaVan", ex.message + stacktrace(ex))
        }
    }


}
