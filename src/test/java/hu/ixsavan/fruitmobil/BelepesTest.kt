/*
 * Tests the login screen, the message dialog helper and the idle timer under Robolectric, each
 * from a fresh app with a stored serial, a stored status and two users with passwords. jelszo
 * types into the first text field of the newest AlertDialog and presses its positive button.
 */
package hu.ixsavan.fruitmobil

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** Login with a stored serial, and the message dialogs. */
@RunWith(RobolectricTestRunner::class)
class BelepesTest {
    @Before fun elo() {
        Alap.friss()
        // With this stored status a correct password ends on the Díjtartozás message instead of
        // opening another screen.
        Alap.betolt("serial" to "TESZT-1", "apikey" to "kulcs", "serverip" to "127.0.0.1", "statust" to "lejart")
        val db = adatbazis.kapcsolat()
        adatbazis.ExecuteNonQuery(db, "INSERT INTO user (userid, nev, kep, password, jogok, valid) VALUES (1, 'Anna', 2, '1234', '', 1), (2, 'Bela', 3, '5678', '', 1)")
    }

    private fun jelszo(szoveg: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Depth-first search below the dialog's decor view for the first EditText.
        fun keres(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { keres(g.getChildAt(it)) } }
        keres(d.window!!.decorView)!!.setText(szoveg)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Kepernyo.var_()
    }

    @Test fun belepesJelszavalAszolgaltatasEllenorzesig() {
        Robolectric.buildActivity(login::class.java).setup()
        Kepernyo.var_()
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Anna", "Bela")))
        // The password dialog appears after the second click on the same user.
        Kepernyo.kattint("Anna")
        Kepernyo.kattint("Anna")
        assertEquals("Kérem adja meg a jelszavát!", ShadowAlertDialog.getLatestAlertDialog().let { org.robolectric.Shadows.shadowOf(it).title.toString() })
        jelszo("0000")
        assertTrue(Kepernyo.szovegek().any { it.contains("Hibás jelszó!") })
        Kepernyo.kattint("Ok")
        Kepernyo.kattint("Anna")
        jelszo("1234")
        assertTrue(Kepernyo.szovegek().any { it.contains("Díjtartozás") })
        // After the fee message no further activity was started.
        assertEquals(null, Alap.kovetkezo())
    }

    @Test fun uzenetAvalasztottGombotAdjaVissza() {
        val ablak = Robolectric.buildActivity(login::class.java).setup().get()
        var valasz = -1
        // The callback receives 0 for Nem and 1 for Igen.
        App.uzenet(ablak, "Mehet?", msgtipus.IgenNemm) { valasz = it }
        Kepernyo.var_()
        assertTrue(Kepernyo.szovegek().contains("Mehet?"))
        Kepernyo.kattint("Nem")
        assertEquals(0, valasz)
        App.uzenet(ablak, "Mehet?", msgtipus.IgenNemm) { valasz = it }
        Kepernyo.var_()
        Kepernyo.kattint("Igen")
        assertEquals(1, valasz)
    }

    @Test fun tetlensegUtanAterkepBezarul() {
        // With idletimer 3 the map is still open after 2000 ms and finishing after 4000 ms.
        Alap.betolt("idletimer" to "3")
        Alap.belepve()
        val terkep = Robolectric.buildActivity(asztalterkep::class.java).setup().get()
        Kepernyo.var_(2000)
        assertEquals(false, terkep.isFinishing)
        Kepernyo.var_(2000)
        assertTrue(terkep.isFinishing)
    }
}
