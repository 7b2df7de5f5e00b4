package hu.ixsavan.fruitmobil

import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Adatforrás, amely az SQL-utasításokat HTTP-n a FruitServer adminlekerdezes végpontjára
 * küldi. Az egy példányból küldött kéréseket a [munkamenet] azonosító köti össze.
 */
class szerverforras(
    private val serverip: String,
    private val apikey: String
) : adatforras() {

    override val mysql = true

    // A szerver-oldali munkamenet azonosítója, minden kérésben elküldve.
    private val munkamenet = UUID.randomUUID().toString()

    private val gson = Gson()

    // Igaz, ha a munkamenet lezáró kérése már elment (köteg vagy close), így a close nem küldi újra.
    @Volatile private var lezarva = false

    private class keres(val munkamenet: String, val utasitasok: List<utasitas>, val vege: Boolean)
    private class utasitas(val sql: String, val lekerdezes: Boolean)
    private class valasz(val eredmenyek: List<List<Map<String, String>>>?, val hiba: String?)

    /** Egy köteg utasítás egy kérésben a gépre küldése, sorrendben; a kérés a munkamenetet
     *  is lezárja. Bármely hibára kivételt dob. */
    fun kotegfuttat(lista: List<Pair<String, Boolean>>): List<List<Map<String, String>>> {
        lezarva = true
        return kuld(lista.map { utasitas(it.first, it.second) }, vege = true)
    }

    private fun kuld(utasitasok: List<utasitas>, vege: Boolean): List<List<Map<String, String>>> {
        val kapcsolat = (URL("http://$serverip:4546/adminlekerdezes/${App.gepid}")
            .openConnection()) as HttpURLConnection
        try {
            kapcsolat.requestMethod = "POST"
            kapcsolat.connectTimeout = 5000
            kapcsolat.readTimeout = 60000
            kapcsolat.doOutput = true
            kapcsolat.setRequestProperty("apikey", apikey)
            kapcsolat.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            kapcsolat.outputStream.use { it.write(gson.toJson(keres(munkamenet, utasitasok, vege)).toByteArray(Charsets.UTF_8)) }

            val statusz = kapcsolat.responseCode
            val torzs = (if (statusz >= 400) kapcsolat.errorStream else kapcsolat.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            if (statusz != 200) throw IOException("adminlekerdezes: HTTP $statusz $torzs")
            // Régi szerver nem JSON-nal válaszol erre a végpontra
            if (!torzs.trimStart().startsWith("{")) {
                throw IOException("adminlekerdezes: a FruitServer még nem ismeri a végpontot (frissíteni kell)")
            }
            val v = gson.fromJson(torzs, valasz::class.java)
            v.hiba?.let { throw IOException("adminlekerdezes: $it") }
            return v.eredmenyek ?: emptyList()
        } finally {
            kapcsolat.disconnect()
        }
    }

    override fun exec(sql: String) { kuld(listOf(utasitas(sql, false)), vege = false) }

    override fun query(sql: String) = kuld(listOf(utasitas(sql, true)), vege = false).firstOrNull() ?: emptyList()

    override fun close() {
        if (lezarva) return
        lezarva = true
        try { kuld(emptyList(), vege = true) } catch (e: Exception) {}
    }
}
