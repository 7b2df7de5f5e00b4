package hu.ixsavan.fruitmobil

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import www.jalvelia.aeedriverlib.AEEService

/**
 * Az AEE driver szolgáltatás (AEEService) kezelése: konfigurálás (AEEConfig.xml), indítás, leállítás,
 * újraindítás és parancsok küldése a driver localhost-os parancs-végpontjára.
 */
object aeeszerver {
    private const val PREFS = "aeeszerver"
    /**
     * Volatile because the binder is written by the ServiceConnection callbacks on the main
     * thread, but fut() may read it from any thread, including the ujraindit background thread.
     */
    @Volatile
    private var binder: AEEService.AEEBinder? = null
    private var kapcsolat: ServiceConnection? = null

    /** Az USB-s (HID) eszköz azonosítója. */
    const val HIDCONN = "VID_0483&PID_5750"
    /** USB kapcsolati mód. */
    const val MOD_USB = 0
    /** LAN kapcsolati mód. */
    const val MOD_LAN = 2
    /** Bluetooth kapcsolati mód. */
    const val MOD_BLUETOOTH = 3

    /** A driver munkakönyvtára (itt van az AEEConfig.xml). */
    fun mappa(ctx: Context): File = File(ctx.filesDir, "aee")

    class konfig(
        /** Kapcsolati mód ([MOD_USB], [MOD_LAN], [MOD_BLUETOOTH]). */
        var connmode: Int = MOD_USB,
        /** Cél-host (alapból [HIDCONN]). */
        var host: String = HIDCONN,
        /** Cél-port (alapból "0"). */
        var port: String = "0",
        /** A driver localhost-os parancs-portja. */
        var listenport: Int = 15000,
    )

