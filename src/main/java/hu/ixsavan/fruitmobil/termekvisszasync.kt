/*
 * Mirrors product return counts from a local server into the termekvissza map, which a daemon
 * thread started with indit polls. Each second the thread advances kellvisszaszinkronszamlalo and,
 * depending on the state in kellvisszaszinkron, calls termekvisszaszinkron. That call resets both
 * values, copies the server list into the map and asks the active termekfelutes screen to refresh
 * when a value changed. valtozas edits counts locally and mentes posts a list; both set state 2,
 * which szinkronutan turns into a fetch on the next tick.
 */
package hu.ixsavan.fruitmobil

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object termekvisszasync {
    private var fut: Boolean = false
    @Volatile var kellvisszaszinkron = 0 // 2: helyi változás volt, a következő szinkron után azonnal lekérdezünk a szerverről...
                                             // 1: szinkron után gyakrabban (10 mp) nézünk rá a szerverre...
                                             // 0: semmi eltérés, ezért ritkábban (30 mp) nézünk rá a szerverre...
    @Volatile var kellvisszaszinkronszamlalo = 0

    // termekid -> termekvisszadarab, a szerverről kapott és helyben módosított értékek
    val termekvissza = ConcurrentHashMap<Long, Int>()

    /**
     * Starts the polling thread only once; later calls return at once. As a daemon, the thread
     * does not keep the process alive, and it ends only when interrupted.
     */
    fun indit() {
        if (fut) return
        fut = true
        Thread({
            while(true){
                try{
                    Thread.sleep(1000)
                    // State 1 polls about every 11 seconds: the counter climbs from 0 to 10 over
                    // ten ticks and the eleventh tick syncs. If szinkronutan preset the counter to
                    // 30, the first tick syncs straight away.
                    if(kellvisszaszinkron == 1){
                        if(kellvisszaszinkronszamlalo < 10){
                            ++kellvisszaszinkronszamlalo
                        } else {
                            termekvisszaszinkron()
                        }
                    } else{
                        // States 0 and 2 both sync once the counter reaches 30, so roughly every
                        // 30 seconds.
                        ++kellvisszaszinkronszamlalo
                        if(kellvisszaszinkronszamlalo >= 30){
                            termekvisszaszinkron()
                        }
                    }
                } catch (e: InterruptedException) {
                    return@Thread
                } catch (e: Exception) {
                    // Any other failure is logged and the loop keeps running.
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }
        }, "termekvisszasync").apply {
            isDaemon = true
            start()
        }
    }

    fun helyiszerveres(): Boolean {
        return serverip() != null
    }

    private fun serverip(): String? {
        if (App.beallitasok == null) return null
        // A missing key, an empty value or vendor.example all count as having no local server.
        return if (App.beallitasok!!.containsKey("serverip")) App.beallitasok!!.ertek("serverip")?.takeUnless { it == "" || it == "vendor.example" } else null
    }

    class termekvisszatype(
        val termekid: Long,
        val termekvisszadarab: Int
    )

    // GET kérés a helyi szerver adott végpontjára, JSON tömb válasszal
    private fun lekerdez(vegpont: String, idotullepes: Int): List<termekvisszatype>? {
        val ip = serverip() ?: return null
        val urlString = "http://$ip:4546/$vegpont/"
        val kapcs = (URL(urlString).openConnection() as HttpURLConnection)
        try {
            kapcs.connectTimeout = idotullepes
            kapcs.readTimeout = idotullepes
            kapcs.setRequestProperty("Accept", "application/json")
            // Timeouts are in milliseconds. An error status makes inputStream throw, so the call
            // ends with an exception, not with null.
            val tomb = JSONArray(kapcs.inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
            val eredmeny = ArrayList<termekvisszatype>()
            for (i in 0 until tomb.length()) {
                // Elements that are not objects are skipped; a missing termekid or count becomes
                // 0.
                val obj = tomb.optJSONObject(i) ?: continue
                val termekid = obj.optLong("termekid", 0L)
                val termekvisszadarab = obj.optInt("termekvisszadarab", 0)
                eredmeny.add(termekvisszatype(termekid, termekvisszadarab))
            }
            return eredmeny
        } finally {
            kapcs.disconnect()
        }
    }

    fun termekvisszaszinkron() {
        try {
            // Both values are reset before the fetch, so a disabled feature, a missing server or a
            // failed request still waits the full 30 ticks before the next try.
            kellvisszaszinkronszamlalo = 0
            kellvisszaszinkron = 0
            if (App.beallitasok?.ertek("termekvissza") != "1") return
            // itt termekvissza szerint tuti futunk!
            var valtozas: Boolean = false
            val lista = lekerdez("termekvissza", 3000) ?: return
            for (rekord in lista) {
                val regi = termekvissza[rekord.termekid]
                if (regi == null || regi != rekord.termekvisszadarab) {
                    valtozas = true
                }
                // Server values overwrite local edits from valtozas, while products missing from
                // the answer keep their old entry.
                termekvissza[rekord.termekid] = rekord.termekvisszadarab
            }
            if (valtozas) {
                // The map is already updated, so with no active screen only the refresh is
                // skipped.
                val ac = termekfelutes.aktiv ?: return // aktivitás nem is aktív
                ac.runOnUiThread {
                    ac.termekvisszafrissit()
                }
            }
        }catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    // helyben módosítja a darabszámot (legalább 0), null ha nincs ilyen termék vagy ki van kapcsolva
    fun valtozas(termekid: Long, darabvaltozas: Int): Int? {
        if (App.beallitasok?.ertek("termekvissza") != "1") return null
        // Only products already received from the server can change. Example: a stored 3 with a
        // change of -5 stores and returns 0.
        val regi = termekvissza[termekid] ?: return null
        val ret = Math.max(0, regi + darabvaltozas)
        termekvissza[termekid] = ret
        kellvisszaszinkron = 2
        return ret
    }

    // mentés a helyi szerverre: true, ha a szerver "1"-gyel válaszolt
    fun mentes(munkanapid: Long, lista: List<visszatermektype>): Boolean {
        val ip = serverip() ?: return false
        // No request is made without a server or when munkanapid is -1. Network errors below are
        // not caught and reach the caller.
        if (munkanapid == -1L) return false
        val tomb = JSONArray()
        for (item in lista) {
            tomb.put(
                JSONObject()
                    .put("termekid", item.termekid)
                    .put("termeknev", item.termeknev)
                    .put("maxdarab", item.maxdarab)
            )
        }
        val jelenlegicsomag = JSONObject()
            .put("munkanapid", munkanapid)
            .put("visszatermeklist", tomb)
            .toString()
        val urlString = "http://$ip:4546/termekvisszamentes/"
        val kapcs = (URL(urlString).openConnection() as HttpURLConnection)
        try {
            kapcs.requestMethod = "POST"
            kapcs.doOutput = true
            kapcs.connectTimeout = 3000
            kapcs.readTimeout = 3000
            kapcs.setRequestProperty("Content-Type", "application/json")
            kapcs.outputStream.use { it.write(jelenlegicsomag.toByteArray(Charsets.UTF_8)) }
            val valasz = kapcs.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }.trim()
            // Any answer other than "1" after trimming counts as a failure and leaves the state
            // unchanged.
            if (valasz != "1") return false
            kellvisszaszinkron = 2
            return true
        } finally {
            kapcs.disconnect()
        }
    }

    /**
     * Must follow valtozas or mentes to turn their state 2 into an immediate fetch; without it,
     * state 2 waits the same 30 ticks as state 0.
     */
    fun szinkronutan() {
        if(kellvisszaszinkron == 2) kellvisszaszinkronszamlalo = 30 // helyi változás után a következő ütemben azonnal lekérdezünk
        kellvisszaszinkron = 1 // szinkron után gyakrabban ellenőrizzük a szervert
    }
}
