/*
 * Drives the asztalterkep table-map activity and the amoba game under Robolectric with native
 * graphics. It reads text, bounds and click actions from the Compose semantics tree, and colours
 * from the rendered bitmap. elo seeds two floors, four tables, open orders on tables 2 and 3 plus
 * a virtual one, a VIP card and an open day. nyit then rebuilds the activity after tearing down
 * the previous one. Touches go to the Compose root view as raw MotionEvents, so long presses and
 * swipes follow real timing. The activity the app starts is read back from the shadow application,
 * and termekfelutes's static ids show which table or order was opened.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AsztalterkepTest {
    /**
     * Set by nyit; szin and the window searches read the current activity through it.
     */
    private lateinit var ablak: Activity
    private fun db() = adatbazis.kapcsolat()
    private fun sql(s: String, vararg p: Any?) = adatbazis.ExecuteNonQuery(db(), s, *p)
    private fun ertek(s: String, vararg p: Any?) = adatbazis.ExecuteScalar(db(), s, *p)
    /**
     * Names are stored in the app's converted form through ekezetconvert_vissza, and the screen
     * shows them as typed.
     */
    private fun v(s: String) = App.ekezetconvert_vissza(s)

    @Before fun elo() {
        Alap.friss()
        // emeletnevek lists the floor names in order: floor 1 is Fent and floor 2 is Lent,
        // matching the emelet column.
        Alap.betolt("serial" to "TESZT-1", "emeletnevek" to "Fent,Lent")
        sql("INSERT INTO user (userid, nev, kep, password, jogok, valid) VALUES (1, 'Anna', 2, '1234', '', 1)")
        // Tables 1–3 are on floor 1 and table 4 alone is on floor 2; table 4 has table 1's
        // position, so only the floor tells them apart.
        sql("INSERT INTO asztal (asztalid, nev, posx, posy, meretx, meretz, alakzat, emelet, szek, valid) VALUES " +
            "(1, ?, 105, 168, 150, 120, 1, 1, 4, 1), (2, ?, 355, 168, 150, 120, 3, 1, 2, 1), (3, ?, 105, 368, 150, 120, 2, 1, 6, 1), (4, ?, 105, 168, 150, 120, 1, 2, 4, 1)",
            "Ablak", v("Bár"), v("Csillár"), v("Terasz Öt"))
        // Tables 2 and 3 have open orders and table 1 has none; order 12 is virtual, named Péter,
        // with no table.
        sql("INSERT INTO asztal_rendeles (asztalrendelesid, asztal_id, virt_nev, munkanap_id, kezdoido) VALUES (10, 2, null, 1, datetime('now')), (11, 3, null, 1, datetime('now')), (12, null, ?, 1, datetime('now'))", v("Péter"))
        // Table 3's only item has kds_megkapta set and kds_kiadva 0. The map paints table 3 green,
        // while table 2 is blue.
        sql("INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_nev, termek_db, kds_megkapta, kds_kiadva) VALUES (100, 11, 'Leves', 1, 3, 0)")
        sql("INSERT INTO vip_szemely (szemelyid, nev) VALUES (1, 'Kati')")
        sql("INSERT INTO vip_ugyfel (ugyfelid, szemely_id, szemelyzet) VALUES (5, 1, 1)")
        // PIN 4321 belongs to customer 5, to whom a table is tied through avip_id.
        sql("INSERT INTO vip_kartya (vipkartyaid, ugyfel_id, pin) VALUES (1, 5, '4321')")
        Alap.belepve()
    }

    private var vezerlo: ActivityController<*>? = null
    private fun nyit(osztaly: Class<out Activity> = asztalterkep::class.java): Activity {
        // The previous activity goes through pause, stop and destroy first, so only the new one is
        // left running.
        vezerlo?.pause()?.stop()?.destroy()
        return Robolectric.buildActivity(osztaly).setup().also { vezerlo = it }.get().also { ablak = it; Kepernyo.var_(500) }
    }

    /**
     * Depth-first search that returns the first view of type c, checking the view itself before
     * its children.
     */
    private fun <T> keres(v: View, c: Class<T>): T? =
        if (c.isInstance(v)) c.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { keres(g.getChildAt(it), c) } }
    private fun gyoker() = keres(ablak.window.decorView, ViewRootForTest::class.java)!!

    /**
     * Flattens the semantics tree in pre-order, parents before children, so list order follows
     * screen structure and the order assertions rely on it.
     */
    private fun csomopontok(): List<SemanticsNode> {
        val ki = mutableListOf<SemanticsNode>()
        fun b(n: SemanticsNode) { ki.add(n); n.children.forEach { b(it) } }
        b(gyoker().semanticsOwner.rootSemanticsNode)
        return ki
    }

    private fun szoveg(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: ""
    /**
     * Clickable nodes without text count as icon buttons.
     */
    private fun ikonok() = csomopontok().filter { SemanticsActions.OnClick in it.config && szoveg(it) == "" }
    /**
     * The toolbar is the group of six icons sharing one top edge. From the tests: 0 makes a
     * virtual table, 1 searches, 2–4 open tools and 5 enters edit mode.
     */
    private fun menu() = ikonok().groupBy { it.boundsInRoot.top }.values.first { it.size == 6 }
    /**
     * Floor dots are the icons exactly 20 px wide; there is one per floor.
     */
    private fun pontok() = ikonok().filter { it.size.width == 20 }
    private fun ahol(s: String) = csomopontok().filter { szoveg(it) == s }

    private fun ujj(p: List<Offset>, tart: Long = 50) {
        val nezet = gyoker().view
        val t = SystemClock.uptimeMillis()
        nezet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0].x, p[0].y, 0))
        // Holds the finger down in 50 ms steps of real time and looper time, so a tart of 800
        // reads as a long press.
        repeat((tart / 50).toInt()) { Thread.sleep(50); Kepernyo.var_(50) }
        // Every event keeps the same down time t; each move is followed by one 16 ms frame.
        for (q in p.drop(1)) { nezet.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, q.x, q.y, 0)); Kepernyo.var_(16) }
        nezet.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.last().x, p.last().y, 0))
        Kepernyo.var_(450)
    }
    private fun erint(n: SemanticsNode, tart: Long = 50) = ujj(listOf(n.boundsInRoot.center), tart)
    /**
     * Eleven points from a to a + (dx, dy) in tenths; for example, dx 40 moves 4 px per step.
     */
    private fun huz(a: Offset, dx: Float, dy: Float) = ujj(List(11) { Offset(a.x + dx * it / 10, a.y + dy * it / 10) })

    /**
     * Draws the whole decor view into a bitmap and samples one pixel, which needs the NATIVE
     * graphics mode to give real colours.
     */
    private fun szin(x: Float, y: Float): Color {
        val d = ablak.window.decorView
        val bmp = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888)
        d.draw(Canvas(bmp))
        return Color(bmp.getPixel(x.toInt(), y.toInt()))
    }
    /**
     * The checks leave margins over the other channels, so shading and anti-aliased edges still
     * count.
     */
    private fun kek(c: Color) = c.blue > c.red + 0.2f && c.blue > c.green
    private fun zold(c: Color) = c.green > c.red + 0.2f && c.green > c.blue
    private fun feher(c: Color) = c.red > 0.9f && c.green > 0.9f && c.blue > 0.9f

    private fun dialogus(szoveg: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        keres(d.window!!.decorView, EditText::class.java)!!.setText(szoveg)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Kepernyo.var_()
    }
    /**
     * Asserts that termekfelutes was started and returns its static table id and order id.
     */
    private fun felutes(): Pair<Long, Long> {
        assertEquals(termekfelutes::class.java.name, Alap.kovetkezo()!!.component!!.className)
        val m = { n: String -> termekfelutes::class.java.getDeclaredField(n).apply { isAccessible = true }.getLong(null) }
        return m("ujasztal_id") to m("ujasztalrendelesid")
    }
    private fun latszik(s: String) = Kepernyo.szovegek().any { it.contains(s) }
    /**
     * aktemelet in these preferences holds the floor shown last.
     */
    private fun pref() = App.context.getSharedPreferences("fruitmobil", Context.MODE_PRIVATE)

    @Test fun terkepEmeletenkentAllapotszinekkelListavalEsFrissul() {
        nyit()
        val sz = Kepernyo.szovegek()
        assertTrue(sz.containsAll(listOf("Fent", "Ablak", "Bár", "Csillár", "Péter")))
        assertFalse(latszik("Terasz"))
        assertEquals(2, pontok().size)
        val (ablakT, barT, csillT) = listOf("Ablak", "Bár", "Csillár").map { ahol(it).first().boundsInRoot }
        // Samples 30% down the table's bounds, inside its shape.
        fun belul(r: androidx.compose.ui.geometry.Rect) = szin(r.center.x, r.top + r.height * 0.3f)
        // Table 1 has no order and shows neither colour; table 2 is blue and table 3 green.
        assertFalse(kek(belul(ablakT)) || zold(belul(ablakT)))
        assertTrue(kek(belul(barT)))
        assertTrue(zold(belul(csillT)))
        // Pixels near the corners of Bár's and Csillár's bounds are not coloured, so their shapes
        // do not fill the whole rectangle.
        assertFalse(kek(szin(barT.left + 3, barT.top + 3)))
        assertFalse(zold(szin(csillT.left + csillT.width * 0.15f, csillT.top + csillT.height * 0.15f)))
        // The last node with each name is the list entry below the map.
        val lista = listOf("Ablak", "Bár", "Csillár", "Péter").map { ahol(it).last().boundsInRoot }
        // The three real tables form one row, and the virtual Péter starts a new row at the same
        // left edge.
        assertEquals(1, lista.take(3).map { it.top }.distinct().size)
        assertTrue(lista[3].top > lista[0].top && lista[3].left == lista[0].left)
        assertTrue(feher(szin(lista[0].left + 3, lista[0].top + 3)))
        assertTrue(kek(szin(lista[1].left + 3, lista[1].top + 3)))
        assertTrue(zold(szin(lista[2].left + 3, lista[2].top + 3)))
        assertTrue(kek(szin(lista[3].left + 3, lista[3].top + 3)))

        // Rows inserted straight into the database appear within eight seconds with no user
        // action, so the map polls the database.
        sql("INSERT INTO asztal_rendeles (asztalrendelesid, asztal_id, virt_nev, munkanap_id, kezdoido) VALUES (13, 1, null, 1, datetime('now')), (14, null, ?, 1, datetime('now'))", v("Zoé"))
        assertTrue(Alap.varj(8000) { latszik("Zoé") })
        val uj = ahol("Ablak").last().boundsInRoot
        assertTrue(kek(szin(uj.left + 3, uj.top + 3)))
    }

    @Test fun emeletvaltasPonttalEsLapozassalEmeletszerkesztes() {
        nyit()
        // The second dot switches to floor 2 and stores 2 in aktemelet.
        erint(pontok()[1])
        assertTrue(latszik("Lent") && latszik("Terasz Öt") && !latszik("Ablak"))
        assertEquals(2, pref().getInt("aktemelet", 1))
        val t = ahol("Terasz Öt").first().boundsInRoot
        // A rightward swipe over 80% of the width, just below the table, pages back to floor 1.
        huz(Offset(30f, t.bottom + 10), gyoker().view.width * 0.8f, 0f)
        Kepernyo.var_(1000)
        assertTrue(latszik("Fent") && latszik("Ablak"))
        assertEquals(1, pref().getInt("aktemelet", 1))
        // Floor 2 is chosen again, and the new activity opens on it from the stored preference.
        erint(pontok()[1])
        nyit()
        assertTrue(latszik("Lent") && latszik("Terasz Öt"))

        erint(menu()[5])
        // In edit mode, an 800 ms press on the floor name opens the floor editor.
        erint(ahol("Lent").first(), tart = 800)
        assertTrue(latszik("Emeletek:"))
        Kepernyo.kattint("Új")
        Kepernyo.beir(0, "Kert")
        Kepernyo.kattint("Ok")
        // The new floor is appended to the comma-separated setting.
        assertEquals("Fent,Lent,Kert", ertek("SELECT value FROM settings WHERE var = 'emeletnevek'"))
        assertEquals(3, pontok().size)
        erint(ahol("Lent").first(), tart = 800)
        Kepernyo.kattint("Lent")
        Kepernyo.kattint("Törlés")
        Kepernyo.kattint("Kert")
        Kepernyo.kattint("Törlés")
        Kepernyo.kattint("Ok")
        // Of the two deletions only Kert's takes effect, and the setting is back to Fent,Lent.
        assertEquals("Fent,Lent", ertek("SELECT value FROM settings WHERE var = 'emeletnevek'"))
        assertEquals(2, pontok().size)
    }

    @Test fun keresesKisNagybetuEsEkezetNelkulKiemelve() {
        nyit()
        erint(menu()[1])
        Kepernyo.beir(0, "ÁR")
        // ÁR matches Bár and Csillár regardless of letter case and accents.
        assertEquals(listOf("Bár", "Csillár"), csomopontok().map { szoveg(it) }.filter { it in listOf("Ablak", "Bár", "Csillár", "Péter", "Terasz Öt") })
        val kiemeles = ahol("Bár").last().config[SemanticsProperties.Text].first().spanStyles.single()
        // The highlight spans characters 1 to 3, the "ár" of "Bár".
        assertEquals(1 to 3, kiemeles.start to kiemeles.end)
        assertEquals(Color(0xFFFF4081), kiemeles.item.color)
        Kepernyo.beir(0, "terasz ot")
        assertTrue(latszik("Terasz Öt") && !latszik("Bár"))
        // The last icon closes the search and the full map returns.
        erint(ikonok().last())
        assertTrue(latszik("Fent") && latszik("Ablak"))
    }

    @Test fun asztalMegnyitasaPinnelARendelesfelvetelre() {
        // Tying table 1 to VIP customer 5 makes opening it ask for that customer's card PIN.
        sql("UPDATE asztal SET avip_id = 5 WHERE asztalid = 1")
        nyit()
        erint(ahol("Ablak").first())
        assertEquals("Kérem adja meg a pin kódot", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        dialogus("1111")
        // A wrong PIN shows an error and starts nothing.
        assertTrue(latszik("Hibás pin kód!"))
        assertEquals(null, Alap.kovetkezo())
        Kepernyo.kattint("Ok")
        erint(ahol("Ablak").first())
        dialogus("4321")
        assertEquals(1L to -1L, felutes())
        erint(ahol("Bár").first())
        assertEquals(2L to -1L, felutes())
        // Péter is tapped in the list; a virtual order opens with table 0 and its order id.
        Kepernyo.kattint("Péter")
        assertEquals(0L to 12L, felutes())
    }

    @Test fun ujVirtualisAsztalNevvelMunkanapKell() {
        nyit()
        erint(menu()[0])
        assertEquals("Kérem adja meg az új virtuális asztal nevét!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        // Entering an existing virtual name reopens its order 12 instead of making a new one.
        dialogus("Péter")
        assertEquals(0L to 12L, felutes())
        erint(menu()[0])
        dialogus("Zoé")
        // Zoé gets a fresh open row on day 1 for user 1.
        val uj = ertek("SELECT asztalrendelesid FROM asztal_rendeles WHERE virt_nev = ? AND status IS NULL AND munkanap_id = 1 AND rendeles_user_id = 1", v("Zoé"))!!.toLong()
        assertEquals(0L to uj, felutes())
        // With every munkanap closed and reloaded, creating a virtual table is refused and no row
        // is written.
        sql("UPDATE munkanap SET status = 1")
        App.munkanapfeltolt()
        erint(menu()[0])
        dialogus("Vendég")
        assertTrue(latszik("Nincs nyitott munkanap!"))
        assertEquals("0", ertek("SELECT COUNT(*) FROM asztal_rendeles WHERE virt_nev = ?", v("Vendég")))
        assertEquals(null, Alap.kovetkezo())
    }

    @Test fun terkepSzerkesztesEsMentes() {
        sql("INSERT INTO jog_szintek (jogszintekid, nev, rank) VALUES (1, ?, 1), (2, ?, 2)", v("Pincér"), v("Séf"))
        nyit()
        erint(menu()[5])
        Kepernyo.kattint("Új asztal")
        // The new table is labelled 1; dragging it 40 px right shows up as a saved posx above 370.
        huz(ahol("1").first().boundsInRoot.center, 40f, 0f)
        erint(ahol("+").first())
        erint(ahol("+").first())
        erint(ahol("+").last())
        // The third icon of the seven-icon row is chosen, and the saved alakzat is 3.
        erint(ikonok().groupBy { it.boundsInRoot.top }.values.first { it.size == 7 }[2])
        Kepernyo.beir(0, "Kerti")
        // Only the 6 of "6a" reaches szek.
        Kepernyo.beir(1, "6a")
        Kepernyo.kattint("Nincs")
        // Choosing Kati under Személyzet asks for her card PIN, and avip_id then stores her
        // customer id 5.
        Kepernyo.kattint("Személyzet")
        Kepernyo.kattint("Kati")
        dialogus("4321")
        Kepernyo.kattint("Jogosultságok")
        val sef = ahol("Séf").first().boundsInRoot
        // The second icon on Séf's row grants that level; jogszintek is saved as level ids between
        // newlines, here \n2\n.
        erint(ikonok().filter { it.boundsInRoot.center.y in sef.top..sef.bottom }[1])
        Kepernyo.kattint("Ne kérjen tulajdonságokat")
        Kepernyo.kattint("Mentés")
        assertTrue(latszik("Kerti") && !latszik("Mentés"))
        val sor = adatbazis.ExecuteReader(db(), "SELECT * FROM asztal WHERE nev = 'Kerti'").use { c ->
            c.moveToFirst(); (0 until c.columnCount).associate { c.getColumnName(it) to c.getString(it) } }
        assertTrue(sor["posx"]!!.toDouble() > 370)
        assertEquals(listOf("6", "74", "72", "3", "1", "1", "\n2\n", "5", "1", "1"),
            listOf("szek", "meretx", "meretz", "alakzat", "emelet", "valid", "jogszintek", "avip_id", "nincsszerviz", "atulkeres").map { sor[it] })

        erint(menu()[5])
        erint(ahol("Bár").first())
        Kepernyo.kattint("Törlés")
        // Bár has an open order, so deleting it is refused.
        assertTrue(latszik("Az asztalon nyitott rendelés van!"))
        Kepernyo.kattint("Ok")
        erint(ahol("Ablak").first())
        Kepernyo.kattint("Törlés")
        Kepernyo.kattint("Mentés")
        // Deleting only sets valid to 0 and keeps the row, while Bár stays valid.
        assertEquals(listOf("0", "1"), listOf("Ablak", "Bár").map { ertek("SELECT valid FROM asztal WHERE nev = ?", v(it)) })
        assertFalse(latszik("Ablak"))
    }

    @Test fun eszkoztarJogokkalExtraborravaloAdminBeallitasok() {
        // Clears right flags 7, 16, 24 and 42; with these off, toolbar icons 2–5 open nothing.
        globals.jogg = "1".repeat(300).toCharArray().also { for (i in listOf(7, 16, 24, 42)) it[i] = '0' }.concatToString()
        nyit()
        menu().drop(2).forEach { erint(it) }
        assertEquals(null, Alap.kovetkezo())
        assertFalse(latszik("Extra borravaló") || latszik("Alap beállítások"))
        globals.jogg = "1".repeat(300)
        nyit()
        erint(menu()[2])
        assertTrue(latszik("Extra borravaló"))
        (ablak as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        Kepernyo.var_()
        assertFalse(latszik("Extra borravaló"))
        erint(menu()[3])
        assertEquals(admin::class.java.name, Alap.kovetkezo()!!.component!!.className)
        erint(menu()[4])
        assertEquals(beallitasok::class.java.name, Alap.kovetkezo()!!.component!!.className)
    }

    @Test fun kijelentkezesEsAmoba() {
        nyit()
        erint(ikonok().first())
        assertTrue(latszik("Biztosan kijelentkezik?") && latszik("Anna"))
        Kepernyo.kattint("Nem")
        assertFalse(latszik("Biztosan kijelentkezik?"))
        erint(ikonok().first())
        Kepernyo.kattint("Igen")
        // Confirming logout finishes the activity.
        assertTrue(ablak.isFinishing)

        nyit()
        erint(ikonok().first())
        // From the logout prompt, the last icon starts amoba.
        erint(ikonok().last())
        assertEquals(amoba::class.java.name, Alap.kovetkezo()!!.component!!.className)
        nyit(amoba::class.java)
        Kepernyo.kattint("Egy játékos")
        val mezok = { csomopontok().filter { SemanticsActions.OnClick in it.config } }
        // The board has 19 rows of 12 clickable cells; a cell's index is row × 12 + column.
        assertEquals(19 * 12, mezok().size)
        erint(mezok()[9 * 12 + 6])
        // One tap leaves exactly one X and one O, so in single-player mode the other side answers
        // at once.
        assertEquals(listOf("O", "X"), mezok().map { szoveg(it) }.filter { it != "" }.sorted())
        Kepernyo.kattint("Új")
        Kepernyo.kattint("Két játékos")
        assertTrue(latszik("X következik"))
        // X takes columns 0–3 of row 0 while O plays in row 5, and X's fifth mark in a row at
        // column 4 wins.
        for (i in 0 until 4) { erint(mezok()[i]); erint(mezok()[5 * 12 + i]) }
        erint(mezok()[4])
        assertTrue(latszik("X Nyert!"))
        erint(mezok()[5 * 12 + 4])
        // After the win, taps add no mark, and the board keeps its 9 marks.
        assertEquals(9, mezok().count { szoveg(it) != "" })
    }
}
