/*
 * Tests the payment screen under Robolectric, opened either through fizetes.megnyit or from the
 * order screen's pay button. The fixture has two products at 452 and 2000, four payment methods, a
 * EUR rate of 400 for the work day and a receipt printer at a stub address. rendeles writes an
 * open order as the order screen would, advancing the id counters in forgalommezok and the
 * szinkron table so the app's own inserts continue after it. fizet pays and steps past the
 * expected print failure; tests then read bills, payments and tips back, with kifizetesek giving
 * payments as method:amount strings. Compose screens are driven by finding semantics nodes and
 * sending raw touch events through ujj.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import stubs.Nyomtato
import stubs.TeyaFelho
import stubs.VenueSzerver
import stubs.VipFelho

/** Payment (fizetes): cash, mixed and partial, EUR, Teya card, VIP and staff, pre-receipt, discounts, extra tip. */
@RunWith(RobolectricTestRunner::class)
class FizetesTest {
    private val db get() = adatbazis.kapcsolat()
    private fun sql(s: String, vararg p: Any?) = adatbazis.ExecuteNonQuery(db, s, *p)
    private fun ertek(s: String, vararg p: Any?) = adatbazis.ExecuteScalar(db, s, *p)
    /**
     * A new printer stub for each test, closed in uta.
     */
    private val nyomtato = Nyomtato()

    @Before fun elo() {
        Alap.friss()
        Alap.betolt("gepid" to "1", "gyorsgomb" to "0,1,2,3")
        Alap.belepve()
        sql("INSERT INTO afa (afaid, afa_nev, afa_ertek) VALUES (1, 'C', 27)")
        sql("INSERT INTO kiszereles (kiszerelesid, kiszerelesnev) VALUES (1, 'adag')")
        sql("INSERT INTO kategoria (kategoriaid, kategorianev, kategoriaszulo) VALUES (1, 'Etelek', 0)")
        sql("INSERT INTO termek (termekid, nev, szulo, afa_id) VALUES (1, 'Leves', 1, 1), (2, 'Pizza', 1, 1)")
        sql("INSERT INTO termek_kiszereles (termekkiszerelesid, termek_id, kiszereles_id, ar) VALUES (1, 1, 1, 452), (2, 2, 1, 2000)")
        sql("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev, rnev) VALUES (0, 'Keszpenz', 'Ft', 'KP'), (1, 'Bankkartya', 'Ft', 'Kartya'), (2, 'VIP', 'Ft', 'VIP'), (3, 'Euro', 'Eu', 'EUR')")
        // One EUR is 400 Ft for the current work day, so 452 Ft is 1.13 EUR.
        sql("INSERT INTO munkanap_arfolyam (munkanaparfolyamid, munkanap_id, fizetoeszkoz_id, arfolyam) VALUES (1, ?, 3, 400)", App.aktmunkanap)
        sql("INSERT INTO asztal (asztalid, nev, valid) VALUES (1, 'Terasz', 1)")
        sql("INSERT INTO helyszin (helyszinid, helyszinnev) VALUES (?, 'Pult')", App.helyszin)
        // Bela, with level 2 and password 9999, is the approver accepted in
        // kedvezmenyJovahagyassalEsSzervizdij.
        sql("INSERT INTO jog_szintek (jogszintekid, nev, rank) VALUES (1, 'Pincer', 5), (2, 'Fonok', 1)")
        sql("INSERT INTO user (userid, nev, password, jog_szint_id, valid) VALUES (1, 'Anna', '1111', 1, 1), (2, 'Bela', '9999', 2, 1)")
        sql("INSERT INTO printer (printerid, printernev, tipus, ip, karakterszam) VALUES (1, 'Szamlanyomtato', 2, ?, 42)", nyomtato.cim)
        sql("INSERT INTO printer_gep_szamla (gep_id, printer_id) VALUES (?, 1)", App.gepid)
        App.munkanapfeltolt()
    }

    @After fun uta() = nyomtato.close()

