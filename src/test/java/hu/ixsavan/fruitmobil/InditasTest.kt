package hu.ixsavan.fruitmobil

import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.LicencSzerver

/** The start: splash, the database it creates, and registration against the licence server. */
@RunWith(RobolectricTestRunner::class)
class InditasTest {
    @Before fun elo() = Alap.friss()

    @Test fun splashAdatbazistKeszitEsRegisztraciohozVisz() {
        val splash = Robolectric.buildActivity(splash::class.java).setup().get()
        assertNotNull(splash.findViewById<ImageView>(R.id.logo)!!.drawable)
        // The table checks only hold once App reports its load done, so this waits through varj
        // instead of reading at once.
        assertTrue(Alap.varj { App.betoltve() })
        val db = adatbazis.kapcsolat()
        for (t in App.gettablak())
            // Each name from App.gettablak() must appear once in sqlite_master as a table; t is
            // the assertion message, so the failure names the missing table.
            assertEquals(t, 1L, adatbazis.ExecuteScalarLong(db, "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", t))
        assertEquals("", App.beallitasok!!.ertek("serial"))
        assertTrue(App.beallitasok!!.containsKey("serverip"))
        // Seven seconds of main-looper time let splash's delayed step run; with the serial still
        // empty, the next activity started is register.
        Kepernyo.var_(7000)
        assertEquals(register::class.java.name, Alap.kovetkezo()!!.component!!.className)
    }

    @Test fun regisztracioAlicencszerverElutasitja() {
        LicencSzerver().use { licenc ->
            Alap.friss(licenc.cim)
            Alap.betolt()
            Robolectric.buildActivity(register::class.java).setup()
            // A text starting with Android- shows that the screen has loaded before its fields are
            // filled.
            assertTrue(Kepernyo.szovegek().any { it.startsWith("Android-") })
            // Fields are counted among the editable nodes from zero, so these are the second and
            // third; the next test empties field 0.
            Kepernyo.beir(1, "etterem")
            Kepernyo.beir(2, "titok")
            Kepernyo.kattint("Ok")
            assertTrue(Alap.varj { Kepernyo.szovegek().any { it.contains("Hibás loginnév/jelszó") } })
            assertEquals(listOf("/ixsavan20/serialcheck.php"), licenc.keresek.toList())
            assertEquals("", App.beallitasok!!.ertek("serial"))
        }
    }

    @Test fun uresGepnevetNemFogad() {
        Alap.betolt()
        Robolectric.buildActivity(register::class.java).setup()
        Kepernyo.beir(0, "")
        Kepernyo.kattint("Ok")
        // The empty name is refused without a server call, so the message is read once, not
        // polled.
        assertTrue(Kepernyo.szovegek().any { it.contains("Adja meg a gép nevét!") })
    }
}
