/*
 * Polls a licence server every minute and, when it asks for a deletion, wipes this terminal's
 * local data on a background thread. figyelindit starts one daemon scheduler that calls figyel.
 * figyel sends an "ellenoriz" POST through felhohivas and calls kezel("felho") when the JSON field
 * torles is 1. kezel can also be called directly. The folyik flag lets only one wipe run at a time
 * and makes figyel skip its check while a wipe is running. vegrehajt sends an acknowledgement,
 * stops sync, unregisters from the local server, deletes the cloud registration, backs up the
 * database if unsent orders remain, drops every table but settings, then calls App.ujraindit.
 */
package hu.ixsavan.fruitmobil

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

object geptorles {
    // 1, amíg egy törlés fut
    private val folyik = AtomicInteger(0)
    private var figyelo: ScheduledExecutorService? = null
    private val figyelfut = AtomicInteger(0)

    @Synchronized
    fun figyelindit() {
        // Repeated calls do nothing, because figyelo is only ever set here and is never cleared.
        if (figyelo != null) return
        val ütemező = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "geptorles").apply { isDaemon = true }
        }
        figyelo = ütemező
        // percenkénti ellenőrzés, az első 60 mp múlva
        ütemező.scheduleWithFixedDelay({ figyel() }, 60, 60, TimeUnit.SECONDS)
    }

    private fun figyel() {
        // egyszerre csak egy ellenőrzés fut
        if (figyelfut.getAndSet(1) == 1) return
        try {
            val beallitasok = App.beallitasok ?: return
            // törlés közben nem kérdez
            if (folyik.get() == 1) return
            val apikey = beallitasok.ertek("apikey")
            val serverip = beallitasok.ertek("serverip")
            // beállítatlan gépen nincs mit kérdezni
            if (apikey == "" || serverip == "" || App.gepid <= 0) return
            val v = felhohivas("ixsavan30/geptorles.php",
                "apikey=" + URLEncoder.encode(apikey, "UTF-8") + "&muvelet=ellenoriz", 10000)
            // A reply that is not JSON throws and is swallowed below. A missing torles field reads
            // as 0.
            val torles = JSONObject(v).optInt("torles", 0)
            if (torles == 1) kezel("felho")
        } catch (t: Throwable) {
            // a hibát elnyeli, a következő kör újra próbálja
        } finally {
            figyelfut.set(0)
        }
    }

    fun kezel(honnan: String) {
        // The method returns at once. The wipe runs on a new daemon thread, and folyik is reset in
        // finally even if vegrehajt throws.
        if (folyik.getAndSet(1) == 1) return // már fut egy törlés
        Thread({
            try {
                vegrehajt(honnan)
            } catch (e: Exception) {
                globals.hiba("geptorles: " + e.message + globals.stacktrace(e))
            } finally {
                folyik.set(0)
            }
        }, "geptorles").apply { isDaemon = true }.start()
    }

    private fun vegrehajt(honnan: String) {
        var beallitasok = App.beallitasok ?: return
        val apikey = beallitasok.ertek("apikey")
        val serverip = beallitasok.ertek("serverip")
        val gepid = App.gepid
        // nyugta a felhőnek; hiba esetén csak naplóz
        try {
            // The acknowledgement goes out first with the default 15 s timeout. If it fails, the
            // error is logged and the wipe continues.
            felhohivas("ixsavan30/geptorles.php",
                "apikey=" + URLEncoder.encode(apikey, "UTF-8") + "&muvelet=terminal")
        } catch (e: Exception) {
            globals.hiba("geptorles nyugta (" + honnan + "): " + e.message)
        }
        // 1. leállítja a szinkront és lejelentkezik a szerverről
        if (serverip != "" && gepid > 0) {
            App.szinkronszerv?.SzinkronStop()
            // For this exact serverip value, sync is still stopped but no unregister request is
            // made.
            if (serverip != "vendor.example") {
                try {
                    val url = URL("http://" + serverip + ":4546/unregister/" + gepid + "/")
                    val con = url.openConnection() as HttpURLConnection
                    try {
                        con.requestMethod = "GET"
                        con.connectTimeout = 10000
                        con.readTimeout = 10000
                        // Reading the body makes the request complete, and the content is
                        // discarded. An error status throws from inputStream and is logged.
                        con.inputStream.use { it.readBytes() }
                    } finally {
                        con.disconnect()
                    }
                } catch (e: Exception) {
                    globals.hiba("geptorles unregister: " + e.message)
                }
            }
            // 2. a regisztráció törlése a felhőben
            try {
                felhohivas("ixsavan30/regtorles.php",
                    "apikey=" + URLEncoder.encode(apikey, "UTF-8"))
            } catch (e: Exception) {
                globals.hiba("geptorles regtorles: " + e.message)
            }
            // 3. megőrzendő beállítások
            val serial = beallitasok.ertek("serial")
            val anydeskproxy = beallitasok.ertek("anydeskproxy")
            val checkdb = adatbazis.kapcsolat()
            // 4. csak a settings tábla marad, a többi törlődik
            // 4a. ha maradt fel nem küldött forgalom, a teljes adatbázist menti
            var minthasonlo = false
            // A single row in any of these four tables whose syncfel is null or not 1 is enough to
            // trigger the backup.
            for (tmp in arrayOf("rendeles", "asztal_rendeles", "rendeles_szamlak", "rendeles_kifizetes")) {
                try {
                    val nincsfel = adatbazis.ExecuteScalarLong(checkdb,
                        "SELECT COUNT(*) FROM " + tmp + " WHERE syncfel IS NULL OR syncfel != 1")
                    if (nincsfel > 0) minthasonlo = true
                } catch (e: Exception) {
                    // a tábla hiányozhat
                }
            }
            if (minthasonlo) {
                // WAL ürítése a másolás előtt
                checkdb.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
                val regi = File(checkdb.path)
                // Dashes, colons, dots and spaces are removed from curtime's text so the result
                // can be used as a file name.
                val mentes = "etterem_torles" + globals.curtime().replace("-", "").replace(":", "")
                    .replace(".", "").replace(" ", "")
                // The true argument means an existing backup with the same name is overwritten.
                regi.copyTo(File(regi.getParentFile(), mentes + ".db"), true)
                globals.hiba("geptorles: a fel nem küldött forgalom miatt az adatbázis mentve: " + mentes + ".db")
            }

            // If any DROP or INSERT throws, endTransaction rolls back without
            // setTransactionSuccessful. The exception then reaches kezel's catch, so serverip is
            // not cleared and no restart happens.
            checkdb.beginTransaction()
            try {
                for (tabla in App.gettablak()) {
                    if (tabla != "settings") checkdb.execSQL("DROP TABLE IF EXISTS " + tabla)
                }
                checkdb.execSQL("DELETE FROM settings")
                for ((key, value) in listOf(
                    "apikey" to apikey,
                    "serial" to serial,
                    "anydeskproxy" to anydeskproxy,
                )) {
                    // Only these three saved values are written back, so every other setting is
                    // lost.
                    adatbazis.ExecuteNonQuery(checkdb, "INSERT INTO settings (var, value) VALUES (?, ?)", key, value)
                }
                checkdb.setTransactionSuccessful()
            } finally {
                checkdb.endTransaction()
            }
            // This runs only after the commit has succeeded.
            beallitasok.put("serverip", "")
            App.ujraindit()
        }
    }

    /**
     * Sends a form-encoded POST to App.licencszerver plus vegpont and encodes both the request and
     * the reply with App.cp1252. idokorlat sets both timeouts in milliseconds. Network and HTTP
     * errors are thrown to the caller.
     */
    private fun felhohivas(vegpont: String, data: String, idokorlat: Int = 15000): String {
        val url = URL(App.licencszerver + vegpont)
        val con = url.openConnection() as HttpURLConnection
        try {
            con.requestMethod = "POST"
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            con.connectTimeout = idokorlat
            con.readTimeout = idokorlat
            con.doOutput = true
            con.outputStream.use { it.write(data.toByteArray(App.cp1252)) }
            val valasz = con.inputStream.use { it.readBytes() }
            return String(valasz, App.cp1252)
        } finally {
            con.disconnect()
        }
    }
}