    /** An open order on table 1 with items (product id to quantity), written as the order screen writes them. */
    private fun rendeles(vararg tetelek: Pair<Long, Double>, vip: Long? = null): Long {
        val mz = globals.forgalommezok!!
        // Order and line ids are the next values of the forgalommezok counters; both counters are
        // advanced and written to szinkron so later inserts follow them.
        val id = mz.asztal_rendeles + 1
        sql("INSERT INTO asztal_rendeles (asztalrendelesid, virt_nev, szekszam, asztal_id, kezdoido, gep_id, munkanap_id, rendeles_user_id, helyszin_id, szervizdij, aktivelvitel, vip_id) VALUES (?, NULL, 2, 1, ?, ?, ?, ?, ?, '0', NULL, ?)",
            id, globals.curtime(), App.gepid, App.aktmunkanap, globals.userid, App.helyszin, vip)
        mz.asztal_rendeles = id
        for ((termek, db) in tetelek) {
            val r = mz.rendeles + 1
            // Product 1 is written as Leves at 452, any other product as Pizza at 2000, matching
            // the fixture prices.
            sql("INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_nev, ter_ki_id, gep_id, termek_id, termek_db, termek_db_modos, termek_ar, szek_id, rendelesido, user_id, rend_user_id, modosito_osszeg, modositok, extra_modos, menu_id, nyomt, rpult_id, kor_szam, elvitel, rtermekszerviz) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, 0, ?, 1, ?, ?, ?, 0, NULL, NULL, NULL, 1, ?, 1, NULL, 0)",
                r, id, if (termek == 1L) "Leves" else "Pizza", termek, App.gepid, termek, db, if (termek == 1L) 452 else 2000, globals.curtime(), globals.userid, globals.userid, App.helyszin)
            mz.rendeles = r
        }
        sql("UPDATE szinkron SET asztal_rendeles = ?, rendeles = ?", mz.asztal_rendeles, mz.rendeles)
        return id
    }

