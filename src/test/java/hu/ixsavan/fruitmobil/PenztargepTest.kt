package hu.ixsavan.fruitmobil

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import hu.ixsavan.fruitmobil.tableload.vivovalasz
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.Penztargep
import www.jalvelia.aeedriverlib.AEEService
import java.io.ByteArrayOutputStream

/** The Prior Cash fiscal register (priorcash 3/6/11, epriorcash 14/15) through its stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class PenztargepTest {
    private val p = Penztargep()

    /**
     * Threads alive when the instance was made; kesz ignores these, so only threads started by the
     * test itself are awaited.
     */
    private val regiszalak = Thread.getAllStackTraces().keys
    @Before fun elo() {
        Alap.friss()
        Alap.betolt("gepid" to "1", "vonalkodpenztarport" to p.cim, "penztartipus" to "3", "gyorsgomb" to "0")
        Alap.belepve()
        for (s in listOf(
            "INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev, rnev, alappenznem) VALUES (0, 'Keszpenz', 'Ft', 'Kp', 1)",
            "INSERT INTO afa (afaid, afa_nev, afa_ertek) VALUES (1, '27%', 27)",
            "INSERT INTO kiszereles (kiszerelesid, kiszerelesnev) VALUES (1, 'adag')",
            "INSERT INTO kategoria (kategoriaid, kategorianev, kategoriaszulo, afa_id) VALUES (1, 'Italok', 0, 1)",
            "INSERT INTO termek (termekid, nev, szulo, afa_id) VALUES (1, 'Sor', 1, 1)",
            "INSERT INTO termek_kiszereles (termekkiszerelesid, termek_id, ar, kiszereles_id) VALUES (1, 1, 1000, 1)"))
            adatbazis.kapcsolat().execSQL(s)
    }

    @After fun utana() = p.close()

    private fun tipus(t: String) = Alap.betolt("penztartipus" to t)

    private fun fizet(id: Long) {
        val db = adatbazis.kapcsolat()
        // The order and its single line share id, and the line's count 1 and price 1000 match the
        // total 1000 passed to megnyit.
        adatbazis.ExecuteNonQuery(db, "INSERT INTO asztal_rendeles (asztalrendelesid, munkanap_id, asztal_id, gep_id) VALUES (?, ?, 1, ?)", id, App.aktmunkanap, App.gepid)
        adatbazis.ExecuteNonQuery(db, "INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_nev, ter_ki_id, termek_id, termek_db, termek_ar, nyomt, rendelesido) VALUES (?, ?, 'Sor', 1, 1, 1, 1000, 1, datetime('now'))", id, id)
        // megnyit needs an activity to start from, so a blank one is built; the intent it starts
        // is taken from Alap.kovetkezo and builds the payment screen.
        fizetes.megnyit(Robolectric.buildActivity(Activity::class.java).setup().get(), id, 1, "Asztal 1", 1000)
        Robolectric.buildActivity(fizetes::class.java, Alap.kovetkezo()).setup()
        // Choosing Kp and then Fizet pays the whole 1000 in cash.
        Kepernyo.kattint("Kp")
        Kepernyo.kattint("Fizet")
    }

    /**
     * Gives null until the bill is stored with a register transaction number.
     */
    private fun szamla(id: Long) = adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT prior_tranzakcioszam FROM rendeles_szamlak WHERE sz_asztal_rendeles_id = ?", id)

    private fun latszik(szoveg: String) = Alap.varj { Kepernyo.szovegek().any { it.contains(szoveg) } }

    private fun kesz(szal: String = "admin") {
        // Waits until no thread named szal that is new since the instance was made is alive, then
        // lets the main looper run for 500 ms so the results it posted appear.
        assertTrue(Alap.varj { Thread.getAllStackTraces().keys.none { it.name == szal && it !in regiszalak } })
        Kepernyo.var_(500)
    }

    private fun admin(): admin {
        // admin opens the Munkanap és műszak section right away, so callers tap its buttons
        // directly.
        val a = Robolectric.buildActivity(admin::class.java).setup().get()
        Kepernyo.kattint("Munkanap és műszak")
        return a
    }

    @Test fun fiskalisNyugtaFizetesUtan() {
        fizet(1)
        assertTrue(latszik("F030 - Nincs nyitott adóügyi nap"))
        p.napnyitva = true
        Kepernyo.kattint("Újra")
        assertTrue(Alap.varj { szamla(1) == "0001/0001/A12345678" })
        // single() also checks that the failed F030 attempt left no receipt in nyugtak.
        val nyugta = p.nyugtak.single().parancsok
        assertTrue(nyugta.first().startsWith("sbd\t0,00,adag\n\nSor\t1000"))
        assertEquals(listOf("P\t0", "cfr"), nyugta.takeLast(2))

        tipus("14")
        p.foglalt = true
        fizet(2)
        assertTrue(latszik("F092 - Már van nyitott nyugta a pénztárgépen"))
        assertTrue(p.keresek.any { it.vegpont == "Request2" && it.parancsok.any { c -> c.startsWith("sbd\t0,00,adag\n\nSor") } })
        // Cancelling ends the payment thread without a bill, so order 2 gets no transaction
        // number.
        Kepernyo.kattint("Mégsem")
        kesz("fizetes")
        assertEquals(null, szamla(2))
    }

    @Test fun napnyitasXriportNapzarasFiok() {
        p.napnyitva = true
        admin()
        Kepernyo.kattint("X riport")
        kesz()
        Kepernyo.kattint("Kassza nyitás")
        kesz()
        // Both commands must be among those recorded, in any position.
        assertTrue(Alap.varj { p.parancsok.containsAll(listOf("pgr\t1\t5", "od")) })
        Kepernyo.kattint("Műszak zárás")
        Kepernyo.kattint("Igen")
        assertTrue(Alap.varj { !p.napnyitva && p.zszam == 2 })
        // The app then offers to close the workday too; Mégsem keeps it open for the shift opening
        // that follows.
        assertTrue(latszik("Zárja a munkanapot is?"))
        Kepernyo.kattint("Mégsem")
        kesz()
        Kepernyo.kattint("Műszak nyitás")
        Kepernyo.beir(0, "5000")
        Kepernyo.kattint("Ok")
        kesz()
        assertTrue(Alap.varj { p.napnyitva })
        // The shift opening with 5000 opens the register day again, and the typed amount appears
        // in the last command.
        assertTrue(Alap.varj { p.parancsok.takeLast(3) == listOf("rs", "fod\tR", "fod\tP,5000") })

        tipus("14")
        Kepernyo.kattint("X riport")
        // After the switch to type 14, the X report is a single v2 request to Request2.
        assertTrue(Alap.varj { p.keresek.last().let { it.vegpont == "Request2" && it.v2 && it.parancsok == listOf("pgr\t0\t5") } })
    }

    @Test fun zaroszalagNemFiskalisSzovegkent() {
        // A day with a paid bill, with the payment, product, category and per-terminal sections
        // (0, 5, 6, 9; the last has no middle column), and names stored as the venue server sends them.
        Alap.betolt("szum_nyomtat" to "1000011001")
        val db = adatbazis.kapcsolat()
        adatbazis.ExecuteNonQuery(db, "INSERT INTO gep (gepid) VALUES (1)")
        // Names are stored through ekezetconvert_vissza; the printed tape must show them converted
        // back, as nevek lists.
        adatbazis.ExecuteNonQuery(db, "INSERT INTO helyszin (helyszinid, helyszinnev) VALUES (?, ?)", App.helyszin, App.ekezetconvert_vissza("Pénztár"))
        adatbazis.ExecuteNonQuery(db, "UPDATE fizetoeszkoz SET hosszunev = ?", App.ekezetconvert_vissza("Készpénz"))
        adatbazis.ExecuteNonQuery(db, "UPDATE kategoria SET kategorianev = ?", App.ekezetconvert_vissza("Főételek"))
        adatbazis.ExecuteNonQuery(db, "UPDATE kiszereles SET kiszerelesnev = ?", App.ekezetconvert_vissza("tál"))
        p.napnyitva = true
        fizet(1)
        assertTrue(Alap.varj { szamla(1) != null })
        kesz("fizetes")
        Robolectric.buildActivity(admin::class.java).setup()
        Kepernyo.kattint("Napi zárás")
        Kepernyo.kattint("Lekérdezés")
        kesz()
        val nevek = listOf("Készpénz", "Főételek", "Sor tál", "Pénztár")
        assertTrue(Alap.varj { Kepernyo.szovegek().contains("Készpénz") })
        Kepernyo.kattint("Nyomtatás pénztárgépen")
        // Type 3 prints the tape once; after the switch to 14 a second print follows, so both
        // endpoints are covered.
        assertTrue(Alap.varj { p.nemfiskalis.size == 1 })
        kesz()
        tipus("14")
        Kepernyo.kattint("Nyomtatás pénztárgépen")
        assertTrue(Alap.varj { p.nemfiskalis.size == 2 })
        kesz()
        // Each print is opened by an onfr command, the first through Request and the second
        // through Request2.
        assertEquals(listOf("Request", "Request2"), p.keresek.filter { it.parancsok == listOf("onfr") }.map { it.vegpont })
        assertEquals(2, p.nemfiskalis.size)
        for (szalag in p.nemfiskalis) {
            // The per-terminal section: the location name with the total 1.000 Ft, then terminal 1
            // with 1.000 Ft.
            assertTrue(szalag, Regex("\nPénztár +1.000 Ft\n  1 +1.000 Ft").containsMatchIn(szalag))
            assertTrue(szalag, nevek.all { szalag.contains(it) })
        }
    }

    @Test fun konyhaiBlokkHosszuEkezetesNevvel() {
        // A kitchen ticket with no kitchen printer goes to the register; a long accented name is
        // cut to 63 characters before it is encoded.
        val nev = "Töltött káposzta füstölt tarjával, tejföllel és friss házi kenyérrel"
        val db = adatbazis.kapcsolat()
        adatbazis.ExecuteNonQuery(db, "INSERT INTO asztal_rendeles (asztalrendelesid, munkanap_id, asztal_id, gep_id) VALUES (1, ?, 1, ?)", App.aktmunkanap, App.gepid)
        adatbazis.ExecuteNonQuery(db, "INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_nev, ter_ki_id, termek_id, termek_db, termek_ar, rendelesido) VALUES (1, 1, ?, 1, 1, 1, 1000, datetime('now'))", App.ekezetconvert_vissza(nev))
        tipus("6")
        konyhanyomtato.konyhanyomtato(null, 1, "", false, false, "Asztal 1", false, 1, 0)
        assertTrue(Alap.varj { p.nemfiskalis.size == 1 })
        // The line is "1 " plus the name plus " adag", cut to 63 characters; the name alone is 68,
        // so the cut leaves "1 " and the name's first 61 characters, ending in "házi ke", and the
        // unit is lost.
        assertTrue(p.nemfiskalis[0], p.nemfiskalis[0].lines().contains("1 $nev adag".take(63)))
        // The print thread ends before the register stand-in closes, so it reaches no later test.
        kesz("konyhanyomtato")
    }

    @Test fun nemFiskalisNyomtatasok() {
        val kartya = vivovalasz().apply { nyomtatasiadatok = "TXID: 42\rOsszeg/Total: 1000" }
        assertEquals(0, priorcash.bankkartyaadat(kartya, 1)!!.volthiba)
        priorcash.uzenet("Jo etvagyat!\rKoszonjuk")
        assertEquals(2, p.nemfiskalis.size)
        assertTrue(p.nemfiskalis[0].trim().startsWith("STORNO\nTXID: 42\nOsszeg/Total: 1000"))
        assertEquals("Jo etvagyat!\nKoszonjuk", p.nemfiskalis[1])
    }

    @Test fun allapotEsFrissites() {
        assertEquals(0, priorcash.getstatus())
        p.napnyitva = true
        assertEquals(1, priorcash.getstatus())
        assertEquals("0", priorcash.updatestatus())
        priorcash.update()
        assertEquals("clr", p.parancsok.last())
        assertEquals(1, epriorcash.getstatus())
        assertEquals("Request2", p.keresek.last().vegpont)

        p.status = "00-00-81-00-00-00"
        admin()
        Kepernyo.kattint("Műszak zárás")
        Kepernyo.kattint("Igen")
        assertTrue(latszik("Kifogyott a papír"))
        Kepernyo.kattint("Ok")
        kesz()
        // The failed close leaves one munkanap row of tipus 2 at status 0.
        assertEquals(1L, adatbazis.ExecuteScalarLong(adatbazis.kapcsolat(), "SELECT COUNT(*) FROM munkanap WHERE tipus = 2 AND status = 0"))
    }

    @Test fun naplokLetoltesekbe() {
        priorcash.getstatus()
        epriorcash.xreport()
        // After one call through each class, the log list holds both entries, in the order
        // eprlogs, prlogs.
        assertEquals(listOf("eprlogs", "prlogs"), priorcashkozos.naplotipusok().map { it.first })
        val ki = ByteArrayOutputStream()
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        // The shadow resolver hands this buffer to whatever writes the first Downloads entry, so
        // the saved copy can be read back.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), ki)
        val f = priorcashkozos.naplofajlok("prlogs").single()
        assertEquals("Download/ixsavan_prlog_" + f.name, priorcashkozos.naplomentes("prlogs", f))
        // The saved copy holds the command=rs line of the register log, with CRLF line ends.
        assertTrue(ki.toString(Charsets.UTF_8).contains("\tcommand=rs\r\n"))
    }

    @Test fun aeeSzolgaltatasNativKonyvtarNelkulNemOmlikOssze() {
        val app = RuntimeEnvironment.getApplication()
        aeeszerver.bekapcsol(app, true)
        aeeszerver.indit(app)
        // Robolectric records the started service instead of running it, so the test builds and
        // binds the service from that intent itself.
        val inditas = shadowOf(app).nextStartedService
        assertEquals(AEEService::class.java.name, inditas.component!!.className)
        Robolectric.buildService(AEEService::class.java, inditas).create().bind()
        assertTrue(ShadowLog.getLogsForTag("AEEService").any { it.msg.startsWith("AEE driver native libraries cannot be loaded") })
        // Without the native libraries the service only logs the failure, and aeeszerver.fut()
        // stays false.
        assertFalse(aeeszerver.fut())
    }
}
