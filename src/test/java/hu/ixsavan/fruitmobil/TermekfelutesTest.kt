/*
 * Tests the order-taking screen, the payment screen and kitchen printing under Robolectric. Each
 * test first gets a fresh database seeded with two tables, a category tree, four products, a
 * modifier group and a set menu, with a stub printer registered as printer 1, and a logged-in
 * user. Helpers open screens from the intents the app queues, tap texts, simulate fingers on
 * Compose text found through the semantics tree, and read back the rendeles rows with SQL. Fixed
 * waits after each step give the UI and background printing time to settle.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stubs.Nyomtato
import java.util.Calendar

/** Order screen (termekfelutes) and kitchen printing (konyhanyomtato), behind login, on a seeded menu. */
@RunWith(RobolectricTestRunner::class)
class TermekfelutesTest {
    /**
     * A getter, so every use asks adatbazis for the current connection instead of one fixed before
     * Alap.friss replaced the database.
     */
    private val db get() = adatbazis.kapcsolat()
    private fun sql(s: String, vararg p: Any?) = adatbazis.ExecuteNonQuery(db, s, *p)
    private fun ertek(s: String, vararg p: Any?) = adatbazis.ExecuteScalar(db, s, *p)
    /**
     * Converts text to the form the database stores; seeded accented names go through it, while
     * screen texts are compared as shown.
     */
    private fun v(s: String) = App.ekezetconvert_vissza(s)
    /**
     * A stub printer for each test, whose address becomes printer 1's IP; it is closed in uta.
     */
    private val nyomtato = Nyomtato()

    @Before fun elo() {
        Alap.friss()
        Alap.betolt("serial" to "TESZT-1", "gepid" to "1", "gyorsgomb" to "0")
        // Two tables on floor 1: Terasz (id 1) and Bár (id 2).
        sql("INSERT INTO asztal (asztalid, nev, posx, posy, meretx, meretz, emelet, valid) VALUES (1, 'Terasz', 50, 50, 150, 120, 1, 1), (2, ?, 300, 50, 150, 120, 1, 1)", v("Bár"))
        sql("INSERT INTO printer (printerid, printernev, tipus, ip, karakterszam) VALUES (1, 'Konyha', 2, ?, 42)", nyomtato.cim)
        sql("INSERT INTO afa (afaid, afa_nev, afa_ertek) VALUES (1, 'C', 27)")
        sql("INSERT INTO kiszereles (kiszerelesid, kiszerelesnev) VALUES (1, 'adag')")
        sql("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev, rnev) VALUES (0, 'Keszpenz', 'Ft', 'KP')")
        // Ételek (1) and Italok (2) are top categories and Levesek (3) sits under Ételek; only
        // Italok has no printer.
        sql("INSERT INTO kategoria (kategoriaid, kategorianev, kategoriaszulo, printer_id) VALUES (1, ?, 0, 1), (2, 'Italok', 0, NULL), (3, 'Levesek', 1, 1)", v("Ételek"))
        // Gulyás sits in Levesek, Pizza in Ételek and is bound to modifier group '1', Sör sits in
        // Italok, and Napi menü in Ételek points at menu 1.
        sql("INSERT INTO termek (termekid, nev, szulo, afa_id, termek_mod_kot, menu_id) VALUES (1, ?, 3, 1, NULL, NULL), (2, 'Pizza', 1, 1, '1', NULL), (3, ?, 2, 1, NULL, NULL), (4, ?, 1, 1, NULL, 1)",
            v("Gulyás"), v("Sör"), v("Napi menü"))
        sql("INSERT INTO termek_kiszereles (termekkiszerelesid, termek_id, kiszereles_id, ar) VALUES (1, 1, 1, 1200), (2, 2, 1, 2500), (3, 3, 1, 900), (4, 4, 1, 2000)")
        // The modifier group takes at least 1 and at most 2 of its three modifiers.
        sql("INSERT INTO modcsoport (modcsoportid, modcsoportnev, mindarab, maxdarab) VALUES (1, ?, 1, 2)", v("Feltét"))
        sql("INSERT INTO modositok (modositoid, modosito_nev, felar, modosito_tipus) VALUES (1, 'Sonka', 300, 0), (2, 'Gomba', 200, 0), (3, 'Kukorica', 100, 0)")
        sql("INSERT INTO modcsoport_modositok (modcsoportmodid, modcsoport_id, modositok_id) VALUES (1, 1, 1), (2, 1, 2), (3, 1, 3)")
        // Menu 1 offers Gulyás in its Leves step and Sör in its Ital step.
        sql("INSERT INTO menu (menu_id, menuid, almenuid, almenu_nev, almenu_termek) VALUES (1, 1, 1, 'Leves', '1'), (2, 1, 2, 'Ital', '3')")
        // Loads modifiers into memory, so it has to run after the modifier rows are inserted.
        App.modositokbetolt()
        Alap.belepve()
    }

