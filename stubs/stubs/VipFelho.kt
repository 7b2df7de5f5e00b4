// Stand-in for the vendor's loyalty (VIP) cloud (api30/vipegyenleg3.php, viptranzakcio3.php,
// viptransdata3.php, viptranspay3.php) and its clock (pos20/curtime.php). It keeps the transactions the
// app books and gives each customer's balance as the sum of them. The app reaches it through the system
// property fruitmobil.posfelho (App.posfelho); the venue's setting apikey must equal this apikey.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class VipFelho(val apikey: String = "vip-apikey", val dbid: Int = 1) : AutoCloseable {
    /**
     * A booked transaction. tranzakcioid is the app's id (null for a settlement through viptranspay3,
     * whose id the app sends under an empty key); eredeti is the settled transaction's id.
     */
    class Tranzakcio(val tranzakcioid: Long?, val ugyfelId: Long, val tipus: Int, val osszeg: Double, val penznem: Long,
                     val kiegyenlitendo: Int, val asztalrendelesId: Long, val datum: String, val eredeti: Long?, val mezok: Map<String, String>)

    private val szerver = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val gson = Gson()
    val cim: String get() = "http://127.0.0.1:${szerver.address.port}/"
    /** Path and form fields of every request, in order. */
    val keresek = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    val tranzakciok = CopyOnWriteArrayList<Tranzakcio>()
    private val nyitopenz = ConcurrentHashMap<Long, Double>()
    private val nyitopont = ConcurrentHashMap<Long, Double>()
    private val limitek = ConcurrentHashMap<Long, Double>()
    /** Bill details (termekgrid, afabontas) that viptransdata3 adds for a transaction id; the app's sync
     *  to the venue server brings them to the real cloud, so here a test supplies them. */
    val szamlareszletek = ConcurrentHashMap<Long, Map<String, Any>>()

    init {
        szerver.createContext("/") { ex ->
            try {
                val mezok = String(ex.requestBody.readAllBytes(), CP1252).split('&').filter { it.contains('=') }
                    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val ut = ex.requestURI.path
                keresek.add(ut to mezok)
                when {
                    ut.endsWith("/pos20/curtime.php") -> valasz(ex, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
                    mezok["apikey"] != apikey -> valasz(ex, if (ut.endsWith("vipegyenleg3.php") || ut.endsWith("viptransdata3.php")) "-1" else "Hibás apikey")
                    ut.endsWith("/api30/vipegyenleg3.php") -> egyenleg(ex, mezok["vipid"]!!.toLong())
                    ut.endsWith("/api30/viptranzakcio3.php") -> konyvel(ex, mezok)
                    ut.endsWith("/api30/viptransdata3.php") -> transdata(ex, mezok)
                    ut.endsWith("/api30/viptranspay3.php") -> fizet(ex, mezok)
                    else -> { ex.sendResponseHeaders(404, -1); ex.close() }
                }
            } catch (e: Exception) {
                valasz(ex, "Hiba: $e")
            }
        }
        szerver.start()
    }

    /** Seeds a customer's opening balance: VIP money, points and spending limit (leemeet). */
    fun ugyfel(ugyfelId: Long, penz: Double = 0.0, pont: Double = 0.0, limit: Double = 0.0): VipFelho {
        nyitopenz[ugyfelId] = penz; nyitopont[ugyfelId] = pont; limitek[ugyfelId] = limit
        return this
    }

    /** VIP money: opening + top-ups (2), gifts (14), balance clears (15, sent negative) - VIP payments (3). */
    fun penz(ugyfelId: Long): Double = (nyitopenz[ugyfelId] ?: 0.0) + tranzakciok.filter { it.ugyfelId == ugyfelId }.sumOf {
        when (it.tipus) { 2, 14, 15 -> it.osszeg; 3 -> -it.osszeg; else -> 0.0 }
    }

    /** Points: opening + credits earned on a bill (5) - points spent as discount (9). */
    fun pont(ugyfelId: Long): Double = (nyitopont[ugyfelId] ?: 0.0) + tranzakciok.filter { it.ugyfelId == ugyfelId }.sumOf {
        when (it.tipus) { 5 -> it.osszeg; 9 -> -it.osszeg; else -> 0.0 }
    }

    /** Spending limit: the last limit setting (16), else the seeded one. */
    fun limit(ugyfelId: Long): Double = tranzakciok.lastOrNull { it.ugyfelId == ugyfelId && it.tipus == 16 }?.osszeg ?: (limitek[ugyfelId] ?: 0.0)

    private fun egyenleg(ex: HttpExchange, vipid: Long) {
        val penz = kerek(penz(vipid)); val pont = kerek(pont(vipid))
        valasz(ex, gson.toJson(mapOf("vipid" to vipid, "egyenleg" to kerek(penz + pont), "vk_points" to pont, "vk_money" to penz,
            "leemeet" to limit(vipid), "dbid" to dbid)))
    }

    private fun konyvel(ex: HttpExchange, m: Map<String, String>) {
        val tipus = m["tranzakcio_tipus"]!!.toInt()
        if (tipus !in listOf(2, 3, 5, 9, 14, 15, 16)) return valasz(ex, "Ismeretlen tranzakcio_tipus: $tipus")
        val id = m["tranzakcioid"]!!.toLong()
        // an upload the app repeats is booked once
        if (tranzakciok.none { it.tranzakcioid == id })
            tranzakciok.add(Tranzakcio(id, m["ugyfel_id"]!!.toLong(), tipus, m["osszeg"]!!.replace(',', '.').toDouble(),
                m["vt_penznem"]?.toLongOrNull() ?: 0, m["kiegyenlitendo"]?.toIntOrNull() ?: 0,
                m["asztalrendeles_id"]?.toLongOrNull() ?: 0, most(), null, m))
        valasz(ex, "1")
    }

    private fun keres(m: Map<String, String>, etterem: String?): Tranzakcio? =
        if (etterem?.toIntOrNull() != dbid) null
        else tranzakciok.firstOrNull { it.tranzakcioid == m["tranzakcioid"]?.toLongOrNull() && it.asztalrendelesId == (m["asztalrendeles_id"]?.toLongOrNull() ?: 0) }

    private fun transdata(ex: HttpExchange, m: Map<String, String>) {
        val t = keres(m, m["etteremid"]) ?: return valasz(ex, "-1")
        valasz(ex, gson.toJson(linkedMapOf<String, Any>("tranzakcioid" to t.tranzakcioid!!, "asztalrendelesid" to t.asztalrendelesId,
            "szamla_vegosszeg" to t.osszeg, "datum" to t.datum) + (szamlareszletek[t.tranzakcioid] ?: emptyMap())))
    }

    private fun fizet(ex: HttpExchange, m: Map<String, String>) {
        val t = keres(m, m["eredetietteremid"]) ?: return valasz(ex, "Ismeretlen tranzakció")
        if (m["tran_tipus"] != "2") return valasz(ex, "Hibás tran_tipus")
        tranzakciok.add(Tranzakcio(null, t.ugyfelId, 2, m["osszeg"]!!.replace(',', '.').toDouble(), m["vt_penznem"]?.toLongOrNull() ?: 0,
            0, t.asztalrendelesId, most(), t.tranzakcioid, m))
        valasz(ex, "1")
    }

    private fun most() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    private fun kerek(x: Double) = Math.round(x * 100) / 100.0

    private fun valasz(ex: HttpExchange, szoveg: String) {
        val b = szoveg.toByteArray(CP1252)
        ex.responseHeaders.add("Content-Type", "text/html; charset=windows-1252")
        ex.sendResponseHeaders(200, if (b.isEmpty()) -1 else b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    /** Points the app at this server: sets fruitmobil.posfelho, which App.posfelho reads when App is first
     *  loaded; once App is loaded, assign App.posfelho = cim instead. */
    fun beallit(): VipFelho { System.setProperty("fruitmobil.posfelho", cim); return this }

    override fun close() = szerver.stop(0)

    private companion object { val CP1252 = charset("windows-1252") }
}
