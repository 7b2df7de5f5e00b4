/*
 * Drives the Compose settings screen with touches and semantics actions and checks what reaches
 * the database. It covers menu search, creating and editing products, category saves with
 * propagation, modifiers and groups, time-based discounts, and refusing a nameless product. The
 * setup seeds VAT rates, two venues, packagings, categories, priced products, a modifier, a
 * modifier group and an open table order, with seeded rows marked syncfel 1. Helpers reach fields
 * and drop-downs in dialogs and pop-ups by walking every window's semantics tree. Assertions then
 * expect syncfel to be null on rows the screen wrote.
 */
package hu.ixsavan.fruitmobil

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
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

/**
 * mdpi makes one dp one pixel, so the pixel offsets used for touches below line up with dp layout
 * sizes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class BeallitasokTest {
    private fun v(s: String) = App.ekezetconvert_vissza(s)
    private fun sql(s: String, vararg p: Any?) = adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), s, *p)
    /**
     * Returns the first row's columns with SQL NULL kept as null, or an empty list when no row
     * matches; one test uses that to prove nothing was saved.
     */
    private fun sor(s: String, vararg p: Any?): List<String?> = adatbazis.ExecuteReader(adatbazis.kapcsolat(), s, *p).use { c ->
        if (c.moveToFirst()) (0 until c.columnCount).map { c.getString(it) } else listOf() }

    /**
     * Seeds VAT 27% and 5%, venues Terem and Terasz, products Kóla and Viz under Üdítők, and Leves
     * under Ételek. Kóla's packaging already has barcode 599, which the new-product test reuses to
     * raise the barcode conflict.
     */
    @Before fun elo() {
        Alap.friss()
        Alap.betolt("serial" to "TESZT-1", "gepid" to "1")
        sql("INSERT INTO afa (afaid, afa_nev, afa_ertek) VALUES (1, '27%', 27), (2, '5%', 5)")
        sql("INSERT INTO helyszin (helyszinid, helyszinnev) VALUES (1, 'Terem'), (2, 'Terasz')")
        sql("INSERT INTO kiszereles (kiszerelesid, kiszerelesnev) VALUES (1, ?), (2, ?)", v("Pohár"), v("Üveg"))
        sql("INSERT INTO kategoria (kategoriaid, kategorianev, kategoriaszulo, afa_id, pult_lat1, pult_lat2) VALUES (10, 'Italok', NULL, 1, 1, 1), (11, ?, 10, 1, 1, 1), (20, ?, NULL, 1, 1, 1)", v("Üdítők"), v("Ételek"))
        sql("INSERT INTO termek (termekid, nev, szulo, afa_id, pult_lat1, pult_lat2, syncfel) VALUES (100, ?, 11, 1, 1, 1, 1), (101, 'Leves', 20, 1, 1, 1, 1), (102, 'Viz', 11, 1, 1, 1, 1)", v("Kóla"))
        sql("INSERT INTO termek_kiszereles (termekkiszerelesid, termek_id, kiszereles, ar, alapkisz, kiszereles_id, kisz_valid, vonalkod, syncfel) VALUES (1000, 100, ?, 500, 1, 1, 1, '599', 1), (1001, 101, ?, 900, 1, 1, 1, NULL, 1)", v("Pohár"), v("Pohár"))
        sql("INSERT INTO modositok (modositoid, modosito_nev, felar) VALUES (1, 'Citrom', 50)")
        sql("INSERT INTO modcsoport (modcsoportid, modcsoportnev, mindarab, maxdarab) VALUES (1, ?, 1, 2)", v("Köretek"))
        sql("INSERT INTO asztal (asztalid, nev, valid) VALUES (1, 'Ablak', 1)")
        sql("INSERT INTO asztal_rendeles (asztalrendelesid, asztal_id, munkanap_id, kezdoido) VALUES (10, 1, 1, datetime('now'))")
        Alap.belepve()
    }

    /**
     * Opens the settings activity directly with an explicit intent and waits 300 ms.
     */
    private fun nyit(): beallitasok =
        Robolectric.buildActivity(beallitasok::class.java, Intent(RuntimeEnvironment.getApplication(), beallitasok::class.java)).setup().get().also { Kepernyo.var_(300) }

    /**
     * Collects the semantics nodes of every window, dialogs and pop-ups included, by reading
     * WindowManagerGlobal's private mViews list through reflection. The list is copied into a new
     * ArrayList before the walk.
     */
    private fun csomopontok(): List<Pair<ViewRootForTest, SemanticsNode>> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        @Suppress("UNCHECKED_CAST")
        val nezetek = ArrayList(wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg.getMethod("getInstance").invoke(null)) as List<View>)
        val ki = ArrayList<Pair<ViewRootForTest, SemanticsNode>>()
        // n adds a node and then its children depth first, so parents precede their children; b
        // finds each Compose root inside a view tree and walks its unmerged semantics.
        fun n(g: ViewRootForTest, s: SemanticsNode) { ki.add(g to s); s.children.forEach { n(g, it) } }
        fun b(v: View) { if (v is ViewRootForTest) n(v, v.semanticsOwner.unmergedRootSemanticsNode); if (v is ViewGroup) for (i in 0 until v.childCount) b(v.getChildAt(i)) }
        nezetek.forEach { b(it) }
        return ki
    }
    /**
     * Joins the node's text parts with spaces, or gives null when the node has no text.
     */
    private fun szoveg(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
    private fun latszik(s: String) = Kepernyo.szovegek().any { it.contains(s) }
    private fun k(s: String) { Kepernyo.var_(150); Kepernyo.kattint(s, true) }

    /** Types into the field after the label [cimke] (the last field of all when [cimke] is null). */
    private fun ir(cimke: String?, s: String) {
        val l = csomopontok()
        // With no label, takes the last editable node overall. Otherwise takes the first editable
        // node at or after the last node whose text equals cimke, so a repeated label resolves to
        // the one found latest in the walk.
        val mezo = if (cimke == null) l.last { SemanticsActions.SetText in it.second.config }
            else l.drop(l.indexOfLast { szoveg(it.second) == cimke }).first { SemanticsActions.SetText in it.second.config }
        // Sets the text through the SetText semantics action, replacing the whole content; an
        // empty string clears the field.
        mezo.second.config[SemanticsActions.SetText].action!!(AnnotatedString(s))
        Kepernyo.var_()
    }

    /** Opens the drop-down beside [cimke] (x from its bounds), searches and picks [mit]. */
    private fun valaszt(cimke: String, mit: String, x: (Rect, Int) -> Float = { _, w -> w - 60f }, dy: Float = 0f) {
        Kepernyo.var_(150)
        // Touch coordinates come from the label's bounds in its root view. x defaults to 60 px
        // left of the root's right edge, and dy shifts the tap vertically.
        val (g, n) = csomopontok().last { szoveg(it.second) == cimke }
        val r = n.boundsInRoot
        val t = SystemClock.uptimeMillis()
        // A down and an up 50 ms apart on the same point form a tap, sent straight to the root
        // view.
        g.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(r, g.view.width), r.center.y + dy, 0))
        Kepernyo.var_(50)
        g.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x(r, g.view.width), r.center.y + dy, 0))
        Kepernyo.var_()
        // When a Keresés search field is showing, mit is typed into it first, so the option is on
        // screen before it is clicked.
        if (latszik("Keresés")) ir(null, mit)
        k(mit)
        k("Ok")
    }

    @Test fun megnyitasAterkeprolKeresesEsVissza() {
        // Settings is opened from the table map, so the back test can check that the map survives.
        val terkep = Robolectric.buildActivity(asztalterkep::class.java).setup().get()
        beallitasok.megnyit(terkep)
        val a = Robolectric.buildActivity(beallitasok::class.java, Alap.kovetkezo()).setup().get()
        Kepernyo.var_(300)
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Termékek", "Kategóriák", "Módosítók", "Időszakos kedvezmények")))
        // Search matches entries by words other than their titles: 'datum interv' keeps only
        // Időszakos kedvezmények, and 'felár' keeps only Módosítók.
        ir("Keresés", "datum interv")
        assertTrue(latszik("Időszakos kedvezmények"))
        assertFalse(latszik("Termékek") || latszik("Módosítók"))
        ir("Keresés", "felár")
        assertTrue(latszik("Módosítók"))
        assertFalse(latszik("Időszakos kedvezmények"))
        k("Módosítók")
        assertTrue(latszik("Új módosító"))
        // The first back press leaves the Módosítók page but keeps the activity; the second
        // finishes it while the table map stays open.
        a.onBackPressedDispatcher.onBackPressed()
        Kepernyo.var_()
        assertFalse(latszik("Új módosító"))
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
        assertFalse(terkep.isFinishing)
    }

    @Test fun ujTermekKerdesekkelMentveAfelutesenMegjelenik() {
        val a = nyit()
        k("Termékek")
        ir("Termék keresése", "kol")
        assertTrue(latszik("Kóla"))
        assertFalse(latszik("Leves"))
        ir("Termék keresése", "")
        // Taps 100 px left of the Új termék label, where the category filter is; choosing Ételek
        // and then Italok switches the list between Leves and Kóla.
        val lista: (Rect, Int) -> Float = { r, _ -> r.left - 100f }
        valaszt("Új termék", "Ételek", lista)
        assertTrue(latszik("Leves"))
        assertFalse(latszik("Kóla"))
        valaszt("Új termék", "Italok", lista)
        assertTrue(latszik("Kóla"))
        k("Új termék")
        k("Termék adatok")
        ir("Termék név", "Tonik")
        valaszt("Alkategória", "Üdítők")
        valaszt("Áfa", "5%")
        valaszt("Kör", "2. kör")
        k("Kaphat kedvezményt")
        k("Kész")
        k("Kiszerelések és árak")
        // The add-packaging row is tapped at the horizontal middle of the root, 30 px above the
        // label's centre.
        valaszt("+ Kiszerelés hozzáadása", "Üveg", { _, w -> w / 2f }, -30f)
        ir("Ár", "450")
        ir("Vonalkód", "599")
        // The field after the Terasz label holds that venue's own price, expected as pult_ar_2 =
        // 480 while pult_ar_1 stays null.
        ir("Terasz", "480")
        k("Vissza")
        k("Kész")
        k("Elérhetőség")
        k("03")
        k("Kész")
        k("Pultok")
        k("Terasz")
        k("Kész")
        k("Módosítók")
        k("Citrom")
        k("Csoportok")
        k("Köretek")
        k("Kész")
        k("Időalapú árazás")
        ir("Alapár", "300")
        k("Kész")
        k("Mentés")
        // The first save stops at the incomplete tariff warning; after Mégsem, no Tonik row
        // exists.
        assertTrue(latszik("A tarifa hiányos"))
        k("Mégsem")
        assertEquals(listOf<String?>(), sor("SELECT termekid FROM termek WHERE nev = 'Tonik'"))
        k("Mentés")
        k("Igen")
        // The second save accepts the warning and then reports that barcode 599 already belongs to
        // Kóla; Igen moves it, leaving Kóla's packaging 1000 with a null barcode and syncfel.
        assertTrue(latszik("A kártya már használatban van: Kóla (599)"))
        k("Igen")
        val t = sor("SELECT termekid, szulo, afa_id, vankore, kapkedvez, termekora, pult_lat1, pult_lat2, termek_mod, termek_mod_kot, tarifa, syncfel FROM termek WHERE nev = 'Tonik'")
        // Expected after termekid: subcategory 11, VAT 2, round 2, kapkedvez 0, and a 24-character
        // termekora string with 0 only at index 3. Then pult_lat1 1, pult_lat2 0, termek_mod and
        // termek_mod_kot 1, and null tarifa and syncfel.
        assertEquals(listOf("11", "2", "2", "0", "111" + "0" + "1".repeat(20), "1", "0", "1", "1", null, null), t.drop(1))
        // The new packaging is Üveg (id 2) as the base packaging, with price 450 and barcode 599.
        assertEquals(listOf("450", "599", "2", "1", null, "480", null),
            sor("SELECT ar, vonalkod, kiszereles_id, alapkisz, pult_ar_1, pult_ar_2, syncfel FROM termek_kiszereles WHERE termek_id = ?", t[0]))
        assertEquals(listOf(null, null), sor("SELECT vonalkod, syncfel FROM termek_kiszereles WHERE termekkiszerelesid = 1000"))

        // A fresh ordering screen must show the new 450 Ft price under Italok, Üdítők.
        termekfelutes.megnyit(a, -1, 1, 0, 1, 1)
        Robolectric.buildActivity(termekfelutes::class.java, Alap.kovetkezo()).setup()
        Kepernyo.var_(500)
        k("Italok")
        k("Üdítők")
        assertTrue(latszik("450 Ft"))
    }

    @Test fun termekSzerkeszteseMenuveMenutetelekkelEsPultarral() {
        nyit()
        k("Termékek")
        ir("Termék keresése", "kol")
        k("Kóla")
        k("Termék adatok")
        // Turns Kóla into a composite menu; after saving, its menu_id equals its own id 100.
        valaszt("Típus", "Összetett menü")
        k("Kész")
        k("Kiszerelések és árak")
        k("Pohár")
        ir("Ár", "550")
        ir("Terem", "520")
        k("Vissza")
        k("Kész")
        k("Menü")
        // Each menu item is named and bound to one entry picked from the list; the saved rows
        // point Elso at Leves (101) and Ital at Viz (102).
        for ((tetel, termek) in listOf("Elso" to "Leves", "Ital" to "Üdítők")) {
            k("Új")
            ir("Menütétel neve", tetel)
            k(termek)
        }
        k("Kész")
        k("Mentés")
        assertEquals(listOf("11", "100", null), sor("SELECT szulo, menu_id, syncfel FROM termek WHERE termekid = 100"))
        assertEquals(listOf("550", "520", "599", null), sor("SELECT ar, pult_ar_1, vonalkod, syncfel FROM termek_kiszereles WHERE termekkiszerelesid = 1000"))
        val menu = ArrayList<String>()
        // Menu lines are read in almenuid order, each as id, name, product and syncfel, with null
        // shown as empty.
        adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT almenuid, almenu_nev, almenu_termek, syncfel FROM menu WHERE menuid = 100 ORDER BY almenuid").use { c ->
            while (c.moveToNext()) menu.add((0..3).joinToString("|") { c.getString(it) ?: "" }) }
        assertEquals(listOf("1|Elso|101|", "2|Ital|102|"), menu)
        k("Kóla")
        k("Menü")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Elso", "Ital", "1 termék")))
    }

    @Test fun kategoriaMentesAlkategoriakraEsTermekekre() {
        nyit()
        k("Kategóriák")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Italok", "Üdítők", "Ételek", "Főkategória", "Alkategória")))
        // Edits Italok: VAT 5%, round 3, discount Nem and Terasz off, then turns on both
        // propagation switches and the Citrom modifier.
        k("Italok")
        k("5%")
        k("3. kör")
        k("Nem")
        k("Terasz")
        k("Módosítások mentése az alkategóriákra")
        k("Módosítások mentése a kategória termékeire")
        k("Módosítók")
        k("Citrom")
        k("Mentés")
        assertEquals(listOf("2", "3", "0", "1", "0", "1", null), sor("SELECT afa_id, kat_vankore, kapkedvez, pult_lat1, pult_lat2, kateg_mod, syncfel FROM kategoria WHERE kategoriaid = 10"))
        // Propagation reaches subcategory 11 and its product 100, while Leves (101) under Ételek
        // keeps VAT 1 and syncfel 1.
        assertEquals(listOf("2", "3", "0", "0", null), sor("SELECT afa_id, kat_vankore, kapkedvez, pult_lat2, syncfel FROM kategoria WHERE kategoriaid = 11"))
        assertEquals(listOf("2", "3", "0", "0", null), sor("SELECT afa_id, vankore, kapkedvez, pult_lat2, syncfel FROM termek WHERE termekid = 100"))
        assertEquals(listOf("1", "1"), sor("SELECT afa_id, syncfel FROM termek WHERE termekid = 101"))
        k("Új főkategória")
        ir("Név", "Desszert")
        k("Mentés")
        // A new main category gets level 1, no parent, VAT 1 and both counters on.
        assertEquals(listOf("1", null, "1", "1", "1", null), sor("SELECT kategoriaszint, kategoriaszulo, afa_id, pult_lat1, pult_lat2, syncfel FROM kategoria WHERE kategorianev = 'Desszert'"))
        assertTrue(latszik("Desszert"))
    }

    @Test fun modositoEsModositoCsoport() {
        nyit()
        k("Módosítók")
        k("Új módosító")
        ir("Módosító neve", "Sajt")
        ir("Módosító felár", "150")
        k("Mentés")
        k("Új módosító")
        ir("Módosító neve", "Dupla")
        valaszt("Típus", "Mennyiség")
        ir("Termék mennyiség", "2")
        k("Mentés")
        // The plain modifier stores type 0 and quantity 0; the Mennyiség type stores 1 with the
        // typed quantity 2.
        assertEquals(listOf("0", "150", "0", null), sor("SELECT modosito_tipus, felar, modosito_mennyiseg, syncfel FROM modositok WHERE modosito_nev = 'Sajt'"))
        assertEquals(listOf("1", "2", null), sor("SELECT modosito_tipus, modosito_mennyiseg, syncfel FROM modositok WHERE modosito_nev = 'Dupla'"))
        k("Csoportok")
        k("Új csoport")
        ir("Módosító csoport neve", "Feltetek")
        ir("Minimum választandó", "1")
        ir("Maximum választandó", "2")
        k("Sajt")
        k("Dupla")
        k("Mentés")
        val cs = sor("SELECT modcsoportid, mindarab, maxdarab, syncfel FROM modcsoport WHERE modcsoportnev = 'Feltetek'")
        assertEquals(listOf("1", "2", null), cs.drop(1))
        // Both chosen modifiers must be linked to the new group as active rows with null syncfel.
        assertEquals(2L, adatbazis.ExecuteScalarLong(adatbazis.kapcsolat(), "SELECT COUNT(*) FROM modcsoport_modositok WHERE modcsoport_id = ? AND modcsoportmodinaktiv IS NULL AND syncfel IS NULL", cs[0]))
        assertTrue(latszik("Min. 1 · Max. 2 · 2 módosító"))
    }

    @Test fun idoszakosKedvezmenyDatumIgazitassalIdoablakkalNapokkal() {
        nyit()
        k("Időszakos kedvezmények")
        k("Új")
        valaszt("Főkategória", "Italok")
        k("Módosít")
        // Offsets from the label's left edge reach the month and day drop-downs of a date row.
        val honap: (Rect, Int) -> Float = { r, _ -> r.left + 200f }
        val nap: (Rect, Int) -> Float = { r, _ -> r.left + 420f }
        valaszt("Vége", "02", honap)
        valaszt("Kezdete", "02", honap)
        valaszt("Kezdete", "20", nap)
        // Start day 20 is set before end day 10 in the same month, and the screen then shows both
        // dates as 02.10.
        valaszt("Vége", "10", nap)
        k("OK")
        assertTrue(latszik("02.10 - 02.10"))
        k("00:00")
        // The hour and minute drop-downs are tapped 60 px right of their labels.
        valaszt("Óra", "10", { r, _ -> r.right + 60f })
        valaszt("Perc", "30", { r, _ -> r.right + 60f })
        k("OK")
        k("Szombat")
        k("Vasárnap")
        ir("Kedvezmény (%)", "15")
        k("Mentés")
        // Dates are stored as month.day and times in minutes, so 10:30 gives 10*60+30 = 630 and
        // the end stays 1440. Days read 12345 after Szombat and Vasárnap were clicked, and 15% is
        // stored as 0.15 for category 10.
        assertEquals(listOf("2.10", "2.10", "630", "1440", "12345", "10", "0.15", null, null),
            sor("SELECT datum_kezdete, datum_vege, idoszak_kezdete, idoszak_vege, nap, kategoria_id, szazalekos, fix_ar, syncfel FROM idoszakos_kedvezmeny"))
        assertTrue(latszik("Italok"))
    }

    /**
     * Saving without a name shows a message, and the product count stays at the three seeded rows.
     */
    @Test fun uresNevuTermeketNemMent() {
        nyit()
        k("Termékek")
        k("Új termék")
        k("Mentés")
        assertTrue(latszik("Adja meg a termék nevét!"))
        assertEquals(3L, adatbazis.ExecuteScalarLong(adatbazis.kapcsolat(), "SELECT COUNT(*) FROM termek"))
    }
}