    @After fun uta() = nyomtato.close()

    /** Opens the order screen as the table map does (a real table: order id -1). */
    private fun nyit(asztal: Long = 1, id: Long = -1): ActivityController<termekfelutes> {
        // A plain host activity lets megnyit queue the intent, which is then used to build the
        // real screen.
        termekfelutes.megnyit(Robolectric.buildActivity(Activity::class.java).setup().get(), id, asztal, 0, 1, 1)
        return Robolectric.buildActivity(termekfelutes::class.java, Alap.kovetkezo()).setup().also { Kepernyo.var_(500) }
    }

    /** A new order on a real table: the guest count asked first is accepted. */
    private fun uj(asztal: Long = 1) = nyit(asztal).also { katt("Ok") }
    /** A new order on Terasz with a beer and a goulash, taken on the screen. */
    private fun rendeles() = uj().also { katt("Italok"); katt("Sör"); katt("Ételek"); katt("Levesek"); katt("Gulyás") }
    /**
     * Each tap is followed by 400 ms of waiting, so the next tap sees the updated screen.
     */
    private fun katt(s: String) { Kepernyo.kattint(s, true); Kepernyo.var_(400) }
    private fun latszik(s: String) = Kepernyo.szovegek().any { it.contains(s) }
    /**
     * The inner query must name its column x; the rows come back joined by spaces in one string.
     */
    private fun sorok(s: String) = ertek("SELECT group_concat(x, ' ') FROM ($s)")
    /**
     * Pauses the order screen and builds the payment screen from the intent it queued, with two
     * extra waits for it to settle.
     */
    private fun fizetesrol(f: ActivityController<termekfelutes>) = f.pause().let { Robolectric.buildActivity(fizetes::class.java, Alap.kovetkezo()).setup().also { Kepernyo.var_(); Kepernyo.var_() } }

