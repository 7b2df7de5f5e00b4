// Stand-in for the vendor's registration and licence server (serialcheck.php, getapikey.php,
// getsettings.php, curtime.php, geptorles.php). It is a licence server, so it always refuses: a serial
// check finds no venue (serialetteremid = -1), every other call gets an empty answer. The app reaches it
// through the system property fruitmobil.licencszerver (App.licencszerver).
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class LicencSzerver : AutoCloseable {
    private val szerver = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The paths asked, in order. */
    val keresek = CopyOnWriteArrayList<String>()
    val cim: String get() = "http://127.0.0.1:${szerver.address.port}/"

    init {
        szerver.createContext("/") { ex ->
            ex.requestBody.readAllBytes()
            keresek.add(ex.requestURI.path)
            val valasz = if (ex.requestURI.path.endsWith("serialcheck.php")) """{"serialetteremid":-1}""" else ""
            val b = valasz.toByteArray()
            ex.sendResponseHeaders(200, if (b.isEmpty()) -1 else b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        szerver.start()
    }

    /** Points the app at this server. */
    fun beallit(): LicencSzerver { System.setProperty("fruitmobil.licencszerver", cim); return this }

    override fun close() = szerver.stop(0)
}
