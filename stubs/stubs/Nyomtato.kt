// Stand-in for an ESC/POS network printer (kitchen and receipt printer): raw TCP, as the app reaches
// printer.ip ("host:port", default port 9100) in konyhanyomtato.tcpkuld. Each connection is one job;
// its bytes are recorded, and szoveg(i) shows a job as the printer would print it: the ESC/GS/FS
// sequences the app sends (ESC @, ESC t n, ESC ! n, ESC a n, GS ! n, GS V m, FS p n m) are dropped,
// and the text is decoded in the code page chosen by ESC t (18 = PC852, the app's own encoding).
// kikapcsolva = true closes the listening socket, so connections are refused (printer down).
package stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList

class Nyomtato(port: Int = 0, private val alapkodlap: String = "IBM852") : AutoCloseable {
    @Volatile private var szerver: ServerSocket = nyit(port)
    val port: Int = szerver.localPort
    /** The value of column printer.ip that points the app at this printer. */
    val cim: String get() = "127.0.0.1:$port"
    /** The jobs received, in order: the bytes of one connection each. */
    val munkak = CopyOnWriteArrayList<ByteArray>()
    private val zar = Object()

    // While down, a bound socket that does not listen keeps the port: connections are refused, and
    // no client can be given the port as its own (a local connect to itself would succeed).
    private var foglalo: Socket? = null

    /** Printer down: the listener is closed and connections are refused; false opens it again. */
    @Volatile var kikapcsolva = false
        set(v) {
            synchronized(zar) {
                if (v && !field) {
                    szerver.close()
                    foglalo = Socket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)) }
                }
                if (!v && field) {
                    foglalo?.close()
                    szerver = nyit(port)
                }
                field = v
            }
        }

    private fun nyit(p: Int): ServerSocket {
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), p), 50)
        Thread({ fogad(s) }, "Nyomtato-$p").apply { isDaemon = true }.start()
        return s
    }

    private fun fogad(s: ServerSocket) {
        while (!s.isClosed) {
            val kapcsolat = try { s.accept() } catch (e: Exception) { return }
            Thread({
                kapcsolat.use {
                    val b = try { it.getInputStream().readAllBytes() } catch (e: Exception) { ByteArray(0) }
                    if (b.isNotEmpty()) synchronized(zar) { munkak.add(b); zar.notifyAll() }
                }
            }, "Nyomtato-munka").apply { isDaemon = true }.start()
        }
    }

    /** Waits until at least n jobs have arrived; false on timeout. */
    fun varj(n: Int, ms: Long = 10000): Boolean {
        val hatarido = System.currentTimeMillis() + ms
        synchronized(zar) {
            while (munkak.size < n) {
                val maradt = hatarido - System.currentTimeMillis()
                if (maradt <= 0) return false
                zar.wait(maradt)
            }
        }
        return true
    }

    /** Job i as printed text (lines end in \n). */
    fun szoveg(i: Int): String = szoveg(munkak[i])

    fun szoveg(b: ByteArray): String {
        val ki = StringBuilder()
        var kodlap = Charset.forName(alapkodlap)
        val szakasz = ByteArrayOutputStream()
        fun kiir() { ki.append(String(szakasz.toByteArray(), kodlap)); szakasz.reset() }
        var i = 0
        while (i < b.size) {
            val c = b[i].toInt() and 0xFF
            val k = if (i + 1 < b.size) b[i + 1].toInt() and 0xFF else -1
            when (c) {
                0x1B -> {
                    kiir()
                    when (k.toChar()) {
                        '@' -> { kodlap = Charset.forName(alapkodlap); i += 2 }
                        't' -> { kodlap = kodlapja(if (i + 2 < b.size) b[i + 2].toInt() and 0xFF else -1); i += 3 }
                        'd' -> { repeat(if (i + 2 < b.size) b[i + 2].toInt() and 0xFF else 0) { ki.append('\n') }; i += 3 }
                        'p' -> i += 5
                        '2', '<' -> i += 2
                        else -> i += 3 // ESC ! n, ESC a n, ESC E n, ESC - n, ...
                    }
                }
                0x1D -> { kiir(); i += if (k == 'V'.code && i + 2 < b.size && (b[i + 2].toInt() and 0xFF) >= 65) 4 else 3 }
                0x1C -> { kiir(); i += if (k == 'p'.code) 4 else 2 }
                '\n'.code, '\t'.code -> { kiir(); ki.append(c.toChar()); i++ }
                else -> { if (c >= 0x20) szakasz.write(c); i++ }
            }
        }
        kiir()
        return ki.toString()
    }

    private fun kodlapja(n: Int): Charset = Charset.forName(
        when (n) {
            0 -> "IBM437"; 2 -> "IBM850"; 16 -> "windows-1252"; 17 -> "IBM866"; 18 -> "IBM852"; 19 -> "IBM858"
            else -> alapkodlap
        }
    )

    override fun close() {
        synchronized(zar) { szerver.close(); foglalo?.close() }
    }
}
