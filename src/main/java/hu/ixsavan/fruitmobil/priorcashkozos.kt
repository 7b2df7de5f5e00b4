/*
 * Sends form-encoded POST commands over HTTP to a cash register driver at a host:port address, and
 * logs each request, reply and error through a callback supplied by the caller. When the
 * connection to the enabled local driver is refused, it restarts that driver once and retries.
 * Around this it turns driver error codes and request exceptions into display text, and suppresses
 * repeats of the same error popup. It also stamps a matching local invoice row with a transaction
 * number plus today's day, and manages per-folder daily log files: appending, listing, naming and
 * exporting them. The only state kept between calls is the last shown error message and its time.
 */
package hu.ixsavan.fruitmobil

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import org.xml.sax.SAXException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

//közös eszközök a Prior Cash pénztárgéphez és az AEE driverhez

object priorcashkozos
{
    const val tab = "\t"

    //a parancs elküldése a pénztárgép driverének; helyi driver kapcsolódási hibájánál
    ////újraindítja a drivert és még egyszer megpróbálja
    @Throws(IOException::class, InterruptedException::class)
    fun kuldes(vegpont: String, str: String, timeout: Int, cim: String? = null, naplo: (String) -> Unit): String
    {
        // An explicit cim overrides the stored setting. With neither, port is empty, and
        // kivetelszoveg reports IOExceptions in that case as a missing address.
        val port = cim ?: (App.beallitasok?.ertek("vonalkodpenztarport") ?: "")
        try
        {
            return kuldes1(vegpont, str, timeout, port, naplo)
        }
        catch (ex: ConnectException)
        {
            // Only a refused connection to the enabled local driver leads to a restart. Timeouts,
            // other errors and remote addresses propagate unchanged, and a second ConnectException
            // from the retry is not caught.
            if (!helyidriver(port)) throw ex
            naplo("===\t" + globals.curtime() + "\tAEE Driver újraindítás")
            if (!aeeszerver.ujraindit(App.context))
            {
                naplo("===\t" + globals.curtime() + "\tAEE Driver újraindítás sikertelen")
                throw ex
            }
            return kuldes1(vegpont, str, timeout, port, naplo)
        }
    }


    //megmondja, hogy a cím a bekapcsolt helyi AEE driverre mutat-e
    fun helyidriver(port: String):Boolean
    {
        return (port.startsWith("127.0.0.1") || port.startsWith("localhost")) && aeeszerver.bekapcsolva(App.context)
    }


    private fun kuldes1(vegpont: String, adat: String, timeout: Int, port: String, naplo: (String) -> Unit): String
    {
        val url = URL("http://" + port + "/" + vegpont)
        val con = url.openConnection() as HttpURLConnection
        try
        {
            con.setRequestMethod("POST")
            con.setDoOutput(true)
            // The same millisecond value limits both connecting and each read. By
            // HttpURLConnection rules, 0 means no limit.
            con.setConnectTimeout(timeout)
            con.setReadTimeout(timeout)
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            con.setRequestProperty("UrlEncoded", "1")
            con.setRequestProperty("Connection", "close")

            // Control characters are escaped so a command stays on one log line, e.g. "A\tB\n" is
            // logged as "A[TAB]B[LF]".
            naplo("==>\t" + globals.curtime() + "\t" + adat.replace("\t", "[TAB]").replace("\n", "[LF]").replace("\r", "[CR]"))
            val helyi = helyidriver(port)
            val kuldendo: String
            // Only for the local driver is the leading field name lowercased: "Command=X" is sent
            // as "command=X". Remote drivers get the data unchanged.
            if (helyi && adat.startsWith("Command="))
            {
                kuldendo = "command=" + adat.substring("Command=".length)
            }
            else kuldendo = adat
            con.getOutputStream().use { os -> os.write(kuldendo.toByteArray()) }
            // Optional pause between writing the body and reading the reply. A missing,
            // non-numeric or non-positive setting means no pause, while " 300 " waits 300 ms.
            val ms = App.beallitasok?.ertek("priorcashwait")?.trim()?.toIntOrNull() ?: 0
            if (ms > 0) Thread.sleep(ms.toLong())

            val valaszDataAsString =
                con.getInputStream().use { `is` -> String(`is`.readBytes()) }
            naplo("<==\t" + globals.curtime() + "\t" + valaszDataAsString)
            return valaszDataAsString
        }
        catch (ex: Exception)
        {
            // Every failure, ConnectException included, is logged and rethrown, so kuldes can
            // still decide on a restart.
            naplo("===\t" + globals.curtime() + "\t" + ex)
            throw ex
        }
        finally
        {
            con.disconnect()
        }
    }



