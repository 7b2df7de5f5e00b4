// The start command (a stand-in for the Android system, which is not here): under Robolectric it
// starts the launcher activity with the real App, lets its timers run, follows the activities the app
// starts, prints the texts of each screen and saves a PNG of each under target/inditas/.
//   mvn -q test -Dtest=Inditas [-Dinditas.kezdet=splash|login|asztalterkep] [-Dinditas.mp=60]
// splash: a first start (no serial: registration). login: a serial and two users (Anna 1234, Bela
// 5678) are stored first. asztalterkep: behind the licence check, the state that login sets. Both also
// start the venue-server stand-in that setting serverip points at.
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.LicencSzerver
import stubs.VenueSzerver
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class Inditas {
    @Test fun indit() {
        val kezdet = System.getProperty("inditas.kezdet", "splash")
        val mp = System.getProperty("inditas.mp", "60").toInt()
        val licenc = LicencSzerver()
        Alap.friss(licenc.cim)
        var osztaly: Class<out Activity> = splash::class.java
        var venue: VenueSzerver? = null
        if (kezdet != "splash") {
            // The venue server that serverip names: its stand-in, with the app's tables, so the first sync completes.
            Alap.betolt()
            venue = VenueSzerver("kulcs", Alap.tablak())
            Alap.betolt("serial" to "PROBA-1", "gepid" to "1", "serverip" to "127.0.0.1", "apikey" to "kulcs")
            adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "INSERT INTO user (userid, nev, kep, password, jogok, valid) VALUES (1, 'Anna', 2, '1234', '', 1), (2, 'Bela', 3, '5678', '', 1)")
        }
        if (kezdet == "asztalterkep") {
            Alap.belepve()
            osztaly = asztalterkep::class.java
        }
        val mappa = File("target/inditas").apply { deleteRecursively(); mkdirs() }
        var akt: Activity = Robolectric.buildActivity(osztaly).setup().get()
        var utolso = listOf("-")
        var sorszam = 0
        // mp seconds of real time, on which the sync threads run; each pass also moves the app's
        // clock (the main looper) by half a second, and lasts at least that long.
        val vege = System.currentTimeMillis() + mp * 1000L
        while (System.currentTimeMillis() < vege) {
            val kor = System.currentTimeMillis()
            Kepernyo.var_(500)
            Alap.kovetkezo()?.let { szandek ->
                // Only the app's own screens: a system request (permissions) has no component here.
                val osztalynev = szandek.component?.className ?: return@let
                @Suppress("UNCHECKED_CAST")
                val kov = Class.forName(osztalynev) as Class<out Activity>
                akt = Robolectric.buildActivity(kov, szandek).setup().get()
            }
            val szovegek = Kepernyo.szovegek()
            if (szovegek != utolso) {
                utolso = szovegek
                val nev = "%02d-%s".format(++sorszam, akt.javaClass.simpleName)
                println("== $nev: " + szovegek.joinToString(" | "))
                kep(akt.window.decorView, File(mappa, "$nev.png"))
            }
            Thread.sleep(maxOf(0L, kor + 500 - System.currentTimeMillis()))
        }
        // The screen as the run ends, whether or not its texts changed since the last picture.
        kep(akt.window.decorView, File(mappa, "%02d-%s-vege.png".format(sorszam, akt.javaClass.simpleName)))
        licenc.close()
        venue?.close()
    }

    private fun kep(v: View, fajl: File) {
        if (v.width == 0 || v.height == 0) return
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        fajl.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