    /** Bekapcsolt-e az AEE szerver kezelése (alapból KI). */
    fun bekapcsolva(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("bekapcsolva", false)

    fun bekapcsol(ctx: Context, be: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("bekapcsolva", be).apply()
    }

    /** A localhost-es parancs-végpont (127.0.0.1:port). */
    fun cim(k: konfig): String = "127.0.0.1:${k.listenport}"

    /** "Fut" = betöltődött (AEEService.instance), és a mi kapcsolatunk is él. */
    fun fut(): Boolean = (AEEService.instance?.get() != null) && binder != null

    /** Beolvassa az AEEConfig.xml-t (ha nincs, az alapértékek maradnak). */
    fun konfigolvas(ctx: Context): konfig {
        val k = konfig()
        try {
            val f = File(mappa(ctx), "AEEConfig.xml")
            if (!f.exists()) return k
            val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
            val nodes = doc.documentElement.childNodes
            for (i in 0 until nodes.length) {
                val el = nodes.item(i) as? Element ?: continue
                // The value attribute wins over the text content; konfigir writes text content
                // only.
                val ertek = if (el.hasAttribute("value")) el.getAttribute("value") else el.textContent
                when (el.getAttribute("name")) {
                    "AEEConnMode" -> k.connmode = ertek.trim().toIntOrNull() ?: MOD_USB
                    "AEEHost" -> k.host = ertek
                    "AEEPort" -> k.port = ertek
                    "ListenPort" -> k.listenport = ertek.trim().toIntOrNull() ?: 15000
                }
            }
        } catch (e: Exception) {
            // On a parse error, the partly filled konfig is returned, with defaults for the fields
            // not yet read.
            globals.hiba(e.message + globals.stacktrace(e))
        }
        return k
    }

    /** Kiírja az AEEConfig.xml-t. */
    fun konfigir(ctx: Context, k: konfig) {
        val dir = mappa(ctx).apply { if (!exists()) mkdirs() }
        val tar = """<?xml version="1.0"?>
<map>
    <int name="AEEConnMode">${k.connmode}</int>
    <string name="AEEHost">${k.host.xmlEscape()}</string>
    <string name="AEEPort">${k.port.xmlEscape()}</string>
    <int name="ListenPort">${k.listenport}</int>
</map>
"""
        File(dir, "AEEConfig.xml").writeText(tar, Charsets.UTF_8)
    }

    /**
     * "&" must be replaced first, or the "&" in the entities added later would be escaped again;
     * "a<b" becomes "a&lt;b".
     */
    private fun String.xmlEscape(): String = this
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** Elindítja a driver szolgáltatást (ha nincs konfig, alapértékekkel írja ki), majd bindol hozzá. */
    fun indit(ctx: Context) {
        try {
            if (!bekapcsolva(ctx)) return
            val dir = mappa(ctx)
            // An existing config is never overwritten here, only created with defaults when
            // missing.
            if (!File(dir, "AEEConfig.xml").exists()) konfigir(ctx, konfig())
            // The application context keeps the service and binding independent of any Activity
            // lifecycle.
            val ap = ctx.applicationContext
            csendescsatorna(ap)
            val intent = Intent(ap, AEEService::class.java)
            intent.putExtra("www.jalvelia.aeedriverlib.storage_path", dir.absolutePath)
            ap.startService(intent)
            // It binds only once; leallit clears kapcsolat so the next indit binds again.
            if (kapcsolat == null) {
                val c = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                        binder = service as? AEEService.AEEBinder
                    }
                    override fun onServiceDisconnected(name: ComponentName?) { binder = null }
                }
                val kapott = ap.bindService(intent, c, Context.BIND_AUTO_CREATE)
                // kapcsolat is kept only on success, so a failed bind is retried on the next
                // indit.
                if (kapott) {
                    kapcsolat = c
                } else {
                    globals.hiba("aeeszerver: a kapcsolódás a driverhez nem sikerült (bindService)")
                }
            }
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /** Hang és rezgés nélküli értesítési csatorna a driver számára. */
    private fun csendescsatorna(app: Context) {
        try {
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel("AEEDriverChannel", "AEE driver", NotificationManager.IMPORTANCE_LOW)
            channel.setSound(null, null)
            channel.enableVibration(false)
            manager.createNotificationChannel(channel)
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /** Igaz, ha a pénztártípus a 3, 6, 11, 14 vagy 15 közül való. */
    fun adougyi(): Boolean = setOf("3", "6", "11", "14", "15").contains(App.beallitasok?.ertek("penztartipus") ?: "")

    /** Ha be van kapcsolva és nem fut, elindítja a drivert. */
    fun ellenoriz(ctx: Context) {
        try {
            if (!bekapcsolva(ctx)) return
            if (fut()) return
            // When the settings are not loaded yet, the cash-register type is not checked and the
            // driver is started anyway.
            if (App.beallitasok != null && !adougyi()) return // ismert beállításoknál csak ezeknél a pénztártípusoknál
            indit(ctx)
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /** Háttérszálról újraindítja a drivert, és legfeljebb 10 mp-ig vár, hogy a parancs-port fogadja a kapcsolatot. */
    fun ujraindit(ctx: Context): Boolean {
        try {
            if (!bekapcsolva(ctx)) return false
            // This method sleeps and polls for about 11.5 s. On the main looper it would block the
            // UI, and the posted stop and start would not run until it returned.
            if (Looper.myLooper() == Looper.getMainLooper()) return false
            val utban = Handler(Looper.getMainLooper())
            // Both posts go to the same main-thread handler, so leallit always runs before indit;
            // the 1.5 s pause gives the service time to stop first.
            utban.post { leallit(ctx) }
            Thread.sleep(1500)
            utban.post { indit(ctx) }
            val port = konfigolvas(ctx).listenport
            // Each attempt takes up to 500 ms to connect plus a 300 ms pause, so about 12 attempts
            // fit before the deadline.
            val siettetve = System.currentTimeMillis() + 10000
            while (System.currentTimeMillis() < siettetve) {
                try {
                    // Success only means the port accepts a connection, not that the driver
                    // answers commands.
                    Socket().use { socket -> socket.connect(InetSocketAddress("127.0.0.1", port), 500) }
                    return true
                } catch (_: IOException) {
                }
                Thread.sleep(300)
            }
            return false
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
            return false
        }
    }

    /** Bontja a kapcsolatot és leállítja a driver szolgáltatást. */
    fun leallit(ctx: Context) {
        try {
            val ap = ctx.applicationContext
            // Unbind errors are swallowed so stopService still runs.
            kapcsolat?.let { try { ap.unbindService(it) } catch (_: Exception) {} }
            kapcsolat = null
            binder = null
            ap.stopService(Intent(ap, AEEService::class.java))
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Parancsot küld a driver parancs-végpontjára (alapból a konfig szerinti localhost-portra).
     * Hiba esetén a hibaüzenetet adja vissza.
     */
    fun parancs(ctx: Context, command: String, celcim: String? = null): String {
        val cel = celcim ?: cim(konfigolvas(ctx))
        // For types 14 and 15, Request2 is tried first. Only a FileNotFoundException falls back to
        // the other endpoint; any other error is returned as is.
        val v2 = setOf("14", "15").contains(App.beallitasok?.ertek("penztartipus") ?: "") // ezeknél a v2 az elsődleges
        return try {
            if (v2) parancsV2(command, cel) else parancsRegi(command, cel)
        } catch (e: FileNotFoundException) {
            // a végpont nem található: a másik verzióval próbálkozunk
            try { if (v2) parancsRegi(command, cel) else parancsV2(command, cel) }
            catch (e2: Exception) { e2.message ?: e2.toString() }
        } catch (e: Exception) {
            // The error text is returned like a normal reply, so callers cannot tell it apart from
            // a driver response by type.
            e.message ?: e.toString()
        }
    }

    private fun parancsRegi(command: String, celcim: String): String =
        priorcashkozos.kuldes("Request", "command=$command", 15000, celcim) {
            priorcashkozos.naplo("prlogs", it)
        }

    private fun parancsV2(command: String, celcim: String): String =
        priorcashkozos.kuldes("Request2", "command=$command&ver=v2", 15000, celcim) {
            priorcashkozos.naplo("eprlogs", it)
        }

}