    //a helyi számlához rögzíti a prior tranzakciószámot, mögé téve a mai dátumot
    fun vipkiegyenlitesprior(DB2: SQLiteDatabase, asztalrendeles_id: Long, szamlaosszeg: Double, transzam: String)
    {
        try
        {
            // An empty transaction number leaves the database untouched and reports nothing.
            if (transzam == "") return

            // Exactly one row at most is changed: the first one with the same order id, a total
            // within 1 of szamlaosszeg and no transaction number yet. Repeated calls with the same
            // amount therefore fill successive invoices. The syncfel CASE turns 1 into 2 and 3
            // into 4, keeps 2, 4 and NULL.
            val sql = "" +
                "UPDATE rendeles_szamlak " +
                "SET syncfel = CASE " +
                   "WHEN syncfel = 2 THEN 2 " +
                   "WHEN syncfel IS NULL THEN NULL " +
                   "WHEN syncfel = 1 THEN 2 " +
                   "WHEN syncfel = 3 THEN 4 " +
                   "WHEN syncfel = 4 THEN 4 " +
                "END, " +
                    "prior_tranzakcioszam = ? " +
                "WHERE rowid = (" +
                   "SELECT rowid FROM rendeles_szamlak " +
                   "WHERE sz_asztal_rendeles_id = ? AND ABS(szamla_vegosszeg - ?) < 1 AND IFNULL(prior_tranzakcioszam, '') = '' " +
                   "LIMIT 1" +
                ")"

            // Stores the transaction number, a bar and the eight-digit day, the format
            // priortranbont splits. Finding no row is only reported through globals.hiba, like any
            // exception below, so callers never see a failure.
            if (adatbazis.ExecuteNonQuery(DB2, sql, transzam + "|" + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()), asztalrendeles_id, szamlaosszeg) == 0)
                globals.hiba("vipkiegyenlitesprior: nincs helyi számla (" + asztalrendeles_id + ", " + transzam + ")")
        }
        catch (ex:Exception)
        {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }


    //a prior tranzakciószámot és a napot (yyyyMMdd) tartalmazó stringet bontja;
    //ha nincs benne érvényes nap, a megadott dátumot adja vissza
    fun priortranbont(priortran: String, datum: String) : Pair<String, String>
    {
        // Splits at the first bar. "A|" plus eight characters returns A and those characters;
        // "A|x" returns A and datum; with no bar, the whole string and datum are returned. Only
        // the length of the day part is checked.
        val hely = priortran.indexOf('|')
        if (hely == -1) return priortran to datum
        val napkod = priortran.substring(hely + 1).trim()
        return priortran.substring(0, hely) to (if (napkod.length == 8) napkod else datum)
    }


    // Local texts take precedence over priorcash.hibalista for the codes listed here.
    private val hibakodok = mapOf(
        "F002" to "Nincs bejelentkezett pénztáros",
        "F003" to "Hibás mennyiség",
        "F005" to "Hibás ár",
        "F014" to "Hibás jelszó",
        "F015" to "Hibás adat",
        "F016" to "A napi jelentés nincs törölve",
        "F017" to "A pénztárgép eladás közben van",
        "F018" to "A fiókban lévő összeg túl nagy",
        "F021" to "Érvénytelen eladási ár",
        "F022" to "Hibás ár",
        "F024" to "Érvénytelen áfakulcs",
        "F027" to "Nem található áfakulcs",
        "F028" to "A részösszeg túl nagy",
        "F030" to "Nincs nyitott adóügyi nap",
        "F035" to "Elérte a napi összeghatárt, napzárás szükséges",
        "F038" to "24 óránál régebben volt napzárás, napzárás szükséges",
        "F042" to "Alacsony akkumulátor, csatlakoztassa a töltőt",
        "F045" to "Nincs elég készpénz a fiókban",
        "F047" to "A pénztárgép blokkolva van",
        "F079" to "Az SD kártya megtelt",
        "F081" to "A nyugta nem található",
        "F082" to "A nyugta már sztornózva van",
        "F083" to "Az AEE fel van függesztve",
        "F090" to "Már van nyitott nem adóügyi bizonylat a pénztárgépen",
        "F091" to "Nincs nyitott nem adóügyi bizonylat",
        "F092" to "Már van nyitott nyugta a pénztárgépen",
        "F093" to "Nincs nyitott nyugta",
        "F094" to "Hibás dátum / idő a pénztárgépen",
        "F095" to "Az AEE foglalt",
        "F097" to "Nincs csatlakoztatva USB tároló",
        "F106" to "A pénztárgép blokkolva van",
        "F107" to "Az AEE blokkolva van",
        "F224" to "Papírszalag hiba",
        "F227" to "Nyomtató csatlakozási hiba",
        "F230" to "A pénztárgép leállt",
        "F233" to "Nyomtató vágó hiba",
        "F235" to "A nyomtató túlmelegedett",
        "F996" to "Nem adóügyi nyomtató hiba",
        "F999" to "Ismeretlen hiba"
    )