    private fun gazda(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Opens the payment screen as the order screen does: fizetes.megnyit, then the Intent it starts. */
    private fun nyit(id: Long): ActivityController<fizetes> {
        fizetes.megnyit(gazda(), id, 1, "Terasz", 1000)
        return Robolectric.buildActivity(fizetes::class.java, Alap.kovetkezo()).setup().also { Kepernyo.var_(); Kepernyo.var_() }
    }

    /** The order screen of the order, as the table map opens it. */
    private fun felutes(id: Long): ActivityController<termekfelutes> {
        termekfelutes.megnyit(gazda(), id, 1, 0, 1, 1)
        return Robolectric.buildActivity(termekfelutes::class.java, Alap.kovetkezo()).setup().also { Kepernyo.var_() }
    }

    /** The payment screen the order screen starts with its pay button. */
    private fun fizetesrol(felutes: ActivityController<termekfelutes>): ActivityController<fizetes> {
        Kepernyo.kattint("Fizetés")
        // Pausing the order screen lets a later resume show whether it closes after payment, as
        // keszpenzesFizetes checks.
        felutes.pause()
        return Robolectric.buildActivity(fizetes::class.java, Alap.kovetkezo()).setup().also { Kepernyo.var_(); Kepernyo.var_() }
    }

    /** A finger along [pontok] on the Compose view of [a]. */
    private fun ujj(a: Activity, pontok: List<Offset>) {
        // Events go straight to the Compose root view: down at the first point, a move to each
        // later point 16 ms apart, up at the last point after 50 ms, then a 1000 ms wait.
        val v = gyoker(a).view
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pontok[0].x, pontok[0].y, 0))
        for (p in pontok.drop(1)) { Kepernyo.var_(16); v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, p.x, p.y, 0)) }
        Kepernyo.var_(50)
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, pontok.last().x, pontok.last().y, 0))
        Kepernyo.var_(1000)
    }

    private fun gyoker(a: Activity): ViewRootForTest {
        // Depth-first search from the decor view for the first ViewRootForTest.
        fun k(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { k(g.getChildAt(it)) } }
        return k(a.window.decorView)!!
    }

    private fun csomopontok(a: Activity): List<SemanticsNode> {
        val ki = mutableListOf<SemanticsNode>()
        // Pre-order walk of the unmerged semantics tree, each parent before its children.
        fun b(n: SemanticsNode) { ki.add(n); n.children.forEach { b(it) } }
        b(gyoker(a).semanticsOwner.unmergedRootSemanticsNode)
        return ki
    }

    private fun latszik(s: String) = Alap.varj { Kepernyo.szovegek().any { it.contains(s) } }
    /**
     * Types by clicking the on-screen key for each character.
     */
    private fun gepel(s: String) = s.forEach { Kepernyo.kattint(it.toString(), true) }

    /** Pays, lets the receipt print fail (its printer address is read under an empty column name) and goes on. */
    private fun fizet(fiz: ActivityController<fizetes>, gomb: String = "Fizet", kozben: () -> Unit = {}) {
        Kepernyo.kattint(gomb, true)
        kozben()
        assertTrue(latszik("Sikertelen nyomtatás!\nSzamlanyomtato ()"))
        Kepernyo.kattint("Tovább")
        assertTrue(Alap.varj { fiz.get().isFinishing })
    }

    private fun kifizetesek(id: Long) = adatbazis.ExecuteReader(db, "SELECT penznem, rendkifiz_osszeg FROM rendeles_kifizetes WHERE asztal_rendeles_id = ? ORDER BY rendkifid", id)
        .use { c -> generateSequence { if (c.moveToNext()) "${c.getLong(0)}:${c.getDouble(1)}" else null }.toList() }

    @Test fun keszpenzesFizetes() {
        val id = rendeles(1L to 1.0)
        val felutes = felutes(id)
        val fiz = fizetesrol(felutes)
        // Cash rounding turns 452 into 450, an adjustment of -2 Ft.
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Leves adag", "452", "KP", "Kartya", "EUR", "Kerekítés:", "-2 Ft", "450 Ft")))
        Kepernyo.kattint("KP")
        fizet(fiz)
        assertEquals(0, nyomtato.munkak.size)
        // The paid order gets status 2, and its bill stores total 450 with rounding -2.
        assertEquals("2", ertek("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = ?", id))
        assertEquals("450.0 -2.0", ertek("SELECT szamla_vegosszeg || ' ' || szamla_kerekites FROM rendeles_szamlak WHERE sz_asztal_rendeles_id = ?", id))
        assertEquals(listOf("0:450.0"), kifizetesek(id))
        assertEquals("1000", ertek("SELECT fizetve FROM rendeles WHERE asztal_rendeles_id = ?", id))
        // Once the payment is done, the resumed order screen closes itself.
        felutes.resume()
        assertTrue(felutes.get().isFinishing)
    }

    @Test fun vegyesEsReszfizetes() {
        val id = rendeles(1L to 1.0, 2L to 1.0)
        val fiz = nyit(id)
        // Clicking the Pizza line leaves only Leves to pay now: 452, shown rounded to 450.
        Kepernyo.kattint("Pizza adag")
        assertTrue(Kepernyo.szovegek().contains("450 Ft"))
        Kepernyo.kattint("Kartya")
        gepel("200")
        Kepernyo.kattint("KP")
        gepel("40")
        assertTrue(Kepernyo.szovegek().contains("40 Ft"))
        gepel("0")
        // Card 200 and cash 400 against 452: cash counts 400, the card the remaining 52, and 200 -
        // 52 = 148 is a card tip, about 33%, above the 20% warning.
        assertTrue(Kepernyo.szovegek().contains("148 Ft"))
        fizet(fiz) { assertTrue(latszik("A borravaló több mint 20%!")); Kepernyo.kattint("Igen") }
        // The paid part moves to a new order with id + 1, while Pizza stays on the original order
        // with no status.
        val fizetett = id + 1
        assertEquals("Leves", ertek("SELECT group_concat(termek_nev) FROM rendeles WHERE asztal_rendeles_id = ?", fizetett))
        assertEquals("2", ertek("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = ?", fizetett))
        assertEquals(listOf("1:52.0", "0:400.0"), kifizetesek(fizetett))
        assertEquals("148.0 1", ertek("SELECT borravalo_osszeg || ' ' || penznem FROM borravalo WHERE asztal_rendeles_id = ?", fizetett))
        assertEquals("Pizza", ertek("SELECT group_concat(termek_nev) FROM rendeles WHERE asztal_rendeles_id = ?", id))
        assertNull(ertek("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = ?", id))
        assertEquals(2, fizetes.fizetesvege)
    }

    @Test fun tobblet400SzazalekFelettTiltottVisszajaroModbanVisszajar() {
        val id = rendeles(1L to 1.0)
        nyit(id)
        // 5000 against 450 leaves 4550 over, more than 400% of the bill, so payment is refused and
        // no bill is written.
        gepel("5000")
        Kepernyo.kattint("Fizet", true)
        assertTrue(latszik("A borravaló több mint 400%!"))
        Kepernyo.kattint("Ok")
        assertEquals("0", ertek("SELECT count(*) FROM rendeles_szamlak"))
        // With csakborravalo 1 the excess is returned as change, 1000 - 450 = 550, so the stored
        // payment is 450 and no tip row exists.
        Alap.betolt("csakborravalo" to "1")
        val fiz = nyit(id)
        gepel("1000")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Visszajáró:", "550 Ft")))
        fizet(fiz)
        assertEquals(listOf("0:450.0"), kifizetesek(id))
        assertEquals("0", ertek("SELECT count(*) FROM borravalo"))
    }

    @Test fun euroNapiArfolyamon() {
        val id = rendeles(1L to 1.0)
        val fiz = nyit(id)
        Kepernyo.kattint("EUR")
        // After the second EUR click the screen shows 452 / 400 = 1.13 EUR.
        Kepernyo.kattint("EUR")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("1,13", "(1.13 Eu)")))
        fizet(fiz)
        assertEquals(listOf("3:1.13"), kifizetesek(id))
        // Paid in EUR, the bill keeps 452 without the forint cash rounding.
        assertEquals("452", ertek("SELECT szamla_vegosszeg FROM rendeles_szamlak WHERE sz_asztal_rendeles_id = ?", id))
    }

    @Test fun kartyaTeyan() {
        TeyaFelho().use { teya ->
            Alap.betolt(*(teya.beallitasok() + ("mydb" to "fruit_26_5")).toList().toTypedArray())
            val id = rendeles(1L to 1.0)
            val fiz = nyit(id)
            Kepernyo.kattint("Kartya")
            Kepernyo.kattint("Kartya")
            // The terminal adds a tip of 50, stored as a card (1) tip.
            teya.terminalBorravalo = 50
            // The token reply carries no new refresh token, so the stored one stays in use.
            teya.ujRefreshToken = false
            fizet(fiz) { assertTrue(latszik("Tranzakció sikeres!")) }
            val f = teya.fizetesek.single()
            assertEquals(452, f.osszeg)
            // Exactly one token refresh happened during the payment.
            assertEquals(1, teya.tokenfrissitesek)
            assertEquals(teya.refreshToken, App.beallitasok!!.ertek("teyartoken"))
            // Both ids of the stub's payment are stored with a TEYA prefix.
            assertEquals("TEYA${f.transactionId} TEYA${f.gatewayPaymentId}", ertek("SELECT fp_tranzakcioszam || ' ' || hp_tranzakcioszam FROM rendeles_szamlak WHERE sz_asztal_rendeles_id = ?", id))
            assertEquals(listOf("1:452.0"), kifizetesek(id))
            assertEquals("50.0 1", ertek("SELECT borravalo_osszeg || ' ' || penznem FROM borravalo WHERE asztal_rendeles_id = ?", id))
        }
    }

    @Test fun teyaMegszakitasEsElutasitas() {
        TeyaFelho().use { teya ->
            Alap.betolt(*(teya.beallitasok() + ("mydb" to "fruit_26_5")).toList().toTypedArray())
            val id = rendeles(1L to 1.0)
            val fiz = nyit(id)
            Kepernyo.kattint("Kartya")
            Kepernyo.kattint("Kartya")
            // A poll count of 1000 keeps the payment in progress until it is cancelled.
            teya.lekerdezesSikerig = 1000
            // A failed poll leaves the payment running, so it can still be cancelled.
            teya.hibasLekerdezesek = 1
            Kepernyo.kattint("Fizet", true)
            assertTrue(latszik("IN_PROGRESS"))
            Kepernyo.kattint("Mégsem")
            assertTrue(latszik("CANCELLED"))
            // The stub received a cancel for the first payment only.
            assertEquals(listOf(teya.fizetesek[0].id), teya.megszakitasok.toList())
            Kepernyo.kattint("Vissza")
            assertTrue(Alap.varj { !fiz.get().folyamatban })
            teya.lekerdezesSikerig = 1
            // The next payment finishes at its first poll, with a decline reason.
            teya.elutasitas = "DECLINED"
            Kepernyo.kattint("Fizet", true)
            assertTrue(latszik("FAILED DECLINED"))
            Kepernyo.kattint("Vissza")
            assertTrue(Alap.varj { !fiz.get().folyamatban })
            // After both attempts the screen stays open and the order has no status and no bill.
            assertFalse(fiz.get().isFinishing)
            assertNull(ertek("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = ?", id))
            assertEquals("0", ertek("SELECT count(*) FROM rendeles_szamlak"))
        }
    }

    @Test fun vipEgyenlegAfelhobolPontokkalEsKonyveles() {
        VenueSzerver("kulcs").use { _ ->
            VipFelho("kulcs").ugyfel(5, penz = 300.0, pont = 100.0).use { vip ->
                App.posfelho = vip.cim
                Alap.betolt("serverip" to "127.0.0.1", "apikey" to "kulcs")
                App.szinkronstart()
                // The sync service is stopped in finally even when an assertion fails.
                try {
                    assertTrue(Alap.varj(30000) { App.szinkronszerv!!.onlinee() == 1 })
                    sql("INSERT INTO vip_szemely (szemelyid, nev) VALUES (1, 'Kiss Eva')")
                    // With auto_vip_fizet 1 the screen applies the cloud balance without a click.
                    sql("INSERT INTO vip_ugyfel (ugyfelid, szemely_id, szemelyzet, auto_vip_fizet) VALUES (5, 1, 0, 1)")
                    val id = rendeles(1L to 1.0, vip = 5)
                    val fiz = nyit(id)
                    assertTrue(latszik("VIP:"))
                    // 452 is covered by 100 points and 300 balance, 400 in all, leaving 52 to pay
                    // in cash, shown unrounded.
                    assertTrue(Kepernyo.szovegek().containsAll(listOf("400 Ft", "52 Ft")))
                    Kepernyo.kattint("KP")
                    fizet(fiz)
                    assertEquals(listOf("2:300.0", "0:52.0"), kifizetesek(id))
                    // The cloud gets the points as type 9 and the balance as type 3, emptying
                    // both; payments list only balance and cash, and the bill total is 452 - 100 =
                    // 352.
                    assertEquals(listOf(9 to 100.0, 3 to 300.0), vip.tranzakciok.map { it.tipus to it.osszeg })
                    assertEquals(0.0, vip.penz(5) + vip.pont(5), 0.001)
                    assertEquals("352", ertek("SELECT szamla_vegosszeg FROM rendeles_szamlak WHERE sz_asztal_rendeles_id = ?", id))
                } finally {
                    App.szinkronszerv!!.SzinkronStop()
                }
            }
        }
    }

    @Test fun szemelyzetPinnelEsSzemelyzetiFogyasztas() {
        sql("INSERT INTO vip_szemely (szemelyid, nev) VALUES (1, 'Nagy Bea')")
        sql("INSERT INTO vip_ugyfel (ugyfelid, szemely_id, szemelyzet) VALUES (6, 1, 1)")
        // Staff member 6 has PIN 4321.
        sql("INSERT INTO vip_kartya (vipkartyaid, kartyaid, ugyfel_id, valid, pin) VALUES (1, 'K6', 6, 1, '4321')")
        val id = rendeles(1L to 1.0)
        val felutes = felutes(id)
        // Kedvezmény is on the second page of the menu bar.
        lapoz(felutes.get())
        Kepernyo.kattint("Kedvezmény", true)
        Kepernyo.kattint("Személyzet", true)
        Kepernyo.kattint("Nagy Bea")
        assertTrue(latszik("Kérem adja meg a pin kódot"))
        // The wrong PIN 1234 leaves the PIN prompt open.
        Kepernyo.beir(1, "1234")
        Kepernyo.kattint("Ok", true)
        assertTrue(latszik("Kérem adja meg a pin kódot"))
        Kepernyo.beir(1, "4321")
        Kepernyo.kattint("Ok", true)
        Kepernyo.kattint("Ok", true)
        // The staff member becomes the order's vip_id.
        assertEquals("6", ertek("SELECT vip_id FROM asztal_rendeles WHERE asztalrendelesid = ?", id))
        val fiz = fizetesrol(felutes)
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Személyzet:", "450 Ft", "Személyzet Fizet")))
        fizet(fiz, "Személyzet Fizet")
        assertEquals("450", ertek("SELECT szamla_vegosszeg FROM rendeles_szamlak WHERE sz_asztal_rendeles_id = ?", id))
        // Staff consumption writes a bill of 450 but no payment rows.
        assertEquals(listOf<String>(), kifizetesek(id))
        assertEquals("2", ertek("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = ?", id))
    }

    @Test fun elonyugta() {
        // With the second character of jogg set to 0 the Előnyugta button is missing; with all 1s
        // it is shown.
        globals.jogg = "10" + "1".repeat(298)
        val id = rendeles(1L to 1.0)
        nyit(id).get().finish()
        assertFalse(Kepernyo.szovegek().contains("Előnyugta"))
        globals.jogg = "1".repeat(300)
        val fiz = nyit(id)
        fizet(fiz, "Előnyugta")
        // A pre-receipt counts one print in currency 0 and leaves the order open without a bill.
        assertEquals("1 0", ertek("SELECT elonyugta_nyomdb || ' ' || elonyugta_penznem FROM asztal_rendeles WHERE asztalrendelesid = ?", id))
        assertNull(ertek("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = ?", id))
        assertEquals("0", ertek("SELECT count(*) FROM rendeles_szamlak"))
        assertEquals(0, nyomtato.munkak.size)
    }

    /** Swipes the order screen's menu bar to its second page. */
    private fun lapoz(a: Activity) {
        // Starts on the Törlés text and drags left in ten 90 px steps, 900 px in all.
        val c = csomopontok(a).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Törlés" } == true }.boundsInRoot.center
        ujj(a, List(11) { Offset(c.x - 90f * it, c.y) })
    }

    @Test fun kedvezmenyJovahagyassalEsSzervizdij() {
        // Discount 1 needs level 2 and gives 10% on category 1, which holds both products.
        sql("INSERT INTO kedvezmeny (kedvezmenyid, kedvezmeny_nev, kedv_jogosultsag_szint, valid) VALUES (1, 'Torzsvendeg', 2, 1)")
        sql("INSERT INTO kedvezmeny_kategoria (kedvezmenykategoriaid, kedvezmeny_id, kategoria_id, kedvezmeny_szazalek) VALUES (1, 1, 1, 10)")
        val id = rendeles(1L to 1.0, 2L to 1.0)
        val felutes = felutes(id)
        lapoz(felutes.get())
        Kepernyo.kattint("Kedvezmény", true)
        Kepernyo.kattint("Torzsvendeg")
        assertTrue(latszik("Jóváhagyó:"))
        assertTrue(Kepernyo.szovegek().contains("Bela"))
        // Bela's password approves the discount.
        Kepernyo.beir(1, "9999")
        Kepernyo.kattint("Ok", true)
        assertTrue(latszik("Torzsvendeg - kategóriák"))
        // Picking 10 sets the order's service fee to 10.
        Kepernyo.kattint("10", true)
        Kepernyo.kattint("Ok", true)
        assertEquals("1 10.0", ertek("SELECT kedvezmeny_id || ' ' || szervizdij FROM asztal_rendeles WHERE asztalrendelesid = ?", id))
        fizetesrol(felutes)
        val sz = Kepernyo.szovegek()
        // Figures: 452 + 2000 = 2452, 10% discount 245, leaving 2207; 10% service 221 (220.7
        // rounded); total 2428, shown as 2430.
        assertTrue(sz.toString(), sz.containsAll(listOf("Kedvezmény (Torzsvendeg)", "-245 Ft", "Szervizdíj", "221 Ft", "2 430 Ft")))
    }

    @Test fun extraBorravaloFelhasznalonakEsSzamlahoz() {
        // Closed order 7 with bill 70 of 452, linked so the bill list can find it.
        sql("INSERT INTO asztal_rendeles (asztalrendelesid, asztal_id, status, munkanap_id, gep_id) VALUES (7, 1, 2, ?, ?)", App.aktmunkanap, App.gepid)
        sql("INSERT INTO rendeles_szamlak (szamlakid, sz_asztal_rendeles_id, helyszin_id, gep_id, user_id, munkanap_id, datum, szamla_vegosszeg) VALUES (70, 7, ?, ?, 1, ?, ?, 452)", App.helyszin, App.gepid, App.aktmunkanap, globals.curtime())
        sql("INSERT INTO asztal_rendeles_szamlak (asztrend_szamlak, x_asztal_rendeles_id, x_rendeles_szamlak_id) VALUES (700, 7, 70)")
        val terkep = Robolectric.buildActivity(asztalterkep::class.java).setup().get()
        Kepernyo.var_()
        // Toolbar buttons are clickable leaf nodes without text; the row of exactly six nodes
        // sharing one top edge is taken.
        val eszkoztar = { csomopontok(terkep).filter { SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.Text) == null && it.children.isEmpty() }
            .groupBy { it.boundsInRoot.top }.values.first { it.size == 6 } }
        // The third button of that row opens the extra tip dialog.
        ujj(terkep, listOf(eszkoztar()[2].boundsInRoot.center))
        assertTrue(latszik("Extra borravaló"))
        Kepernyo.kattint("Bela")
        Kepernyo.beir(0, "500")
        Kepernyo.kattint("Kartya")
        Kepernyo.kattint("Ok", true)
        // A tip for a user: 500 on card (1) for user 2, tied through its bill to an order with
        // status 2.
        assertEquals("500.0 1 2 2", ertek("SELECT borravalo_osszeg || ' ' || penznem || ' ' || borravalo.user_id || ' ' || status FROM borravalo JOIN asztal_rendeles ON asztalrendelesid = asztal_rendeles_id JOIN rendeles_szamlak ON szamlakid = szamlak_id"))
        ujj(terkep, listOf(eszkoztar()[2].boundsInRoot.center))
        Kepernyo.kattint("Számlák")
        assertTrue(latszik("452 Ft"))
        Kepernyo.kattint("452 Ft")
        Kepernyo.beir(0, "300")
        Kepernyo.kattint("KP")
        Kepernyo.kattint("Ok", true)
        // A tip on bill 70: 300 in cash for user 1, on order 7.
        assertEquals("300.0 0 1 7", ertek("SELECT borravalo_osszeg || ' ' || penznem || ' ' || user_id || ' ' || asztal_rendeles_id FROM borravalo WHERE szamlak_id = 70"))
    }
}
