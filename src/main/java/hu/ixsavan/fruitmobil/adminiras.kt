package hu.ixsavan.fruitmobil

import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object adminiras
{
    private val gson = Gson()

    /**
     * Paraméteres utasítások küldése a FruitServernek; a ?-ek helyére @p0, @p1, ... kerül.
     */
    fun kuld(utasitasok: List<szamlastornomunka.utasitas>) {
        val lista = utasitasok.map { u ->
            var n = 0
            utasitasjson(Regex("\\?").replace(u.sql) { "@p${n++}" }, u.parameterek)
        }
        post("adminiras", gson.toJson(keres(lista)))
    }

    private class keres(val utasitasok: List<utasitasjson>)

    private class utasitasjson(val sql: String, val parameterek: List<String?>)

    private class idozitettvalasz(val aktivalt: List<Long>?)

    /**
     * A szerver által aktivált időzített rendelések azonosítói; üres lista, ha nincs ilyen.
     */
    fun idozitettaktival(): List<Long> {
        val valasz = post("idozitettaktival", "{}")
        return gson.fromJson(valasz, idozitettvalasz::class.java)?.aktivalt ?: emptyList()
    }

    /**
     * POST a FruitServer adott végpontjára; a teljes választ adja vissza, hiba esetén IOException.
     */
    private fun post(ut: String, torzs: String): String
    {
        val beallitasok = App.beallitasok ?: throw IllegalStateException("$ut: nincs beállítás")
        val kapcsolat = URL("http://${beallitasok.ertek("serverip")}:4546/$ut/${App.gepid}").openConnection() as HttpURLConnection
        try {
            kapcsolat.requestMethod = "POST"
            kapcsolat.connectTimeout = 5000
            kapcsolat.readTimeout = 60000
            kapcsolat.doOutput = true
            kapcsolat.setRequestProperty("apikey", beallitasok.ertek("apikey"))
            kapcsolat.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            kapcsolat.outputStream.use { i -> i.write(torzs.toByteArray(Charsets.UTF_8)) }
            val kod = kapcsolat.responseCode
            val valasz = (if (kod >= 400) kapcsolat.errorStream else kapcsolat.inputStream)?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            // Ha a válasz nem JSON, a FruitServer még nem ismeri a végpontot.
            if (kod != 200) throw IOException("$ut: HTTP $kod $valasz")
            if (!valasz.trimStart().startsWith("{")) throw IOException("$ut: a FruitServer még nem ismeri a végpontot (frissíteni kell)")
            return valasz
        }
        finally {
            kapcsolat.disconnect()
        }
    }
}