    //a pénztárgép válaszkódjából generál egy szöveget
    fun hibaszoveg(result: priorvalasz?): String
    {
        // A missing result or a blank errorCode gives the generic unreadable-reply message.
        var eredmeny = result?.errorCode?.trim() ?: ""
        if (eredmeny == "") return App.szava("Érthetetlen válasz a pénztárgéptől")

        // Fills the driver's own list lazily on first use.
        if (priorcash.hibalista.isEmpty()) priorcash.initialize()

        // For "F003" with data "qty", the result is "F003 - " plus the translated text plus "
        // (qty)". Data equal to the text, ignoring case, is not repeated, and data is cut at 200
        // characters. An unknown code gives just the code plus data.
        var defkiir = hibakodok[eredmeny]?.let { App.szava(it) } ?: priorcash.hibalista[eredmeny] ?: ""
        val priorkiir = (result?.data ?: "").trim().take(200)
        if (defkiir != "") eredmeny += " - " + defkiir
        if (priorkiir != "" && !priorkiir.equals(defkiir, true)) eredmeny += " (" + priorkiir + ")"

        return eredmeny
    }



    //értelmezi a kérés során fellépett kivételt
    fun kivetelszoveg(ex: Throwable?): String
    {
        if (ex == null) return ""
        val port = App.beallitasok?.ertek("vonalkodpenztarport") ?: ""

        // This check comes before the type checks and reads only the stored setting, so any
        // IOException with no configured address yields the missing-address text.
        if (port.trim() == "" && ex is IOException) return App.szava("Nincs beállítva a pénztárgép címe")
        return when (ex)
        {
            is ConnectException -> App.szava("A pénztárgép driver nem érhető el") + " (" + port + ")"
            is SocketTimeoutException -> App.szava("A pénztárgép nem válaszolt időben") + " (" + port + ")"
            is UnknownHostException, is NoRouteToHostException -> App.szava("A pénztárgép címe nem érhető el") + " (" + port + ")"
            is FileNotFoundException -> App.szava("A pénztárgép driver nem ismeri a parancsot")
            is SAXException -> App.szava("Érthetetlen válasz a pénztárgéptől")
            else -> ex.message ?: ex.toString()
        }
    }


