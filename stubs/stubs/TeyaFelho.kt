// Stand-in for the Teya card-terminal cloud (api.teya.com poslink: payment requests, poll, cancel,
// refund) and its token service (identity.cloud.saltpay.co oauth-token): a device stand-in whose
// "terminal" is tapped after a set number of polls. The app reaches it through the settings teyacim and
// teyatokencim (teyahttp.cim); beallit(...) gives the settings that pair the app with it.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class TeyaFelho(
    @Volatile var accessToken: String = "teya-access-1",
    @Volatile var refreshToken: String = "teya-refresh-1",
    val clientId: String = "teya-client",
    val clientSecret: String = "teya-secret",
    val storeId: String = "teya-store-1",
    val terminalId: String = "teya-terminal-1",
) : AutoCloseable {
    /** One payment request as the app sent it (keres) and as the terminal has got with it. */
    class Fizetes(val id: String, val keres: JsonObject) {
        @Volatile var status = "PENDING"
        @Volatile var statusReason: String? = null
        @Volatile var lekerdezesek = 0
        @Volatile var tip = keres.getAsJsonObject("requested_amount")?.get("tip")?.asInt ?: 0
        val osszeg = keres.getAsJsonObject("requested_amount")?.get("amount")?.asInt ?: 0
        val transactionId = UUID.randomUUID().toString()
        val gatewayPaymentId = UUID.randomUUID().toString()
        val createdAt = Instant.now().toString()
    }

    class Visszaterites(val amount: Int, val gatewayPaymentId: String, val transactionId: String, val status: String)

    private val szerver = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val gson = Gson()
    val cim: String get() = "http://127.0.0.1:${szerver.address.port}/"
    /** "METHOD path" of every request, in order. */
    val keresek = CopyOnWriteArrayList<String>()
    val fizetesek = CopyOnWriteArrayList<Fizetes>()
    val visszateritesek = CopyOnWriteArrayList<Visszaterites>()
    /** Cancels received (payment request ids). */
    val megszakitasok = CopyOnWriteArrayList<String>()
    @Volatile var tokenfrissitesek = 0
    /** At this poll the card is tapped: the request becomes SUCCESSFUL (or FAILED, see elutasitas). */
    @Volatile var lekerdezesSikerig = 2
    /** When set, the tap fails: status FAILED with this status_reason; refunds answer FAILED too. */
    @Volatile var elutasitas: String? = null
    /** Tip entered on the terminal (whole units as the request carries them); null keeps the requested tip. */
    @Volatile var terminalBorravalo: Int? = null
    /** This many polls answer 503 first, as a passing network fault would. */
    @Volatile var hibasLekerdezesek = 0
    /** False: a refresh keeps the refresh token and its reply carries none, as OAuth allows. */
    @Volatile var ujRefreshToken = true

    init {
        szerver.createContext("/") { ex ->
            try {
                val torzs = String(ex.requestBody.readAllBytes(), Charsets.UTF_8)
                val ut = ex.requestURI.path
                keresek.add(ex.requestMethod + " " + ut)
                when {
                    ut == "/oauth/v2/oauth-token" && ex.requestMethod == "POST" -> token(ex, torzs)
                    ex.getRequestHeaders().getFirst("Authorization") != "Bearer $accessToken" ->
                        valasz(ex, 401, hiba("UNAUTHORIZED", "Invalid or expired access token"))
                    ut == "/poslink/v1/payment-requests" && ex.requestMethod == "POST" -> letrehoz(ex, torzs)
                    ut.startsWith("/poslink/v1/payment-requests/") && ex.requestMethod == "GET" ->
                        lekerdez(ex, ut.substringAfterLast('/'))
                    ut.startsWith("/poslink/v2/payment-requests/") && ex.requestMethod == "PATCH" ->
                        megszakit(ex, ut.substringAfterLast('/'), torzs)
                    ut == "/poslink/v1/refunds" && ex.requestMethod == "POST" -> visszaterit(ex, torzs)
                    else -> valasz(ex, 404, hiba("NOT_FOUND", ex.requestMethod + " " + ut))
                }
            } catch (e: Exception) {
                valasz(ex, 400, hiba("BAD_REQUEST", e.toString()))
            }
        }
        szerver.start()
    }

    private fun token(ex: HttpExchange, torzs: String) {
        val basic = "Basic " + Base64.getEncoder().encodeToString("$clientId:$clientSecret".toByteArray(Charsets.ISO_8859_1))
        if (ex.requestHeaders.getFirst("Authorization") != basic)
            return valasz(ex, 401, """{"error":"invalid_client","error_description":"Client authentication failed"}""")
        val mezok = torzs.split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (mezok["grant_type"] != "refresh_token" || mezok["refresh_token"] != refreshToken)
            return valasz(ex, 400, """{"error":"invalid_grant","error_description":"Invalid refresh token"}""")
        tokenfrissitesek++
        accessToken = "teya-access-" + (tokenfrissitesek + 1)
        if (ujRefreshToken) refreshToken = "teya-refresh-" + (tokenfrissitesek + 1)
        valasz(ex, 200, gson.toJson(mapOf("access_token" to accessToken, "token_type" to "Bearer", "expires_in" to 3600) +
            (if (ujRefreshToken) mapOf("refresh_token" to refreshToken) else emptyMap())))
    }

    private fun letrehoz(ex: HttpExchange, torzs: String) {
        val k = gson.fromJson(torzs, JsonObject::class.java)
        fun s(n: String) = k.get(n)?.takeIf { !it.isJsonNull }?.asString
        val hianyzo = listOf("epos_instance_id", "merchant_reference", "store_id", "terminal_id", "transaction_type")
            .firstOrNull { s(it).isNullOrEmpty() }
        val hibas = when {
            hianyzo != null -> hiba("VALIDATION_ERROR", "$hianyzo is required")
            s("store_id") != storeId -> hiba("STORE_NOT_FOUND", "Unknown store_id")
            s("terminal_id") != terminalId -> hiba("TERMINAL_NOT_FOUND", "Unknown terminal_id")
            s("transaction_type") != "SALE" -> hiba("VALIDATION_ERROR", "Unsupported transaction_type")
            (k.getAsJsonObject("requested_amount")?.get("amount")?.asInt ?: 0) <= 0 -> hiba("VALIDATION_ERROR", "amount must be positive")
            else -> null
        }
        if (hibas != null) return valasz(ex, 400, hibas)
        val f = Fizetes(UUID.randomUUID().toString(), k)
        fizetesek.add(f)
        valasz(ex, 201, gson.toJson(mapOf("payment_request_id" to f.id)))
    }

    private fun lekerdez(ex: HttpExchange, id: String) {
        val f = fizetesek.firstOrNull { it.id == id } ?: return valasz(ex, 404, hiba("NOT_FOUND", "Unknown payment request"))
        if (hibasLekerdezesek > 0) { hibasLekerdezesek--; return valasz(ex, 503, hiba("UNAVAILABLE", "Try again")) }
        // The card tap is simulated by counting polls, so the status only moves when the app
        // polls. With lekerdezesSikerig 2, poll 1 gives PENDING and poll 2 gives SUCCESSFUL. A
        // real terminal changes state when the card is presented, however often it is polled.
        synchronized(f) {
            f.lekerdezesek++
            when (f.status) {
                "CANCELLING" -> f.status = "CANCELLED"
                "PENDING", "IN_PROGRESS" ->
                    if (f.lekerdezesek < lekerdezesSikerig) f.status = if (f.lekerdezesek == 1) "PENDING" else "IN_PROGRESS"
                    else if (elutasitas != null) { f.status = "FAILED"; f.statusReason = elutasitas }
                    else { f.status = "SUCCESSFUL"; terminalBorravalo?.let { f.tip = it } }
            }
        }
        valasz(ex, 200, gson.toJson(allapot(f)))
    }

    private fun megszakit(ex: HttpExchange, id: String, torzs: String) {
        val f = fizetesek.firstOrNull { it.id == id } ?: return valasz(ex, 404, hiba("NOT_FOUND", "Unknown payment request"))
        if (gson.fromJson(torzs, JsonObject::class.java)?.get("status")?.asString != "CANCELLING")
            return valasz(ex, 400, hiba("VALIDATION_ERROR", "status must be CANCELLING"))
        megszakitasok.add(id)
        synchronized(f) {
            if (f.status != "PENDING" && f.status != "IN_PROGRESS")
                return valasz(ex, 400, hiba("INVALID_STATUS", "Payment request is " + f.status))
            f.status = "CANCELLING"
            f.statusReason = "Cancelled by the EPOS"
        }
        valasz(ex, 200, gson.toJson(allapot(f)))
    }

    private fun visszaterit(ex: HttpExchange, torzs: String) {
        val k = gson.fromJson(torzs, JsonObject::class.java)
        val gp = k.get("gateway_payment_id")?.takeIf { !it.isJsonNull }?.asString
        val amount = k.get("amount")?.asInt ?: 0
        if (fizetesek.none { it.gatewayPaymentId == gp && it.status == "SUCCESSFUL" })
            return valasz(ex, 400, hiba("PAYMENT_NOT_FOUND", "No successful payment with this gateway_payment_id"))
        if (amount <= 0) return valasz(ex, 400, hiba("VALIDATION_ERROR", "amount must be positive"))
        // The refund amount is not compared with the payment's amount, and repeated refunds of one
        // payment are all accepted. The outcome is final at once: SUCCESSFUL, or FAILED while
        // elutasitas is set.
        val v = Visszaterites(amount, gp!!, UUID.randomUUID().toString(), if (elutasitas == null) "SUCCESSFUL" else "FAILED")
        visszateritesek.add(v)
        valasz(ex, 200, gson.toJson(mapOf("id" to UUID.randomUUID().toString(), "status" to v.status,
            "transaction_id" to v.transactionId, "gateway_payment_id" to v.gatewayPaymentId)))
    }

    private fun allapot(f: Fizetes): Map<String, Any?> {
        val m = linkedMapOf<String, Any?>("payment_request_id" to f.id, "status" to f.status,
            "epos_instance_id" to f.keres.get("epos_instance_id")?.asString,
            "merchant_reference" to f.keres.get("merchant_reference")?.asString,
            "store_id" to storeId, "terminal_id" to terminalId, "transaction_type" to "SALE",
            "created_at" to f.createdAt, "updated_at" to Instant.now().toString(),
            "requested_amount" to mapOf("amount" to f.osszeg - (f.keres.getAsJsonObject("requested_amount")?.get("tip")?.asInt ?: 0) + f.tip,
                "currency" to f.keres.getAsJsonObject("requested_amount")?.get("currency")?.asString, "tip" to f.tip))
        if (f.statusReason != null) m["status_reason"] = f.statusReason
        if (f.status == "SUCCESSFUL") {
            m["transaction_id"] = f.transactionId
            m["gateway_payment_id"] = f.gatewayPaymentId
            // Every successful payment carries the same fixed card details and authorisation code,
            // where a real terminal reports those of the card actually used.
            m["metadata"] = mapOf("payment_method_details" to mapOf("response_code" to "00", "authorisation_code" to "A1B2C3",
                "application_id" to "A0000000041010", "card" to mapOf("last4" to "4242", "brand" to "mastercard")))
        }
        return m
    }

    private fun hiba(kod: String, leiras: String) = gson.toJson(mapOf("error_code" to kod, "error_description" to leiras))

    private fun valasz(ex: HttpExchange, kod: Int, szoveg: String) {
        val b = szoveg.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(kod, if (b.isEmpty()) -1 else b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    /**
     * The settings that point the app at this stand-in and pair it (write them into table settings /
     * App.beallitasok). teyatokentime 0 makes globals.teyarefresh refresh the token on first use.
     */
    fun beallitasok(): Map<String, String> = mapOf("teyacim" to cim, "teyatokencim" to cim, "saltpayvisa" to "2",
        "teyaatoken" to accessToken, "teyartoken" to refreshToken, "teyaclient_id" to clientId,
        "teyaclient_secret" to clientSecret, "teyastore_id" to storeId, "teyaterminal_id" to terminalId, "teyatokentime" to "0")

    override fun close() = szerver.stop(0)
}
