package hu.ixsavan.fruitmobil

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL

// HttpURLConnection alapú kérések a Teya API-hoz.
object teyahttp {

    class valasz(val kod: Int, val szoveg: String) {
        val sikeres: Boolean get() = kod in 200..299
    }

    /**
     * serializeNulls writes null fields as JSON null instead of omitting them.
     */
    val gson: Gson = GsonBuilder()
        .serializeNulls()
        .create()

    // A Teya felhő és a token szolgáltatás alapcíme beállítással cserélhető; üres beállításnál a
    // kódba írt cím marad.
    private val alapcimek = listOf(
        "https://api.teya.com/" to "teyacim",
        "https://identity.cloud.saltpay.co/" to "teyatokencim"
    )

    // A kódba írt cím alapját a beállított címre cseréli: teyacim = "http://10.0.0.5:8099" mellett
    // a https://api.teya.com/poslink/v1/refunds kérés a http://10.0.0.5:8099/poslink/v1/refunds
    // címre megy.
    fun cim(uri: String): String {
        for ((alap, kulcs) in alapcimek) {
            val uj = App.beallitasok?.ertek(kulcs) ?: ""
            if (uj != "" && uri.startsWith(alap)) return uj.trimEnd('/') + "/" + uri.substring(alap.length)
        }
        return uri
    }

    // Szinkron HTTP kérés. Hívni csak háttérszálról szabad (NetworkOnMainThread!).
    fun keres(metodus: String, uri: String, tartalomtipus: String?, adat: String?, auth: String?, idotullepes: Int): valasz {
        val kc = (URL(cim(uri)).openConnection() as HttpURLConnection)
        try {
            metodusbeallit(kc, metodus)
            kc.connectTimeout = idotullepes
            kc.readTimeout = idotullepes
            kc.useCaches = false
            kc.setRequestProperty("Cache-Control", "no-cache")
            if (tartalomtipus != null) {
                kc.setRequestProperty("Content-Type", tartalomtipus)
            }
            if (auth != null) {
                kc.setRequestProperty("Authorization", auth)
            }
            if (adat != null) {
                kc.doOutput = true
                // The body must be written before responseCode, which sends the request.
                kc.outputStream.use { it.write(adat.toByteArray(Charsets.UTF_8)) }
            }
            val kod = kc.responseCode
            // Bodies of 4xx/5xx responses come from errorStream, which may be null and then gives
            // "".
            val stream = if (kod < 400) kc.inputStream else kc.errorStream
            val szoveg = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return valasz(kod, szoveg)
        } finally {
            kc.disconnect()
        }
    }

    // Ha a setRequestMethod ProtocolException-t dob, reflection-nel írjuk a method mezőt,
    // és ha a kapcsolatnak van delegate-je, azon is beállítjuk.
    private fun metodusbeallit(kc: HttpURLConnection, metodus: String) {
        try {
            kc.requestMethod = metodus
            return
        } catch (e: ProtocolException) {
            // HttpURLConnection rejects methods outside its fixed list (e.g. PATCH), so the field
            // is written directly.
            val mezo = HttpURLConnection::class.java.getDeclaredField("method")
            mezo.isAccessible = true
            mezo.set(kc, metodus)
            var osztaly: Class<*>? = kc.javaClass
            // Walks up the class chain and stops at the first class declaring "delegate". If none
            // declares it, only the outer object is set.
            while (osztaly != null) {
                try {
                    val df = osztaly!!.getDeclaredField("delegate")
                    df.isAccessible = true
                    val delegate = df.get(kc)
                    if (delegate is HttpURLConnection) {
                        mezo.set(delegate, metodus)
                    }
                    break
                } catch (e2: NoSuchFieldException) {
                    osztaly = osztaly.superclass
                }
            }
        }
    }

    // Emberi hibaüzenet (JSON error_code/error és error_description mezőből), hiba esetén
    fun hibaszoveg(v: valasz, kodok: Set<Int> = setOf(400, 401)): String {
        var szoveg = v.szoveg.trim()
        try {
            // JSON is parsed only for status codes in kodok, e.g.
            // {"error_code":"X","error_description":"Y"} gives "X Y".
            if (v.kod in kodok) {
                val e = gson.fromJson(v.szoveg, teyaerrorvalasz::class.java)
                if (e != null) {
                    val forras = e.error_code ?: e.error ?: ""
                    val rendes = (forras + " " + (e.error_description ?: "")).trim()
                    if (rendes != "") szoveg = rendes
                }
            }
        } catch (e: Exception) {
            // ha nem JSON jött vissza, marad az eredeti szöveg
        }
        // An empty body becomes e.g. "HTTP 503".
        if (szoveg == "") szoveg = "HTTP " + v.kod
        if (v.kod == 401) szoveg = App.szava("A Teya párosítás érvénytelen, párosítsa újra!") + "\n(" + szoveg + ")"
        return szoveg
    }
}
