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
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class PenztargepTest {
    private val p = Penztargep()

    @Before fun elo() {
        Alap.friss()
        Alap.betolt("vonalkodpenztarport" to p.cim, "penztartipus" to "3", "gyorsgomb" to "0")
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
        adatbazis.ExecuteNonQuery(db, "INSERT INTO asztal_rendeles (asztalrendelesid, munkanap_id, asztal_id, gep_id) VALUES (?, ?, 1, ?)", id, App.aktmunkanap, App.gepid)
        adatbazis.ExecuteNonQuery(db, "INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_nev, ter_ki_id, termek_id, termek_db, termek_ar, nyomt, rendelesido) VALUES (?, ?, 'Sor', 1, 1, 1, 1000, 1, datetime('now'))", id, id)
        fizetes.megnyit(Robolectric.buildActivity(Activity::class.java).setup().get(), id, 1, "Asztal 1", 1000)
        Robolectric.buildActivity(fizetes::class.java, Alap.kovetkezo()).setup()
        Kepernyo.kattint("Kp")
        Kepernyo.kattint("Fizet")
    }

    private fun szamla(id: Long) = adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT prior_tranzakcioszam FROM rendeles_szamlak WHERE sz_asztal_rendeles_id = ?", id)

    private fun latszik(szoveg: String) = Alap.varj { Kepernyo.szovegek().any { it.contains(szoveg) } }.also { if (!it) dump("latszik-$szoveg") }
    private fun dump(n: String) {
        admin.aktiv?.let { a ->
            val v = a.window.decorView
            val b = android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888)
            v.draw(android.graphics.Canvas(b))
            java.io.File("/tmp/p8/$n.png").outputStream().use { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            val sb = StringBuilder()
            fun kereses(vv: android.view.View) {
                if (vv is androidx.compose.ui.platform.ViewRootForTest) {
                    fun bejar(nn: androidx.compose.ui.semantics.SemanticsNode, m: Int) { sb.append(" ".repeat(m) + nn.boundsInRoot + " " + nn.config + "\n"); nn.children.forEach { bejar(it, m + 1) } }
                    bejar(vv.semanticsOwner.unmergedRootSemanticsNode, 0)
                }
                if (vv is android.view.ViewGroup) for (i in 0 until vv.childCount) kereses(vv.getChildAt(i))
            }
            kereses(v)
            sb.append("folyamatban=" + (a.javaClass.getDeclaredField("folyamatban\$delegate").apply { isAccessible = true }.get(a) as androidx.compose.runtime.MutableState<*>).value)
            java.io.File("/tmp/p8/$n.sem").writeText(sb.toString())
        }
        val c = adatbazis.kapcsolat().rawQuery("SELECT * FROM errorlog", null)
        val e = StringBuilder(); while (c.moveToNext()) e.append((0 until c.columnCount).joinToString("|") { c.getString(it) ?: "" }).append("\n")
        java.io.File("/tmp/p8/dump-" + n.take(20).replace('/', '_') + ".txt").writeText(p.parancsok.joinToString("\n") + "\n---\n" + Kepernyo.szovegek().joinToString("\n") + "\n---\n" + e)
    }

    private fun admin(): admin {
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
        val nyugta = p.nyugtak.single().parancsok
        assertTrue(nyugta.first().startsWith("sbd\t0,00,adag\n\nSor\t1000"))
        assertEquals(listOf("P\t0", "cfr"), nyugta.takeLast(2))

        tipus("14")
        p.foglalt = true
        fizet(2)
        assertTrue(latszik("F092 - Már van nyitott nyugta a pénztárgépen"))
        assertTrue(p.keresek.any { it.vegpont == "Request2" && it.parancsok.any { c -> c.startsWith("sbd\t0,00,adag\n\nSor") } })
        Kepernyo.kattint("Mégsem")
        Kepernyo.var_(1500)
        assertEquals(null, szamla(2))
    }

    @Test fun napnyitasXriportNapzarasFiok() {
        p.napnyitva = true
        admin()
        Kepernyo.kattint("Kassza nyitás")
        assertTrue(Alap.varj { p.parancsok.contains("od") }.also { if (!it) dump("od") })
        Kepernyo.var_(500)
        Kepernyo.kattint("X riport")
        assertTrue(Alap.varj { p.parancsok.contains("pgr\t1\t5") }.also { if (!it) dump("x") })
        Kepernyo.var_(500)
        Kepernyo.kattint("Műszak zárás")
        java.io.File("/tmp/p8/nap.txt").writeText(Kepernyo.szovegek().joinToString("\n"))
        Kepernyo.kattint("Igen")
        assertTrue(Alap.varj { !p.napnyitva && p.zszam == 2 })
        assertTrue(latszik("Zárja a munkanapot is?"))
        Kepernyo.kattint("Nem")
        Kepernyo.kattint("Műszak nyitás")
        Kepernyo.beir(0, "5000")
        Kepernyo.kattint("Ok")
        assertTrue(Alap.varj { p.napnyitva })
        assertTrue(p.parancsok.containsAll(listOf("rs", "fod\tR", "fod\tP,5000")))

        tipus("14")
        Kepernyo.kattint("X riport")
        assertTrue(Alap.varj { p.keresek.last().let { it.vegpont == "Request2" && it.v2 && it.parancsok == listOf("pgr\t0\t5") } })
    }

    @Test fun zaroszalagNemFiskalisSzovegkent() {
        p.napnyitva = true
        Robolectric.buildActivity(admin::class.java).setup()
        Kepernyo.kattint("Napi zárás")
        Kepernyo.var_(1000)
        Kepernyo.kattint("Lekérdezés")
        assertTrue(Alap.varj { Kepernyo.szovegek().contains("Nyomtatás pénztárgépen") })
        Kepernyo.var_(1000)
        java.io.File("/tmp/p8/zaro.txt").writeText(Kepernyo.szovegek().joinToString("\n"))
        Kepernyo.kattint("Nyomtatás pénztárgépen")
        assertTrue(Alap.varj { p.nemfiskalis.isNotEmpty() })
        java.io.File("/tmp/p8/zaro2.txt").writeText(p.nemfiskalis.joinToString("\n====\n"))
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
        assertEquals(1L, adatbazis.ExecuteScalarLong(adatbazis.kapcsolat(), "SELECT COUNT(*) FROM munkanap WHERE tipus = 2 AND status = 0"))
    }

    @Test fun naplokLetoltesekbe() {
        priorcash.xreport()
        epriorcash.xreport()
        assertEquals(listOf("eprlogs", "prlogs"), priorcashkozos.naplotipusok().map { it.first })
        val ki = ByteArrayOutputStream()
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        resolver.setNextDatabaseIdForInserts(7)
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "7"), ki)
        val f = priorcashkozos.naplofajlok("prlogs").single()
        assertEquals("Download/ixsavan_prlog_" + f.name, priorcashkozos.naplomentes("prlogs", f))
        assertTrue(ki.toString(Charsets.UTF_8).contains("command=pgr[TAB]1[TAB]5"))
    }

    @Test fun aeeSzolgaltatasNativKonyvtarNelkulNemOmlikOssze() {
        val app = RuntimeEnvironment.getApplication()
        aeeszerver.bekapcsol(app, true)
        aeeszerver.indit(app)
        val inditas = shadowOf(app).nextStartedService
        assertEquals(AEEService::class.java.name, inditas.component!!.className)
        Robolectric.buildService(AEEService::class.java, inditas).create().bind()
        assertTrue(ShadowLog.getLogsForTag("AEEService").any { it.msg.startsWith("AEE driver native libraries cannot be loaded") })
        assertFalse(aeeszerver.fut())
    }

    @Test fun proba() {
        p.napnyitva = true
        admin()
        val ki = StringBuilder()
        for (n in 1..3) {
            Kepernyo.kattint("X riport")
            val t0 = System.currentTimeMillis()
            if (n == 2) { Alap.varj(3000) { false }; for ((th, st) in Thread.getAllStackTraces()) if (th.name == "admin" || th.name.startsWith("HTTP")) ki.append(th.name + " " + th.state + "\n" + st.take(25).joinToString("\n") + "\n\n") }
            ki.append("x$n=" + Alap.varj(15000) { p.parancsok.count { it == "pgr\t1\t5" } == n } + " " + (System.currentTimeMillis() - t0) + " " + android.os.SystemClock.uptimeMillis() + "\n")
            Kepernyo.var_(1000)
        }
        Kepernyo.kattint("Check-in")
        ki.append(Kepernyo.szovegek().joinToString("|") + "\n")
        Kepernyo.kattint("Ok")
        Kepernyo.kattint("Check-out")
        ki.append(Kepernyo.szovegek().joinToString("|") + "\n")
        ki.append(ShadowLog.getLogs().filter { it.type >= android.util.Log.WARN }.joinToString("\n") { it.tag + ": " + it.msg })
        ki.append("\n" + p.keresek.map { it.vegpont + ":" + it.torzs })
        java.io.File("/tmp/p8/proba.txt").writeText(ki.toString())
    }
}
