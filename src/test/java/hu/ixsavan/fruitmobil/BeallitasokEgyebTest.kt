/*
 * Drives the settings screen through its printer, print profile and pairing, KDS, guest property,
 * bill text, other-settings and AEE server pages with Robolectric. It checks both the visible
 * texts and the rows written to the local database. Each test starts from the state built in elo
 * and opens one page through nyit. It then acts with Kepernyo clicks and typing, and reads tables
 * back with the sql, ertek and sorok helpers. Some tests go on into the ordering screen to see
 * saved settings take effect, and the Nyomtato and Penztargep objects report what the app sent
 * them.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Nyomtato
import stubs.Penztargep
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import www.jalvelia.aeedriverlib.AEEService
import java.io.ByteArrayOutputStream
import java.io.File

/** Settings, part 3: printers and print profiles, KDS, guest properties, bill texts, other, AEE server, logs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h1400dp")
class BeallitasokEgyebTest {
    /**
     * Read through a getter, so every helper call asks adatbazis for the connection at query time
     * instead of holding one from construction.
     */
    private val db get() = adatbazis.kapcsolat()
    private fun sql(s: String, vararg p: Any?) = adatbazis.ExecuteNonQuery(db, s, *p)
    private fun ertek(s: String, vararg p: Any?) = adatbazis.ExecuteScalar(db, s, *p)
    /**
     * Returns every result row as one string, with the columns joined by '|' and SQL NULL written
     * as an empty string, so a trailing null column ends the row with '|'; use closes the cursor.
     */
    private fun sorok(s: String, vararg p: Any?) = adatbazis.ExecuteReader(db, s, *p).use { c -> generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "" } else null }.toList() }

    /**
     * Runs before each test: resets state, sets the machine id to 1 and logs in. It then seeds a
     * category tree (Konyha with children Levesek and Foetelek, plus top-level Bar) and one
     * product each under Levesek, Foetelek and Bar.
     */
    @Before fun elo() {
        Alap.friss()
        Alap.betolt("gepid" to "1")
        Alap.belepve()
        sql("INSERT INTO kategoria (kategoriaid, kategorianev, kategoriaszulo) VALUES (10, 'Konyha', 0), (11, 'Levesek', 10), (12, 'Foetelek', 10), (20, 'Bar', 0)")
        sql("INSERT INTO termek (termekid, nev, szulo) VALUES (1, 'Gulyas', 11), (2, 'Porkolt', 12), (3, 'Kave', 20)")
    }

    /**
     * Calls beallitasok.megnyit from a throwaway activity and builds the settings activity from
     * the intent Alap.kovetkezo returns. It then waits 500 ms and clicks the page title; tests use
     * the returned activity to press back.
     */
    private fun nyit(oldal: String): beallitasok {
        beallitasok.megnyit(Robolectric.buildActivity(Activity::class.java).setup().get())
        return Robolectric.buildActivity(beallitasok::class.java, Alap.kovetkezo()).setup().get().also { Kepernyo.var_(500); Kepernyo.kattint(oldal, true) }
    }

    /**
     * Waits through Alap.varj until some on-screen text contains s, printing all current texts
     * when it never appears, and returns whether it was found.
     */
    private fun latszik(s: String) = Alap.varj { Kepernyo.szovegek().any { it.contains(s) } }.also { if (!it) println("NINCS $s: " + Kepernyo.szovegek()) }

    /**
     * Opens the drop-down currently showing most, picks mit and confirms with Ok; elso is passed
     * only to the first click.
     */
    private fun valaszt(most: String, mit: String, elso: Boolean = false) {
        Kepernyo.kattint(most, true, elso)
        Kepernyo.kattint(mit, true)
        Kepernyo.kattint("Ok", true)
    }

    @Test fun nyomtatokEsSzamlanyomtato() {
        val a = nyit("Nyomtatók")
        Kepernyo.kattint("Új nyomtató")
        // Fields 0 to 2 take name, IP and port, and field 6 the character width; Bar never sets a
        // width and is stored with 42, as the assertion below shows.
        listOf("Konyha", "127.0.0.1", "9101").forEachIndexed { i, s -> Kepernyo.beir(i, s) }
        Kepernyo.beir(6, "32")
        Kepernyo.kattint("Mentés")
        Kepernyo.kattint("Új nyomtató")
        Kepernyo.beir(0, "Bar")
        valaszt("Hálózati nyomtató", "Bluetooth nyomtató")
        Kepernyo.beir(1, "00:11:22:33:44:55")
        Kepernyo.kattint("Mentés")
        Kepernyo.kattint("Konyha")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Konyha", "127.0.0.1", "9101", "32")))
        Kepernyo.beir(2, "9102")
        Kepernyo.kattint("Mentés")
        assertEquals(listOf("Bar|3|00:11:22:33:44:55|42|", "Konyha|2|127.0.0.1:9102|32|"), sorok("SELECT printernev, tipus, ip, karakterszam, invalid FROM printer ORDER BY printernev"))
        Kepernyo.kattint("Bar")
        Kepernyo.kattint("Törlés")
        Kepernyo.kattint("Igen", true)
        assertTrue(Alap.varj { !Kepernyo.szovegek().contains("Bar") })
        // Deleting removes the printer from the list but keeps its row, with invalid set to 1.
        assertEquals("1", ertek("SELECT invalid FROM printer WHERE printernev = 'Bar'"))
        a.onBackPressedDispatcher.onBackPressed(); Kepernyo.var_()
        Kepernyo.kattint("Terminál nyomtatók")
        // Assigns Konyha as this terminal's bill printer; the saved row holds that printer id and
        // an empty label printer column.
        valaszt("-", "Konyha", elso = true)
        Kepernyo.kattint("Mentés")
        assertEquals(listOf("${App.gepid}|" + ertek("SELECT printerid FROM printer WHERE printernev = 'Konyha'") + "|"), sorok("SELECT gep_id, printer_id, cimkeprinter_id FROM printer_gep_szamla"))
    }

    /**
     * Two Nyomtato objects supply the addresses stored for Konyha and Bar and later report what
     * each received; use closes both at the end.
     */
    @Test fun profilParositasKonyhaiBlokk() = Nyomtato().use { konyha -> Nyomtato().use { bar ->
        sql("INSERT INTO printer (printerid, printernev, tipus, ip, karakterszam) VALUES (1, 'Konyha', 2, ?, 42), (2, 'Bar', 2, ?, 42)", konyha.cim, bar.cim)
        val a = nyit("Nyomtatási profilok")
        Kepernyo.kattint("Új profil")
        Kepernyo.beir(0, "Levesek profil")
        Kepernyo.beir(1, "2")
        Kepernyo.kattint("Levesek")
        // In category view the product names are no longer listed, so Gulyas must be absent; the
        // profile is saved for the Levesek category only.
        Kepernyo.kattint("Kategória nézet")
        assertFalse(Kepernyo.szovegek().contains("Gulyas"))
        Kepernyo.kattint("Mentés")
        Kepernyo.kattint("Új profil")
        Kepernyo.beir(0, "Ital profil")
        Kepernyo.kattint("Bar")
        Kepernyo.kattint("Mentés")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Levesek profil", "Példányszám: 2", "Ital profil", "Példányszám: 1")))
        // Expected rows: the Bar click stores main category 20 with one copy, while the Levesek
        // profile stores subcategory 11 with the 2 copies typed in field 1.
        assertEquals(listOf("Ital profil|1|20||", "Levesek profil|2||11|"), sorok("SELECT sablonnev, peldany, fokateg, alkateg, termek_id FROM printer_sablon ORDER BY sablonnev"))
        a.onBackPressedDispatcher.onBackPressed(); Kepernyo.var_()
        Kepernyo.kattint("Profil párosítás")
        // The first pairing is saved with the default selections, which the assertion shows as
        // Ital profil on printer 2 with one copy.
        Kepernyo.kattint("Új párosítás")
        Kepernyo.kattint("Mentés")
        Kepernyo.kattint("Új párosítás")
        // The second pairing switches to Levesek profil and Konyha, and sets 2 copies in field 0.
        valaszt("Ital profil", "Levesek profil")
        valaszt("Bar", "Konyha")
        Kepernyo.beir(0, "2")
        Kepernyo.kattint("Mentés")
        assertEquals(listOf("${App.gepid}|Ital profil|2|1", "${App.gepid}|Levesek profil|1|2"),
            sorok("SELECT gep_id, sablonnev, printer_id, tpeldany FROM printer_sablon_tarsitas JOIN printer_sablon ON printersablonid = sablon_id ORDER BY sablonnev"))
        // Builds an open order on table Terasz for this machine and work day: one Gulyas and two
        // Kave, both with nyomt 0.
        sql("INSERT INTO asztal (asztalid, nev, valid) VALUES (1, 'Terasz', 1)")
        sql("INSERT INTO asztal_rendeles (asztalrendelesid, szekszam, asztal_id, kezdoido, gep_id, munkanap_id) VALUES (50, 1, 1, datetime('now'), ?, ?)", App.gepid, App.aktmunkanap)
        sql("INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_nev, termek_id, termek_db, termek_ar, szek_id, kor_szam, nyomt, rendelesido) VALUES " +
            "(500, 50, 'Gulyas', 1, 1, 1200, 1, 1, 0, datetime('now')), (501, 50, 'Kave', 3, 2, 500, 1, 1, 0, datetime('now'))")
        // Opens the ordering screen for table order 50 created above, then sends the items.
        termekfelutes.megnyit(a, 50, 1, 0, 1, 1)
        Robolectric.buildActivity(termekfelutes::class.java, Alap.kovetkezo()).setup()
        Kepernyo.var_(500)
        Kepernyo.kattint("Küldés")
        assertTrue(konyha.varj(1) && bar.varj(1))
        // Splitting on Gulyas and subtracting one counts its occurrences, so the kitchen's first
        // print must hold it exactly twice; the bar print must hold '2 Kave' and no Gulyas.
        assertEquals(2, konyha.szoveg(0).split("Gulyas").size - 1)
        assertTrue(bar.szoveg(0).contains("2 Kave") && !bar.szoveg(0).contains("Gulyas"))
    } }

    /**
     * Returns a setting as 'value|modo', with a null modo shown as empty, so a saved setting reads
     * like '1|1' and an untouched one like '18|'.
     */
    private fun beallitas(k: String) = ertek("SELECT value || '|' || IFNULL(modo, '') FROM settings WHERE var = ?", k)

    @Test fun kdsTerminalonkent() {
        sql("INSERT INTO printer_sablon (printersablonid, sablonnev, valid) VALUES (7, 'Konyhai KDS', 1)")
        sql("INSERT INTO printer (printerid, printernev, tipus, ip) VALUES (1, 'Konyha', 2, '127.0.0.1:9')")
        val a = nyit("KDS")
        Kepernyo.kattint("Aktív")
        valaszt("-", "Konyhai KDS", elso = true)
        // The non-digit in '1a5' is dropped, so the expected stored time is 15.
        Kepernyo.beir(0, "1a5")
        valaszt("-", "Konyha")
        Kepernyo.kattint("Terminál ${App.gepid}")
        Kepernyo.kattint("Mentés")
        // Checks, in order: KDS on, profile 7, time 15, printer 1 and this machine as the KDS
        // terminal, each with modo 1.
        assertEquals(listOf("1|1", "7|1", "15|1", "1|1", "${App.gepid}|1"), listOf("kdskibe", "kds", "kdselvartido", "kdsprinter1", "kdsgep").map { beallitas(it) })
        a.onBackPressedDispatcher.onBackPressed(); Kepernyo.var_()
        // Reopening the page must show the saved profile, time and printer.
        Kepernyo.kattint("KDS", true)
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Konyhai KDS", "15", "Konyha")))
    }

    @Test fun vendegTulajdonsagok() {
        sql("INSERT INTO asztal (asztalid, nev, valid) VALUES (1, 'Terasz', 1)")
        val a = nyit("Vendég tulajdonságok")
        Kepernyo.kattint("Tulajdonságok kérése új asztalnál")
        Kepernyo.kattint("Új csoport")
        Kepernyo.beir(0, "Allergia")
        // Marks the group single-choice; the assertion below expects tcstipus 2 for it and 1 for
        // the default multiple-choice group.
        Kepernyo.kattint("Egy választható")
        Kepernyo.var_(400)
        // Each new property adds the next field, so field 0 stays the group name and properties
        // start at field 1.
        for ((i, t) in listOf("Gluten", "Laktoz", "Dio").withIndex()) { Kepernyo.kattint("Új tulajdonság"); Kepernyo.beir(i + 1, t) }
        Kepernyo.kattint("Mentés")
        Kepernyo.kattint("Új csoport")
        Kepernyo.beir(0, "Ules")
        Kepernyo.kattint("Új tulajdonság")
        Kepernyo.beir(1, "Ablak")
        Kepernyo.kattint("Mentés")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Allergia", "Egy választható · 3 tulajdonság", "Ules", "Több választható · 1 tulajdonság")))
        Kepernyo.kattint("Allergia")
        Kepernyo.beir(0, "Allergiak")
        Kepernyo.beir(2, "Glutenmentes")
        Kepernyo.kattint("Törlés", true, elso = true)
        Kepernyo.kattint("Mentés")
        Kepernyo.kattint("Ules")
        Kepernyo.kattint("Törlés", true)
        assertTrue(latszik("Biztosan törli a csoportot?"))
        Kepernyo.kattint("Igen", true)
        Kepernyo.kattint("Mentés")
        // Deleting a property or a group only clears its valid flag: Dio, the Ules group and its
        // Ablak all keep their rows with 0.
        assertEquals(listOf("Allergiak|2|1", "Ules|1|0"), sorok("SELECT tcsnev, tcstipus, tcsvalid FROM tulajdonsagcsoport ORDER BY tcsnev"))
        assertEquals(listOf("Ablak|0", "Dio|0", "Glutenmentes|1", "Laktoz|1"), sorok("SELECT tnev, tvalid FROM tulajdonsag ORDER BY tnev"))
        assertEquals("1|1", beallitas("tulkeres"))
        // On a new ordering with tulkeres on, only valid properties of valid groups are offered,
        // each shown with an empty radio mark.
        termekfelutes.megnyit(a, -1, 1, 0, 1, 1)
        Robolectric.buildActivity(termekfelutes::class.java, Alap.kovetkezo()).setup()
        Kepernyo.var_(500)
        val sz = Kepernyo.szovegek()
        assertTrue(sz.containsAll(listOf("Tulajdonságok:", "Allergiak:", "○ Glutenmentes", "○ Laktoz")) && sz.none { it.contains("Dio") || it.contains("Ablak") })
        Kepernyo.kattint("Laktoz")
        // Selecting fills the mark, and Ok stores the chosen property id in tulajdonsag_vendeg.
        assertTrue(Kepernyo.szovegek().contains("● Laktoz"))
        Kepernyo.kattint("Ok", true)
        assertEquals(ertek("SELECT tulajdonsagid FROM tulajdonsag WHERE tnev = 'Laktoz'"), ertek("SELECT tulajdonsag_id FROM tulajdonsag_vendeg WHERE valid = 1"))
    }

    @Test fun szamlaSzovegek() {
        // Two venues are created. Only the current App.helyszin row is edited, so the second keeps
        // null texts and the query falls back to its name, giving 'Kert||||'.
        sql("INSERT INTO helyszin (helyszinid, helyszinnev) VALUES (?, 'Terem'), (?, 'Kert')", App.helyszin, App.helyszin + 1)
        nyit("Számla szövegek")
        listOf("Fruit Bisztro", "Fo utca 1", "Koszonjuk", "Viszlat").forEachIndexed { i, s -> Kepernyo.beir(i, s) }
        // Two alignment buttons are chosen before saving, and the combined result is expected in
        // szamlarendez as 2113.
        Kepernyo.kattint("Középre", true, elso = true)
        Kepernyo.var_(400)
        Kepernyo.kattint("Jobbra", true)
        Kepernyo.kattint("Mentés")
        assertEquals(listOf("Fruit Bisztro|Fo utca 1|Koszonjuk|Viszlat|2113", "Kert||||"),
            sorok("SELECT IFNULL(fejlec, helyszinnev), IFNULL(fejlec2, ''), IFNULL(szamlainfo, ''), IFNULL(lablec, ''), IFNULL(szamlarendez, '') FROM helyszin ORDER BY helyszinid"))
        // The saved texts must also be readable at once from App.beallitasok.
        assertEquals(listOf("Fruit Bisztro", "Viszlat", "2113"), listOf("fejlec", "lablec", "szamlarendez").map { App.beallitasok!!.ertek(it) })
    }

    @Test @Config(qualifiers = "w1280dp-h2600dp") fun egyebBeallitasok() {
        sql("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev) VALUES (0, 'Keszpenz', 'Ft'), (3, 'Euro', 'Eu')")
        Alap.betolt("foodorapenznem" to "0")
        nyit("Egyéb")
        // The takeaway mode switch appears only after Elvitel is turned on.
        assertFalse(Kepernyo.szovegek().contains("Elviteles mód"))
        Kepernyo.kattint("Elvitel", true)
        Kepernyo.kattint("Elviteles mód")
        Kepernyo.beir(3, "300")
        // Currency options are listed by name but saved by id: picking Euro over Keszpenz stores
        // 3, its fizetoeszkozid.
        valaszt("Keszpenz", "Euro")
        Kepernyo.kattint("Mentés")
        assertEquals(listOf("1|1", "1|1", "300|1", "3|1"), listOf("vanelvitel", "elviteles", "idletimer", "foodorapenznem").map { beallitas(it) })
        assertEquals("300", App.beallitasok!!.ertek("idletimer"))
        // maxkorszam was not touched, so it still reads 18 with an empty modo.
        assertEquals("18|", beallitas("maxkorszam"))
    }

    /**
     * A Penztargep object supplies the listen port and records the commands it receives; use
     * closes it.
     */
    @Test fun aeeSzerver() = Penztargep().use { pg ->
        val a = nyit("AEE szerver")
        Kepernyo.kattint("Ez a készülék az AEE szerver")
        // Switching the device to AEE server sets the flag read by aeeszerver.bekapcsolva and
        // starts AEEService, which Robolectric records as the next started service.
        assertTrue(aeeszerver.bekapcsolva(a))
        assertEquals(AEEService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
        valaszt("USB", "LAN")
        // Fields 0 to 2 take the host, its port and the local listen port.
        listOf("192.168.1.50", "5000", pg.port.toString()).forEachIndexed { i, s -> Kepernyo.beir(i, s) }
        Kepernyo.kattint("Mentés")
        val k = aeeszerver.konfigolvas(a)
        assertEquals(listOf(aeeszerver.MOD_LAN.toString(), "192.168.1.50", "5000", pg.port.toString()), listOf(k.connmode.toString(), k.host, k.port, k.listenport.toString()))
        Kepernyo.kattint("Ez a készülék az AEE szerver")
        assertFalse(aeeszerver.bekapcsolva(a))
        // Turning the switch off clears the flag and stops AEEService, while the LAN settings read
        // back above stay saved.
        assertEquals(AEEService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
        // The connection test sends exactly one 'rs' command, which the register records, and the
        // screen shows an ErrorCode line.
        Kepernyo.kattint("Kapcsolat teszt")
        assertTrue(latszik("ErrorCode:"))
        assertEquals("rs", pg.parancsok.single())
    }

    @Test fun naploMentes() {
        // Writes one entry into each of the two log folders, so the test can tell which one the
        // download picks.
        priorcashkozos.naplo("eprlogs", "==>\tcommand=rs&ver=v2")
        priorcashkozos.naplo("prlogs", "==>\tcommand=rs")
        val a = nyit("AEE szerver")
        val ki = ByteArrayOutputStream()
        // Sets the insert id counter so that the download's MediaStore URI is the one ending in
        // /1, where the stream registered below captures the written bytes.
        shadowOf(a.contentResolver).setNextDatabaseIdForInserts(0)
        shadowOf(a.contentResolver).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/1"), ki)
        // Switches from the Prior Cash 10.0 log to the plain Prior Cash one, so only the prlogs
        // entry is exported, ending in CRLF.
        valaszt("Pénztárgép napló (Prior Cash 10.0)", "Pénztárgép napló (Prior Cash)")
        Kepernyo.kattint("Letöltés")
        // The download name is ixsavan_prlog_ plus the single file in filesDir/prlogs, and the
        // same name must appear in the message and as the MediaStore display name.
        val nev = "ixsavan_prlog_" + File(a.filesDir, "prlogs").list()!!.single()
        assertTrue(latszik("A napló letöltve: Download/$nev"))
        assertEquals("==>\tcommand=rs\r\n", ki.toString())
        assertEquals(nev, shadowOf(a.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
    }
}
