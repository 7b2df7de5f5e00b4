/*
 * Tests syncing with a local venue server stub, driven through the real activities and the local
 * SQLite database under Robolectric. Each test first runs Alap.betolt(), then usually starts the
 * stub, and only then loads the machine settings in gep, so the sync service finds the server
 * already listening. The outcomes are polled with Alap.varj, because sync runs in the background.
 * The static state in App is reset before every test, and the stub is closed after it.
 */
package hu.ixsavan.fruitmobil

import android.content.Intent
import android.widget.Button
import androidx.compose.runtime.State
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.LicencSzerver
import stubs.VenueSzerver

/** Sync with the venue server stand-in: online state, rows up and down, first sync, server queries, returned products, remote wipe. */
@RunWith(RobolectricTestRunner::class)
class SzinkronTest {
    /**
     * Holds the running stub so that uto can close it; tests that close the stub themselves set
     * this to null so it is not closed twice.
     */
    private var venue: VenueSzerver? = null
    /**
     * Machine settings as key/value pairs, spread into Alap.betolt; tests add or override pairs
     * after the spread, as in the remote-wipe test.
     */
    private val gep = arrayOf("serial" to "TESZT-1", "apikey" to "kulcs", "gepid" to "1", "serverip" to "127.0.0.1", "lokalszinkronidogyors" to "1000")

    /**
     * Stops a sync service left running by an earlier test and clears the shared App fields, since
     * they are static and outlive the test instance.
     */
    @Before fun elo() {
        Alap.friss()
        App.szinkronszerv?.SzinkronStop()
        App.szinkronszerv = null
        App.allapotform = null
    }

    @After fun uto() { venue?.close() }

    /**
     * The stub is built with the same key as the apikey in gep and with the schema from
     * Alap.tablak(), so local tables and server tables match.
     */
    private fun inditszerver(): VenueSzerver = VenueSzerver("kulcs", Alap.tablak()).also { venue = it }

    private fun helyi(sql: String) = adatbazis.ExecuteScalar(adatbazis.kapcsolat(), sql)

    @Test fun onlineAszerverAllapotaSzerint() {
        Alap.betolt()
        val v = inditszerver()
        Alap.betolt(*gep)
        val ablak = Robolectric.buildActivity(login::class.java).setup().get()
        // Kotlin stores a property declared with `by` in a hidden field named name$delegate;
        // reading it by reflection exposes the screen's online flag as a Compose State.
        val online = login::class.java.getDeclaredField("online\$delegate").apply { isAccessible = true }.get(ablak) as State<*>
        assertTrue(Alap.varj { online.value == true })
        v.close()
        venue = null
        // Closing the stub must flip the flag back, so the state follows the server rather than
        // being set once at startup.
        assertTrue(Alap.varj { online.value == false })
    }