    //hibaüzenet kiírása - ugyanazt az üzenetet 5 másodpercen belül nem jelzi újra
    private var utolsojelzes = ""
    private var utolsojelzesido = 0L
    fun hibajelzes(szoveg: String)
    {
        try
        {
            synchronized(this)
            {
                val idopont = System.currentTimeMillis()
                // The lock covers only the compare-and-store; the message is shown outside it. The
                // time is reset only when a message is shown, so the same text every 3 s appears
                // at 0, 6, 12 s, while alternating texts are always shown.
                if (szoveg == utolsojelzes && idopont - utolsojelzesido < 5000) return
                utolsojelzes = szoveg
                utolsojelzesido = idopont
            }
            App.uzenet(priorcash.getcurrentwindow(), szoveg, null)
        }
        catch (ex: Exception)
        {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }


    //naplótípusok listája (mappa és megjelenített név)
    fun naplotipusok():List<Pair<String, String>>
    {
        // Folders are relative to filesDir; the labels are translated.
        val lista = listOf(
            "eprlogs" to (App.szava("Pénztárgép napló") + " (Prior Cash 10.0)"),
            "prlogs" to (App.szava("Pénztárgép napló") + " (Prior Cash)"),
            "aee/log" to App.szava("AEE driver napló"))

        //csak azokat mutatjuk, amikhez van is naplófájl
        return lista.filter { naplofajlok(it.first).isNotEmpty() }
    }


    //egy mappa nem üres naplófájljainak listája, a legújabbal kezdve
    fun naplofajlok(mappa: String): List<File>
    {
        // listFiles returns null for a missing folder, which becomes an empty list. Kept are
        // non-empty .txt files and names starting with aeedriver.log, newest modification first.
        return File(App.context.filesDir, mappa).listFiles().orEmpty()
            .filter { it.isFile && it.length() > 0 && (it.name.endsWith(".txt") || it.name.startsWith("aeedriver.log")) }

            .sortedByDescending { it.lastModified() }
    }


    //naplófájl megjelenített neve, a méretével együtt
    fun naplofajlnev(f: File): String
    {
        // Size is rounded up to whole KB with a minimum of 1: 0 or 1 byte shows 1 KB, 1025 bytes
        // shows 2 KB.
        val meret = "  (" + max(1L, (f.length() + 1023) / 1024) + " KB)"
        val nev = f.name.removeSuffix(".txt")
        // Daily logs named as eight digits plus .txt show as "yyyy.MM.dd". Other files keep their
        // full name followed by the last-modified time.
        if (nev.length == 8 && nev.all { it.isDigit() })
        {
            val ev = nev.substring(0, 4)
            val ho = nev.substring(4, 6)
            val nap = nev.substring(6)
            return ev + "." + ho + "." + nap + meret
        }
        return f.name + "  " + SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US).format(Date(f.lastModified())) + meret
    }


    //a választott naplófájl kimentése - Android 10-től a Letöltések közé,
    ////korábban az alkalmazás saját külső Letöltések mappájába
    @Throws(Exception::class)
    fun naplomentes(mappa: String, f: File): String
    {
        val kotojel =
            if (mappa == "prlogs") "prlog_"
            else if (mappa == "eprlogs") "eprlog_" else ""
        // The folder prefix keeps equally named files from different folders apart. For example,
        // "x.txt" from prlogs becomes "ixsavan_prlog_x.txt", and aeedriver.log becomes
        // "ixsavan_aeedriver.log.txt".
        val nev = "ixsavan_" + kotojel + f.name + (if (!f.name.endsWith(".txt")) ".txt" else "")

        val context = App.context
        // From Android 10 the file is inserted into the shared MediaStore Downloads collection.
        // Older versions copy into the app-specific external Downloads folder, overwriting a file
        // with the same name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            val values = ContentValues()
            values.put(MediaStore.Downloads.DISPLAY_NAME, nev)
            values.put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)

            // A null Uri or stream from the content resolver becomes an exception with a
            // translated message, which the caller must handle.
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: throw Exception(App.szava("A fájl nem hozható létre"))
            val os = context.contentResolver.openOutputStream(uri) ?: throw Exception(App.szava("A fájl nem hozható létre"))
            os.use { os -> f.inputStream().use { input -> input.copyTo(os) } }
            return Environment.DIRECTORY_DOWNLOADS + "/" + nev
        }
        else
        {
            val lokalis = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: throw Exception(App.szava("A fájl nem hozható létre"))
            val fcel = File(lokalis, nev)
            f.copyTo(fcel, true)
            return fcel.absolutePath
        }
    }


    //üzenet hozzáfűzése a mappa napi (yyyyMMdd.txt) naplófájljához, szükség esetén létrehozva a mappát
    fun naplo(mappa: String, uzenet: String)
    {
        try
        {
            val mappadir = File(App.context.filesDir, mappa)
            if (!mappadir.exists()) mappadir.mkdirs()
            // Each message becomes one CRLF-terminated line in the file for the device's current
            // day. A failed mkdirs surfaces in appendText and, like every error here, is only
            // reported, so logging never throws into the caller.
            File(mappadir, SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()) + ".txt").appendText(uzenet + "\r\n")
        }
        catch (ex: Exception)
        {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }


}
