// Stand-in for the Prior Cash fiscal register's driver: HTTP POST /Request and /Request2 as
// priorcashkozos.kuldes sends them (body "Command=" or "command=", then the commands joined by
// %01%01, each form-decoded; "&ver=v2" at the end for the newer protocol). It answers <Response> with
// ErrorCode, Status and Data/RequestLineN (ReceiptNo, LineText, UpdateState, ApNum, ReceiptData) as
// priorvalasz reads them, and keeps its own state: day open or closed, day (Z) and receipt counters,
// an open fiscal receipt or non-fiscal document. Command names it does not know (some are left empty
// in the app) are recorded and answered F000. The app reaches it through setting
// vonalkodpenztarport = cim.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class Penztargep(port: Int = 0, val apszam: String = "A12345678") : AutoCloseable {
    /** One request: its end point (Request or Request2), the raw body, the decoded commands, v2 or not. */
    class Keres(val vegpont: String, val torzs: String, val parancsok: List<String>, val v2: Boolean)
    /** A closed fiscal receipt (sale or storno): its number ("0001,0002") and commands. */
    class Nyugta(val szam: String, val parancsok: List<String>)

    private val szerver = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = szerver.address.port
    /** The value of setting vonalkodpenztarport. */
    val cim: String get() = "127.0.0.1:$port"

    val keresek = CopyOnWriteArrayList<Keres>()
    /** Every command received, decoded, in order. */
    val parancsok = CopyOnWriteArrayList<String>()
    val nyugtak = CopyOnWriteArrayList<Nyugta>()
    /** The text of each non-fiscal document (onfr ... cnfr) and card-data print (pcd). */
    val nemfiskalis = CopyOnWriteArrayList<String>()

    @Volatile var napnyitva = false
    @Volatile var zszam = 1
    @Volatile var nyugtaszam = 0
    /** The six status bytes sent back; non-zero bits become the app's status messages. */
    @Volatile var status = "00-00-00-00-00-00"
    /** When set, every command is answered with this error code. */
    @Volatile var hibakod: String? = null
    /** Busy: every command is answered F092. */
    var foglalt: Boolean
        get() = hibakod == "F092"
        set(v) { hibakod = if (v) "F092" else null }

    /** Paper out (the third status byte has bits 0x80 and 0x01): a sale or storno is refused, F224. */
    val papirnelkul: Boolean get() = ((status.split('-').getOrNull(2)?.toIntOrNull(16) ?: 0) and 0x81) == 0x81

    private var nyitott = "" // "", "nyugta" or "nemfiskalis"
    private val dokumentum = ArrayList<String>()

    init {
        for (vegpont in listOf("Request", "Request2")) {
            szerver.createContext("/$vegpont") { ex ->
                val valasz = if (ex.requestURI.path == "/$vegpont") feldolgoz(vegpont, ex.requestBody.readAllBytes()) else null
                val b = valasz?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
                ex.responseHeaders.add("Content-Type", "text/xml; charset=utf-8")
                ex.sendResponseHeaders(if (valasz == null) 404 else 200, if (b.isEmpty()) -1 else b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
        }
        szerver.start()
    }

    @Synchronized
    private fun feldolgoz(vegpont: String, torzs: ByteArray): String {
        var s = String(torzs, Charsets.ISO_8859_1)
        if (s.startsWith("command=", true)) s = s.substring(8)
        val ver = s.lastIndexOf("&ver=")
        val v2 = ver >= 0 && s.substring(ver + 5) == "v2"
        if (ver >= 0) s = s.substring(0, ver)
        val lista = s.split("%01%01").map { dekodol(it) }
        keresek.add(Keres(vegpont, String(torzs, Charsets.UTF_8), lista, v2))
        parancsok.addAll(lista)
        val sorok = StringBuilder()
        var hiba = "F000"
        for ((n, p) in lista.withIndex()) {
            val sor = StringBuilder()
            hiba = hibakod ?: parancs(p, sor)
            if (hiba != "F000") break
            sorok.append("<RequestLine${n + 1}>").append(sor).append("</RequestLine${n + 1}>")
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response><ErrorCode>$hiba</ErrorCode><Status>$status</Status><Data>" +
            (if (hiba == "F000") sorok else "") + "</Data></Response>"
    }

    // Runs one command; writes its RequestLine content into sor and gives the error code.
    private fun parancs(p: String, sor: StringBuilder): String {
        val r = p.split('\t')
        val nev = r[0]
        fun szam() = "%04d,%04d".format(zszam, nyugtaszam + 1)
        if (papirnelkul && nev in listOf("sbd", "cfr", "sfr")) return "F224"
        when (nev) {
            "rs" -> sor.append("<LineText>").append(if (napnyitva) "Pénztáros 1" else "Nap zárva")
                .append("</LineText><UpdateState>0</UpdateState>")
            "rd" -> sor.append("<ApNum>").append(xml(apszam)).append("</ApNum>")
            "rfpd" -> {
                val utolso = nyugtak.lastOrNull() ?: return "F081"
                val sorok = listOf("NYUGTA   " + utolso.szam) +
                    utolso.parancsok.filter { it.startsWith("sbd\t") }.map { it.substringAfterLast('\n').substringBefore('\t') }
                sor.append("<ReceiptData><Items><ContentItem><Content>").append(xml(sorok.joinToString("\n")))
                    .append("</Content></ContentItem></Items></ReceiptData>")
            }
            "pgr" -> {
                if (nyitott != "") return if (nyitott == "nyugta") "F092" else "F090"
                if (!napnyitva) return "F030"
                if (r.getOrNull(2) == "19") { napnyitva = false; zszam++; nyugtaszam = 0 }
            }
            "fod" -> {
                if (nyitott != "") return if (nyitott == "nyugta") "F092" else "F090"
                napnyitva = true
            }
            "po", "ra", "sfr" -> {
                if (nyitott != "") return if (nyitott == "nyugta") "F092" else "F090"
                if (!napnyitva) return "F030"
                if (nev == "sfr") {
                    sor.append("<ReceiptNo>").append(szam()).append("</ReceiptNo>")
                    nyugtak.add(Nyugta(szam(), listOf(p)))
                    nyugtaszam++
                    return "F000"
                }
            }
            "pcd" -> nemfiskalis.add(szovegsor(p.substringAfter("\tT\t", "")))
            "onfr" -> {
                if (nyitott != "") return if (nyitott == "nyugta") "F092" else "F090"
                nyitott = "nemfiskalis"; dokumentum.clear()
            }
            "cnfr" -> {
                if (nyitott != "nemfiskalis") return "F091"
                nemfiskalis.add(dokumentum.joinToString("\n") { szovegsor(it.removePrefix("pnft")) })
                nyitott = ""
            }
            "celfr" -> { nyitott = ""; dokumentum.clear() }
            "sbd" -> {
                if (nyitott == "nemfiskalis") return "F090"
                if (!napnyitva) return "F030"
                if (nyitott == "") { nyitott = "nyugta"; dokumentum.clear() }
                dokumentum.add(p)
            }
            "cfr" -> {
                if (nyitott != "nyugta") return "F093"
                dokumentum.add(p)
                nyugtak.add(Nyugta(szam(), ArrayList(dokumentum)))
                sor.append("<ReceiptNo>").append(szam()).append("</ReceiptNo>")
                nyugtaszam++
                nyitott = ""
                return "F000"
            }
            "pnft" -> if (nyitott == "nemfiskalis") dokumentum.add(p) else return "F091"
            else -> if (nyitott != "") dokumentum.add(p) // names left empty in the app: texts, payments
        }
        sor.append("<ReceiptNo>").append(szam()).append("</ReceiptNo>")
        return "F000"
    }

    // The text of a print command: pieces joined by "\n\n", each with an optional "\t<attribute>\r" prefix.
    private fun szovegsor(p: String): String = p.split("\n\n").joinToString("\n") { d ->
        val cr = d.indexOf('\r')
        (if (d.startsWith("\t") && cr in 0..4) d.substring(cr + 1) else d.trimStart('\t')).replace("\r", "")
    }

    // Form decoding: '+' is a space, %xx a byte; the bytes are UTF-8.
    private fun dekodol(s: String): String {
        val ki = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            val hex = if (c == '%' && i + 2 < s.length && s[i + 1].isLetterOrDigit() && s[i + 2].isLetterOrDigit())
                s.substring(i + 1, i + 3).toIntOrNull(16) else null
            when {
                c == '+' -> { ki.write(' '.code); i++ }
                hex != null -> { ki.write(hex); i += 3 }
                else -> { ki.write(c.code); i++ }
            }
        }
        return String(ki.toByteArray(), Charsets.UTF_8)
    }

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    override fun close() = szerver.stop(0)
}