    @Test fun helyiSorFelmegyASzerverenValtozottLejon() {
        Alap.betolt()
        val v = inditszerver()
        Alap.betolt(*gep)
        adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "INSERT INTO asztal (asztalid, nev, valid) VALUES (100000001, 'Terasz 1', 1)")
        // A row inserted locally must reach the server, and its syncfel column is then set to 1.
        assertTrue(Alap.varj { v.lekerdez("SELECT nev FROM asztal WHERE asztalid = 100000001").firstOrNull()?.get("nev") == "Terasz 1" })
        assertTrue(Alap.varj { helyi("SELECT syncfel FROM asztal WHERE asztalid = 100000001") == "1" })
        // A change made on the server must come back down to the local row.
        v.vegrehajt("UPDATE asztal SET nev = 'Terasz 2' WHERE asztalid = 100000001")
        assertTrue(Alap.varj { helyi("SELECT nev FROM asztal WHERE asztalid = 100000001") == "Terasz 2" })
        val ablak = Robolectric.buildActivity(szinkronallapot::class.java).setup().get()
        ablak.findViewById<Button>(R.id.szinkrongomb)!!.performClick()
        // The status screen shows 0% right after the button is pressed and 100% with online state
        // and last sync time once the run ends.
        assertTrue(Kepernyo.szovegek().any { it.startsWith("Szinkron indul... (0%)") })
        assertTrue(Alap.varj { Kepernyo.szovegek().any { it.startsWith("Szinkron kész (100%)") && it.contains("Szerver: online") && it.contains("Utolsó szinkron:") } })
    }

    @Test fun parositasUtanAsplashAzElsoSzinkronigVar() {
        Alap.betolt()
        Alap.betolt(*gep)
        App.ujraindit()
        assertTrue(Alap.varj { Alap.kovetkezo()?.component?.className == splash::class.java.name })
        Robolectric.buildActivity(splash::class.java).setup()
        var indult: Intent? = null
        // The lambda stores each polled intent in indult so that the matching one can start the
        // status screen.
        assertTrue(Alap.varj { indult = Alap.kovetkezo(); indult?.component?.className == szinkronallapot::class.java.name })
        val allapot = Robolectric.buildActivity(szinkronallapot::class.java, indult).setup().get()
        assertTrue(Kepernyo.szovegek().any { it.contains("Szerver: offline") })
        // Seven seconds with no server must not end the first sync or start the login screen.
        Kepernyo.var_(7000)
        assertTrue(szinkron.elsoszinkronfolyik())
        // generateSequence ends at the first null, so this drains the queued intents until a login
        // intent or an empty queue.
        assertFalse(generateSequence { Alap.kovetkezo() }.any { it.component?.className == login::class.java.name })
        val v = inditszerver()
        v.vegrehajt("INSERT INTO asztal (asztalid, nev) VALUES (7, 'Szerveren')")
        assertTrue(Alap.varj(20000) { Alap.kovetkezo()?.component?.className == login::class.java.name })
        assertFalse(szinkron.elsoszinkronfolyik())
        assertEquals("Szerveren", helyi("SELECT nev FROM asztal WHERE asztalid = 7"))
        assertTrue(allapot.isFinishing)
    }

    @Test fun szerverOldaliLekerdezesOnlineSzerverenOfflineHelyben() {
        Alap.betolt()
        val v = inditszerver()
        Alap.betolt(*gep)
        // onlinee() reports 1 while the stub answers and 0 after it closes.
        assertTrue(Alap.varj { App.szinkronszerv!!.onlinee() == 1 })
        val f = adatforras.megnyit()
        assertTrue(f.mysql)
        // While online, adatforras opens the server side, a MySQL connection to the fruit
        // database; offline it falls back to local SQLite.
        assertEquals("fruit", f.ertek("SELECT DATABASE() AS db", "db"))
        f.close()
        v.close()
        venue = null
        assertTrue(Alap.varj { App.szinkronszerv!!.onlinee() == 0 })
        val h = adatforras.megnyit()
        assertFalse(h.mysql)
        assertTrue(h.ertek("SELECT sqlite_version() AS v", "v")!!.isNotEmpty())
    }

    @Test fun visszatermekListaMentveEsLekerdezve() {
        Alap.betolt()
        val v = inditszerver()
        Alap.betolt(*gep, "termekvissza" to "1")
        // Saves a limit of 5 for product 42 on work day 3; the row must be on the server at once,
        // and the in-memory map must be filled later by sync.
        assertTrue(termekvisszasync.mentes(3, listOf(visszatermektype(42, "Pogácsa", 5))))
        assertEquals("5", v.lekerdez("SELECT maxdarab FROM termekvissza WHERE munkanapid = 3 AND termekid = 42")[0]["maxdarab"])
        assertTrue(Alap.varj(15000) { termekvisszasync.termekvissza[42L] == 5 })
        assertTrue(v.keresek.contains("/termekvissza/"))
    }

    @Test fun tavoliTorlesAdatotTorolBeallitastMegtart() {
        LicencSzerver().use { licenc ->
            Alap.friss(licenc.cim)
            Alap.betolt()
            val v = inditszerver()
            // A large lokalszinkronidogyors value overrides the one in gep; anydeskproxy is added
            // to check which settings survive the wipe.
            Alap.betolt(*gep, "lokalszinkronidogyors" to "10000", "anydeskproxy" to "proxy")
            val db = adatbazis.kapcsolat()
            adatbazis.ExecuteNonQuery(db, "INSERT INTO asztal (asztalid, nev) VALUES (3, 'Bent')")
            adatbazis.ExecuteNonQuery(db, "INSERT INTO rendeles (rendelesid, asztal_rendeles_id) VALUES (100000001, 100000001)")
            geptorles.kezel("felho")
            // The wipe must unsubscribe machine 1 on the server and send the app back to the
            // splash screen.
            assertTrue(Alap.varj { v.leiratkozottak.contains(1L) && Alap.kovetkezo()?.component?.className == splash::class.java.name })
            assertEquals(1, App.szinkronszerv!!.szinkronstop)
            // Every user table except settings is dropped; SQLite's internal tables and
            // android_metadata are excluded from the count.
            assertEquals(0L, adatbazis.ExecuteScalarLong(db, "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name <> 'settings' AND name NOT LIKE 'sqlite%' AND name <> 'android_metadata'"))
            // Reads every settings row in key order, one moveToNext per row.
            val maradt = adatbazis.ExecuteReader(db, "SELECT var, value FROM settings ORDER BY var").use { c -> List(c.count) { c.moveToNext(); c.getString(0) to c.getString(1) } }
            // Only these three settings are kept; gepid, serverip and lokalszinkronidogyors are
            // removed.
            assertEquals(listOf("anydeskproxy" to "proxy", "apikey" to "kulcs", "serial" to "TESZT-1"), maradt)
            // A copy of the database named etterem_torles*.db is left next to the live file.
            assertTrue(java.io.File(db.path).parentFile!!.list()!!.any { it.startsWith("etterem_torles") && it.endsWith(".db") })
            assertTrue(licenc.keresek.containsAll(listOf("/ixsavan30/geptorles.php", "/ixsavan30/regtorles.php")))
        }
    }
}