    /**
     * Finds the first Compose root in the view tree depth-first, flattens the unmerged semantics
     * tree parent-first and returns the bounds of the last node whose text equals s exactly; it
     * throws if no node matches.
     */
    private fun hol(a: Activity, s: String): Rect {
        fun k(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { k(g.getChildAt(it)) } }
        fun b(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { b(it) }
        return b(k(a.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode).last { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } == s }.boundsInRoot
    }

    /** A finger on the text [s] of [a]: held [tart] ms (a long press beyond the timeout), then moved by [dx]. */
    private fun ujj(a: Activity, s: String, tart: Long = 50, dx: Float = 0f) {
        val v = a.window.decorView
        val p = hol(a, s).center
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        // The hold is made of 50 ms real sleeps, so uptime really passes: 700 ms gives 14 steps,
        // which is enough for a long press.
        repeat((tart / 50).toInt()) { Thread.sleep(50); Kepernyo.var_(50) }
        // Ten evenly spaced moves: with dx = -800 the finger ends up 80, 160 … 800 px left of the
        // start.
        for (i in 1..10) { v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, p.x + dx * i / 10, p.y, 0)); Kepernyo.var_(16) }
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x + dx, p.y, 0))
        Kepernyo.var_(500)
    }

    @Test fun asztalRendelesenekMegnyitasaKategoriakkal() {
        sql("INSERT INTO asztal_rendeles (asztalrendelesid, asztal_id, munkanap_id, szekszam, kezdoido) VALUES (5, 1, 1, 2, datetime('now'))")
        sql("INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_nev, ter_ki_id, termek_id, termek_db, termek_ar, nyomt, rendelesido) VALUES (7, 5, ?, 3, 3, 2, 900, 1, datetime('now'))", v("Sör"))
        nyit()
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Terasz (2 fő)\nAnna", "Ételek", "Italok", "2x", "Sör adag", "1 800 Ft")))
        katt("Ételek")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Levesek", "Pizza", "2 500 Ft", "Napi menü")))
        assertFalse(latszik("Gulyás"))
        katt("Levesek")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("◄ Vissza", "Gulyás", "1 200 Ft")))
        assertFalse(latszik("Pizza"))
        katt("◄ Vissza")
        assertTrue(latszik("Pizza"))
        katt("Italok")
        assertTrue(Kepernyo.szovegek().contains("Sör") && !latszik("Pizza"))
    }

    @Test fun tetelekFelveteleMennyiseggelModositokkalMenuvel() {
        val a = uj(2).get()
        katt("Italok"); katt("Sör")
        // A long press on Sör opens the quantity dialog, where 3 is typed into the first field.
        ujj(a, "Sör", 700)
        assertTrue(latszik("Mennyiség: Sör"))
        Kepernyo.beir(0, "3"); katt("Ok")
        katt("Ételek"); katt("Pizza")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Feltét", "1-2", "Sonka", "+300 Ft")))
        katt("Ok")
        // Ok with no topping chosen is refused, because the group needs at least 1.
        assertTrue(latszik("Kérem válasszon!\nFeltét: legalább 1"))
        katt("Ok")
        // Three toppings are tapped, but the maximum of 2 lets only Sonka and Gomba be saved.
        katt("Sonka"); katt("Gomba"); katt("Kukorica"); katt("Ok")
        katt("Napi menü")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Leves", "Ital", "Gulyás")))
        katt("Gulyás"); katt("Sör"); katt("Ok")
        // Rows, in order: 3x1 is the first tap on Sör, 3x3 the quantity entry, 2x1 Pizza, then
        // Napi menü and its Gulyás and Sör, all tagged with menu 4.
        assertEquals("3x1 3x3 2x1 4x1m4 1x1m4 3x1m4", sorok("SELECT termek_id || 'x' || CAST(termek_db AS INT) || IFNULL('m' || menu_id, '') AS x FROM rendeles ORDER BY rendelesid"))
        // 500 = Sonka 300 + Gomba 200.
        assertEquals("500", ertek("SELECT modosito_osszeg FROM rendeles WHERE termek_id = 2"))
        assertEquals("2:200 1:300", sorok("SELECT modosito_id || ':' || CAST(mod_ar AS INT) AS x FROM rendeles_modositok ORDER BY rendelesmodositokid"))
        // 8 600 Ft = 900 + 2 700 (3 × 900) + 3 000 (2 500 + 500) + 2 000.
        assertTrue(Kepernyo.szovegek().containsAll(listOf("3x", "2 700 Ft", "Pizza adag", "Gomba, Sonka", "3 000 Ft", "Napi menü adag", "Gulyás adag", "8 600 Ft")))
    }

    @Test fun vendegszamTulajdonsagVendegreEsFogasra() {
        // With tulkeres on, a new order first asks for the guest count and for per-guest
        // properties.
        Alap.betolt("tulkeres" to "1")
        sql("INSERT INTO tulajdonsagcsoport (tulajdonsagcsoportid, tcsnev, tcstipus, tcsvalid) VALUES (1, ?, 1, 1)", v("Étrend"))
        sql("INSERT INTO tulajdonsag (tulajdonsagid, tulajdonsagcsoport_id, tnev, tvalid) VALUES (1, 1, ?, 1)", v("Vegán"))
        nyit()
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Vendégek száma:", "Vendég 1", "Vegán")))
        katt("3"); Kepernyo.var_(1100)
        katt("Vegán")
        katt("Ok")
        assertTrue(latszik("Terasz (3 fő)"))
        assertEquals("3", ertek("SELECT szekszam FROM asztal_rendeles"))
        // The Vegán tap after choosing 3 guests is stored for guest 3.
        assertEquals("3:1", ertek("SELECT vendeg_id || ':' || tulajdonsag_id FROM tulajdonsag_vendeg"))
        katt("2"); katt("Italok"); katt("Sör")
        katt("Fogás: -"); katt("Sör")
        katt("Fogás: 1"); katt("Sör")
        // All three beers go to seat 2, with course -1 before any course is picked, then course 1,
        // then course 2.
        assertEquals("2:-1 2:1 2:2", sorok("SELECT szek_id || ':' || kor_szam AS x FROM rendeles ORDER BY rendelesid"))
        assertTrue(Kepernyo.szovegek().containsAll(listOf("2 (3)", "Fogás: 2")))
    }

    @Test fun konyharaKuldesNyomtatonkentEsNyomtatoHibanal() {
        val pult = Nyomtato()
        val kemence = Nyomtato()
        try {
            sql("INSERT INTO printer (printerid, printernev, tipus, ip) VALUES (2, 'Pult', 2, ?), (3, 'Kemence', 2, ?)", pult.cim, kemence.cim)
            // A template sends Pizza to printer 3 (Kemence) on machine 1, whatever its category's
            // printer is.
            sql("INSERT INTO printer_sablon (printersablonid, sablonnev, termek_id, valid) VALUES (1, 'Pizza', '2', 1)")
            sql("INSERT INTO printer_sablon_tarsitas (tarsitasid, gep_id, sablon_id, printer_id, valid) VALUES (1, 1, 1, 3, 1)")
            // printerid 2 is the machine's default printer; the test expects Sör, whose category
            // has no printer, to print on Pult.
            Alap.betolt("printerid" to "2")
            sql("UPDATE kiszereles SET kiszerelesnev = ?", v("tál"))
            val f = rendeles().get()
            assertTrue(latszik("Gulyás tál"))
            katt("◄ Vissza"); katt("Pizza"); katt("Sonka"); katt("Ok")
            katt("Küldés")
            assertTrue(Alap.varj { !f.nyomtatasfolyamatban })
            // One job on each printer: Gulyás on Konyha through Levesek, Sör on Pult, Pizza with
            // its topping on Kemence.
            assertTrue(nyomtato.varj(1) && pult.varj(1) && kemence.varj(1))
            assertEquals("3", ertek("SELECT COUNT(*) FROM rendeles WHERE nyomt = 1"))
            // The first two bytes of the first Konyha job are checked as raw bytes.
            assertEquals(listOf(0x1B, 0x40), nyomtato.munkak[0].take(2).map { it.toInt() })
            assertTrue(nyomtato.szoveg(0).let { it.startsWith("Terasz\n") && it.contains("\n1 Gulyás tál\n") && !it.contains("Pizza") })
            assertTrue(pult.szoveg(0).contains("\n1 Sör tál\n"))
            assertTrue(kemence.szoveg(0).contains("\n1 Pizza tál\n    Sonka\n"))
            assertEquals("3", ertek("SELECT COUNT(*) FROM rendeles_blokk WHERE visszajelzes = 'OK' AND tipus = 'konyha'"))

            // Konyha is turned off, so the next send fails and the retry dialog names the printer
            // and its address.
            nyomtato.kikapcsolva = true
            katt("Levesek"); katt("Gulyás")
            katt("Küldés")
            assertTrue(Alap.varj { latszik("Sikertelen nyomtatás!\nKonyha (127.0.0.1)") })
            nyomtato.kikapcsolva = false
            katt("Újra")
            // After Újra the row is printed, which brings the printed count to 4.
            assertTrue(Alap.varj { !f.nyomtatasfolyamatban } && nyomtato.varj(2))
            assertEquals("4", ertek("SELECT COUNT(*) FROM rendeles WHERE nyomt = 1"))
            nyomtato.kikapcsolva = true
            katt("Gulyás")
            katt("Küldés")
            assertTrue(Alap.varj { latszik("Sikertelen nyomtatás!") })
            // Tovább gives up on the failed job: the item stays unprinted (nyomt = 0) and one
            // blokk row is logged as Sikertelen.
            katt("Tovább")
            assertTrue(Alap.varj { !f.nyomtatasfolyamatban })
            assertEquals("1", ertek("SELECT COUNT(*) FROM rendeles_blokk WHERE visszajelzes = 'Sikertelen'"))
            assertEquals("4 1", ertek("SELECT SUM(nyomt = 1) || ' ' || SUM(nyomt = 0) FROM rendeles"))
        } finally {
            pult.close(); kemence.close()
        }
    }

    @Test fun athelyezesMasikAsztalraEsUjVirtualisAsztalra() {
        val a = rendeles().get()
        katt("Gulyás adag")
        // An 800 px swipe left on Küldés shows the further actions that this test and the next
        // ones tap.
        ujj(a, "Küldés", dx = -800f)
        // A permission string of 27 ones and a final 0 makes the screen refuse the move; 300 ones
        // let it through.
        globals.jogg = "1".repeat(27) + "0"
        katt("Áthelyezés")
        assertTrue(latszik("Nincs jogosultsága!"))
        katt("Ok")
        globals.jogg = "1".repeat(300)
        katt("Áthelyezés")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Áthelyezés – Terasz", "Bár", "Új virtuális asztal")))
        katt("Bár"); katt("Ok")
        // The moved Gulyás now belongs to Bár's open order (status NULL).
        assertEquals(ertek("SELECT asztalrendelesid FROM asztal_rendeles WHERE asztal_id = 2 AND status IS NULL"), ertek("SELECT asztal_rendeles_id FROM rendeles WHERE termek_id = 1"))
        katt("Sör adag"); katt("Áthelyezés")
        // Moving to a new virtual table asks for a name; the new order has no table id and keeps
        // that name.
        Kepernyo.beir(0, "Kati"); katt("Ok")
        assertEquals("Kati", ertek("SELECT virt_nev FROM asztal_rendeles JOIN rendeles ON asztal_rendeles_id = asztalrendelesid WHERE termek_id = 3 AND asztal_id IS NULL"))
        assertFalse(latszik("Sör adag") || latszik("Gulyás adag"))
        // Each of the two moves writes one athelyezes log row with field1 set.
        assertEquals("2", ertek("SELECT COUNT(*) FROM fruitlog WHERE tipus = 'athelyezes' AND field1 IS NOT NULL"))
    }

    @Test fun bontasReszmennyisegFizetesre() {
        val f = uj()
        katt("Ételek"); katt("Levesek"); katt("Gulyás"); katt("Italok")
        ujj(f.get(), "Sör", 700); Kepernyo.beir(0, "3"); katt("Ok")
        ujj(f.get(), "Küldés", dx = -800f)
        katt("Bontás")
        // Each line shows how many units are split off out of its quantity: Gulyás 1, Sör 3.
        assertTrue(Kepernyo.szovegek().containsAll(listOf("0 / 1", "0 / 3")))
        katt("+")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("1 / 3", "Fizetendő: 900 Ft")))
        katt("Ok")
        // Splitting one beer leaves 2 on the original row and puts 1 on a new row.
        assertEquals("1x1 3x2 3x1", sorok("SELECT termek_id || 'x' || CAST(termek_db AS INT) AS x FROM rendeles ORDER BY rendelesid"))
        fizetesrol(f)
        assertEquals("900 Ft", Kepernyo.szovegek().let { it[it.indexOf("Fizetendő:") + 1] })
    }

    @Test fun fizetesEsKijeloltTetelekFizetese() {
        val f = rendeles()
        katt("Gulyás adag")
        ujj(f.get(), "Küldés", dx = -800f)
        katt("Kijelölt fizetése")
        var fiz = fizetesrol(f)
        Kepernyo.kattint("KP"); Kepernyo.kattint("Fizet", true)
        // Paying only the selected Gulyás ends with fizetesvege 2, and the order screen stays open
        // with the beer on it.
        assertTrue(Alap.varj { fiz.get().isFinishing } && fizetes.fizetesvege == 2)
        fiz.pause().stop().destroy()
        f.resume(); Kepernyo.var_(500)
        assertFalse(f.get().isFinishing)
        assertTrue(latszik("Sör adag") && !latszik("Gulyás adag"))
        Kepernyo.kattint("Fizetés")
        fiz = fizetesrol(f)
        Kepernyo.kattint("KP"); Kepernyo.kattint("Fizet", true)
        // Paying the rest ends with fizetesvege 1, and resuming the order screen then finishes it.
        assertTrue(Alap.varj { fiz.get().isFinishing } && fizetes.fizetesvege == 1)
        fiz.pause().stop().destroy()
        f.resume()
        assertTrue(f.get().isFinishing)
        // Both orders, the one split off by the selected payment and the main one, end with status
        // 2.
        assertEquals("2 2", sorok("SELECT status AS x FROM asztal_rendeles ORDER BY asztalrendelesid"))
    }

    @Test fun idoszakosArNyitottIdosavban() {
        // Calendar counts Sunday as 1 and Saturday as 7; (d + 5) % 7 + 1 maps Monday 2 to '1' and
        // Sunday 1 to '7'.
        val ma = '0' + (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        // Sör: a fixed 500 Ft all year, every day; Gulyás: 10 % off on every day but today.
        sql("INSERT INTO idoszakos_kedvezmeny (id_kedv_id, idoszak_kezdete, idoszak_vege, nap, datum_kezdete, datum_vege, kategoria_id, termek_id, fix_ar, szazalekos) " +
            "VALUES (1, 0, 1440, '1234567', '1.1', '12.31', 2, 3, 500, NULL), (2, 0, 1440, ?, '1.1', '12.31', 3, 1, NULL, 0.1)", "1234567".replace(ma.toString(), ""))
        // The periodic prices are loaded into memory after the insert.
        App.idoszakosfeltolt()
        val f = rendeles()
        // Sör at the fixed 500 Ft plus Gulyás at its full 1 200 Ft, because today is left out of
        // its days, gives 1 700 Ft.
        assertTrue(Kepernyo.szovegek().containsAll(listOf("500 Ft", "1 200 Ft", "1 700 Ft")))
        assertEquals("3:500.0 1:", sorok("SELECT termek_id || ':' || IFNULL(idoszakos_ar, '') AS x FROM rendeles ORDER BY rendelesid"))
        fizetesrol(f)
        assertEquals("1 700 Ft", Kepernyo.szovegek().let { it[it.indexOf("Fizetendő:") + 1] })
    }

    @Test fun termekoraSzerintKinalja() {
        val most = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Builds a 24-character hour mask: for '1' only the current hour is set, for '0' every
        // hour except the current one.
        fun orak(be: Char) = (0 until 24).joinToString("") { if ((it == most) == (be == '1')) "1" else "0" }
        // Gulyás is offered in every hour but the current one; every other product only in the
        // current one.
        sql("UPDATE termek SET termekora = CASE termekid WHEN 1 THEN ? ELSE ? END", orak('0'), orak('1'))
        uj(); katt("Ételek")
        assertTrue(latszik("Pizza"))
        katt("Levesek")
        assertFalse(latszik("Gulyás"))
    }

    @Test fun kiszerelesEgyszerASoron() {
        sql("INSERT INTO kiszereles (kiszerelesid, kiszerelesnev) VALUES (2, ?)", v("korsó"))
        sql("INSERT INTO termek_kiszereles (termekkiszerelesid, termek_id, kiszereles_id, ar) VALUES (5, 3, 2, 1100)")
        Alap.betolt("printerid" to "1")
        val f = uj()
        // Once a product has two units, its buttons carry the unit name, as in Sör korsó.
        katt("Italok"); katt("Sör korsó")
        // The row stores the product name without the unit, and the unit is shown once.
        assertEquals(v("Sör"), ertek("SELECT termek_nev FROM rendeles"))
        assertTrue(latszik("Sör korsó") && !latszik("korsó korsó"))
        katt("Küldés")
        assertTrue(nyomtato.varj(1) && nyomtato.szoveg(0).contains("\n1 Sör korsó\n"))
        katt("Fizetés")
        fizetesrol(f)
        // The payment screen shows the line in display form, neither converted nor with the unit
        // doubled.
        assertTrue(latszik("Sör korsó") && !latszik("korsó korsó") && !latszik(v("korsó")))
    }

    /**
     * Native graphics mode makes drawing produce real pixels, which the colour checks below
     * sample.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun visszaTerkepreAsztalUjAllapotaval() {
        val t = Robolectric.buildActivity(asztalterkep::class.java).setup()
        // Taps a table on the map, pauses the map, opens the order screen from the queued intent
        // and accepts the guest count.
        fun felutes(asztal: String) = t.also { Kepernyo.var_(500); katt(asztal) }.pause().let { Robolectric.buildActivity(termekfelutes::class.java, Alap.kovetkezo()).setup() }.also { Kepernyo.var_(500); katt("Ok") }
        val f = felutes("Terasz")
        katt("Ételek"); katt("Levesek"); katt("Gulyás")
        // Going back sends the unsent Gulyás to the kitchen and then finishes the screen.
        f.get().onBackPressed()
        assertTrue(Alap.varj { f.get().isFinishing } && nyomtato.varj(1))
        f.pause().stop().destroy()
        t.resume(); Kepernyo.var_(500)
        val d = t.get().window.decorView
        val kep = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888).also { d.draw(Canvas(it)) }
        // Samples the map pixel 10 px left of the table's label, at the label's vertical centre.
        fun szin(asztal: String) = hol(t.get(), asztal).let { kep.getPixel(it.left.toInt() - 10, it.center.y.toInt()) }
        // Bár has no order and stays white; Terasz, which has one, must be bluish, with its blue
        // channel over 50 above its red one.
        assertEquals(0xFFFFFFFF.toInt(), szin("Bár"))
        assertTrue(szin("Terasz").let { (it and 0xFF) > ((it shr 16) and 0xFF) + 50 })
        assertEquals("1", ertek("SELECT nyomt FROM rendeles"))

        // With logoutonexit set, going back also finishes the map, and the Bár order is closed
        // with status 2 although it has no items.
        Alap.betolt("logoutonexit" to "1")
        val g = felutes("Bár")
        g.get().onBackPressed()
        assertTrue(g.get().isFinishing && t.get().isFinishing)
        assertEquals("2", ertek("SELECT status FROM asztal_rendeles WHERE asztal_id = 2"))
    }
}
