/*
 * Drives the admin activity under Robolectric in a landscape tablet configuration, and checks both
 * what the screen shows and what was written to the local database. Each test starts from
 * Alap.friss and seeds settings and rows through sql. It then either calls nyit, which sets a
 * logged-in user with every right before opening a page, or builds the activity itself. Background
 * work is awaited by polling the screen text or a condition through Alap.varj instead of asserting
 * at once. Cash register calls are checked against the command log of the stubs.Penztargep test
 * register, alongside the database rows they go with.
 */
package hu.ixsavan.fruitmobil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Penztargep

/** The admin screen: work day and shifts, terminals, day-close report, open tables, payouts, invoices, users. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class AdminTest {
    /**
     * Clears the database singleton, the App loading flag, the host addresses and the Compose
     * dispatcher flags, so rows and statics from one test never reach the next.
     */
    @Before fun elo() = Alap.friss()

    private fun db() = adatbazis.kapcsolat()
    private fun sql(s: String, vararg p: Any?) = adatbazis.ExecuteNonQuery(db(), s, *p)
    private fun szam(s: String, vararg p: Any?) = adatbazis.ExecuteScalarLong(db(), s, *p)
    /**
     * Polls for up to ms milliseconds, running the main looper between tries, until some visible
     * text contains s as a substring. It returns false on timeout rather than throwing, so callers
     * wrap it in assertTrue.
     */
    private fun latszik(s: String, ms: Long = 10000) = Alap.varj(ms) { Kepernyo.szovegek().any { it.contains(s) } }
    private fun szovegek() = Kepernyo.szovegek()

    /** Login state without a work day; the admin screen opened on [oldal]. */
    private fun nyit(oldal: String) {
        // All 300 right flags are '1', so no permission check on the admin pages blocks the test.
        globals.userid = 1L; globals.username = "Anna"; globals.jogg = "1".repeat(300)
        Robolectric.buildActivity(admin::class.java).setup()
        Kepernyo.kattint(oldal)
    }

    /** Taps a button whose work runs in the background, and waits until it is done. */
    private fun hatter(gomb: String, kesz: () -> Boolean) {
        Kepernyo.kattint(gomb)
        // The button label doubles as the failure message; kesz is polled for the default ten
        // seconds.
        assertTrue(gomb, Alap.varj(feltetel = kesz))
        // The real sleep and the extra looper run after the condition let the worker's follow-up
        // posts reach the UI before the next assertion.
        Thread.sleep(300)
        Kepernyo.var_(500)
    }

    @Test fun muszaknyitasMunkanappalEsZarasPenztargeppel() {
        // use closes the register at the end, even when an assertion fails.
        Penztargep().use { p ->
            Alap.betolt("gepid" to "1", "penztartipus" to "3", "vonalkodpenztarport" to p.cim)
            // Currency 3 is the one whose exchange rate is typed in below and later checked in
            // munkanap_arfolyam.
            sql("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev) VALUES (1, 'Forint', 'Ft'), (3, 'Euro', 'EUR')")
            nyit("Munkanap és műszak")
            assertTrue(latszik("Nincs nyitott munkanap!"))
            // Field 0 takes the rate 400; after Műszak nyitás, field 1 takes the opening cash of
            // 20000.
            Kepernyo.beir(0, "400")
            Kepernyo.kattint("Műszak nyitás")
            Kepernyo.beir(1, "20000")
            hatter("Ok") { p.parancsok.contains("fod\tP,20000") }
            assertTrue(latszik("Nyitott műszak:"))
            // The day row (tipus 1) and the shift row (tipus 2) that points to it through
            // munkanap_id must both be open (status 0). The shift carries the opening amount, and
            // the rate is kept per day and currency.
            assertEquals(1L, szam("SELECT COUNT(*) FROM munkanap WHERE tipus = 1 AND status = 0 AND munkanapid = ?", App.aktmunkanap))
            assertEquals(20000L, szam("SELECT osszeg FROM munkanap WHERE tipus = 2 AND status = 0 AND gep_id = 1 AND munkanap_id = ? AND munkanapid = ?", App.aktmunkanap, App.aktmuszak))
            assertEquals(400L, szam("SELECT arfolyam FROM munkanap_arfolyam WHERE munkanap_id = ? AND fizetoeszkoz_id = 3", App.aktmunkanap))
            assertTrue(p.napnyitva && p.parancsok.contains("wfc\t400"))
            // Each attendance button shows its message and is confirmed with Ok; all three end up
            // in fruitlog against user 1 and the current day.
            for ((gomb, uzenet) in listOf("Check-in" to "Munkakezdés", "Check-out" to "Munka befejezése", "10 perc" to "10 perc szünet")) {
                Kepernyo.kattint(gomb)
                assertTrue(latszik(uzenet))
                Kepernyo.kattint("Ok")
            }
            assertEquals(3L, szam("SELECT COUNT(*) FROM fruitlog WHERE tipus IN ('Checkin', 'Checkout', 'Check10') AND hivatkozas_id = 1 AND munkanap_id = ?", App.aktmunkanap))
            hatter("X riport") { p.parancsok.contains("pgr\t1\t5") }
            hatter("Kassza nyitás") { p.parancsok.contains("od") }
            // Kept here because closing the day resets App.aktmunkanap to -1.
            val nap = App.aktmunkanap
            Kepernyo.kattint("Műszak zárás")
            assertTrue(latszik("Biztosan zárja a műszakot?"))
            Kepernyo.kattint("Igen")
            assertTrue(latszik("Zárja a munkanapot is?"))
            // The register's day is already closed once the shift close is confirmed, before the
            // day-close question is answered.
            assertFalse(p.napnyitva)
            Kepernyo.kattint("Igen")
            assertTrue(latszik("A munkanap lezárva."))
            // No row of that day, neither the day itself nor any shift under it, may stay unclosed
            // or be closed by another user.
            assertEquals(0L, szam("SELECT COUNT(*) FROM munkanap WHERE (munkanap_id = ? OR munkanapid = ?) AND (status <> 1 OR zaro_user_id <> 1)", nap, nap))
            assertEquals(-1L, App.aktmunkanap)
            assertEquals(-1L, App.aktmuszak)
        }
    }

    @Test fun terminalokKartyajaTavoliMuszakzarassal() {
        Alap.betolt("gepid" to "1")
        Alap.belepve()
        sql("INSERT INTO user (userid, nev, valid) VALUES (1, 'Anna', 1), (2, 'Bela', 1)")
        // An open shift of user 2 on terminal 2 under day 1, which this terminal lists as T2 and
        // may close remotely.
        sql("INSERT INTO munkanap (munkanapid, munkanap_id, status, tipus, user_id, gep_id, nyitas_ido) VALUES (3, 1, 0, 2, 2, 2, '2026-11-02 08:00:00')")
        nyit("Munkanap és műszak")
        assertTrue(latszik("T2"))
        Kepernyo.kattint("Műszak zárás")
        assertTrue(latszik("(T2)"))
        Kepernyo.kattint("Igen")
        assertTrue(latszik("Műszak zárás folyamatban"))
        // The remote close is not immediate: one second in, a 4 is on screen and the row is still
        // open; four seconds later it is closed.
        Kepernyo.var_(1000)
        assertTrue(szovegek().contains("4"))
        assertEquals(0L, szam("SELECT status FROM munkanap WHERE munkanapid = 3"))
        Kepernyo.var_(4000)
        assertTrue(latszik("Zárt műszak"))
        assertEquals(1L, szam("SELECT status FROM munkanap WHERE munkanapid = 3"))
        // Only the remote shift is closed; this terminal's own shift, munkanapid 2, stays open.
        assertEquals(0L, szam("SELECT status FROM munkanap WHERE munkanapid = 2"))
    }

    @Test fun nyitottAsztalokZarasaJoggalEgymasUtan() {
        Alap.betolt("gepid" to "1")
        Alap.belepve()
        sql("INSERT INTO asztal (asztalid, nev) VALUES (5, 'Terasz 1')")
        // Two open orders of day 1: one on table 5, and one with no table but a virt_nev, which
        // the list shows by that name.
        sql("INSERT INTO asztal_rendeles (asztalrendelesid, munkanap_id, asztal_id, virt_nev, kezdoido, rendeles_user_id, gep_id) VALUES " +
            "(50, 1, 5, NULL, '2026-12-16 09:00:00', 1, 1), (51, 1, NULL, 'Elvitel', '2026-12-16 10:00:00', 1, 1)")
        sql("INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_nev, termek_ar, termek_db, gep_id, user_id) VALUES (500, 50, 'Leves', 1200, 2, 1, 1), (501, 51, 'Pizza', 800, 1, 1, 1)")
        val c = Robolectric.buildActivity(admin::class.java).setup()
        Kepernyo.kattint("Nyitott asztalok zárása")
        assertTrue(latszik("Elvitel"))
        // 2400 is the Leves order, 1200 × 2, formatted the way the app formats money.
        assertTrue(szovegek().contains(globals.szamformaz(2400.0) + " Ft"))
        // Only the flag at index 9 is cleared, and that alone makes Összes zárása refuse.
        globals.jogg = "1".repeat(9) + "0" + "1".repeat(290)
        Kepernyo.kattint("Összes zárása")
        assertTrue(latszik("Nincs jogosultsága!"))
        assertEquals(null, Alap.kovetkezo())
        Kepernyo.kattint("Ok")
        globals.jogg = "1".repeat(300)
        // fizetes.ujasztalrendelesid is a static field, read by reflection, that holds the order
        // the payment screen was started for.
        val fizetendo = fizetes::class.java.getDeclaredField("ujasztalrendelesid").apply { isAccessible = true }
        Kepernyo.kattint("Összes zárása")
        // Orders are handed to fizetes one at a time, 50 then 51. The test marks each one paid,
        // sets fizetesvege and pauses and resumes the admin activity, which then starts payment
        // for the next order.
        for (id in listOf(50L, 51L)) {
            assertEquals(fizetes::class.java.name, Alap.kovetkezo()!!.component!!.className)
            assertEquals(id, fizetendo.getLong(null))
            sql("UPDATE asztal_rendeles SET status = 2 WHERE asztalrendelesid = ?", id)
            fizetes.fizetesvege = 1
            c.pause().resume()
        }
        // After the last order nothing further is started, and the list is empty.
        assertEquals(null, Alap.kovetkezo())
        assertTrue(latszik("Nincs nyitott asztal."))
    }

    /**
     * Seeds three closed days (10, 11, 12) with one bill each of 3000, 5000 and 7000, plus a 900
     * bill on day 11 that has sstorno_id set. Every bill is paid in full with payment type 1.
     */
    private fun forgalom() {
        sql("INSERT INTO munkanap (munkanapid, status, tipus, user_id, gep_id, nyitas_ido, zaras_ido) VALUES " +
            "(10, 1, 1, 1, 1, '2026-11-02 08:00:00', '2026-11-02 23:00:00'), (11, 1, 1, 1, 1, '2026-11-03 08:00:00', '2026-11-03 23:00:00'), " +
            "(12, 1, 1, 1, 1, '2026-11-04 08:00:00', '2026-11-04 23:00:00')")
        sql("INSERT INTO asztal (asztalid, nev) VALUES (5, 'Terasz 1')")
        sql("INSERT INTO asztal_rendeles (asztalrendelesid, munkanap_id, asztal_id, status) VALUES (1000, 10, 5, 2), (1001, 11, 5, 2), (1002, 12, 5, 2), (1003, 11, 5, 2)")
        sql("INSERT INTO rendeles_szamlak (szamlakid, sz_asztal_rendeles_id, munkanap_id, szamla_vegosszeg, user_id, gep_id, datum, sstorno_id) VALUES " +
            "(100, 1000, 10, 3000, 1, 1, '2026-11-02 12:00:00', NULL), (101, 1001, 11, 5000, 1, 1, '2026-11-03 12:00:00', NULL), " +
            "(102, 1002, 12, 7000, 1, 1, '2026-11-04 12:00:00', NULL), (103, 1003, 11, 900, 1, 1, '2026-11-03 13:00:00', 104)")
        sql("INSERT INTO rendeles_kifizetes (rendkifid, rendkifiz_osszeg, penznem, szamlak_id) VALUES (1, 3000, 1, 100), (2, 5000, 1, 101), (3, 7000, 1, 102), (4, 900, 1, 103)")
        sql("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev) VALUES (1, 'Keszpenz', 'Ft')")
    }

    @Test fun napizarasKijeloltNapokraSzakaszonkent() {
        // With the first digit of szum_nyomtat set, the report shows the payment-type line
        // Keszpenz; with all zeros it does not, while the total stays the same.
        Alap.betolt("gepid" to "1", "szum_nyomtat" to "1000000000000")
        forgalom()
        nyit("Napi zárás")
        assertTrue(latszik("November"))
        // pontos matches the whole text, so "2" picks the day cell rather than any text that
        // merely contains a 2.
        Kepernyo.kattint("2", pontos = true)
        Kepernyo.kattint("Hozzáadás az időszakhoz")
        Kepernyo.kattint("3", pontos = true)
        Kepernyo.kattint("Hozzáadás az időszakhoz")
        hatter("Lekérdezés") { szovegek().contains("Keszpenz") }
        // 8000 = 3000 + 5000 from days 2 and 3; the 900 bill with sstorno_id is left out, and day
        // 4 was not selected.
        assertTrue(szovegek().contains(globals.szamformaz(8000.0) + " Ft"))
        App.beallitasok!!.put("szum_nyomtat", "0000000000000")
        hatter("Lekérdezés") { !szovegek().contains("Keszpenz") }
        assertTrue(szovegek().contains(globals.szamformaz(8000.0) + " Ft"))
    }

    @Test fun kifizetesekLegujabbElol() {
        Alap.betolt("gepid" to "1")
        forgalom()
        sql("INSERT INTO kifizetesek (kifizetesid, munkanap_id, user_id, gep_id, datum, osszeg, jogcim, kifizeto, atvevo) VALUES " +
            "(1, 12, 1, 1, '2026-11-04 09:00:00', 1000, 'Aru', 'Anna', 'Pek'), (2, 12, 1, 1, '2026-11-04 17:00:00', 2000, 'Takaritas', 'Anna', 'Zoli'), " +
            "(3, 12, 1, 1, '2026-11-04 11:30:00', 500, 'Posta', 'Anna', 'Posta'), (4, 11, 1, 1, '2026-11-03 10:00:00', 700, 'Tegnapi', 'Anna', 'X')")
        nyit("Kifizetések")
        assertTrue(latszik("Takaritas") && latszik("Aru"))
        // Only day 12's payouts are listed, newest first (17:00, 11:30, 09:00); the day-11 payout
        // does not appear.
        assertEquals(listOf("Takaritas", "Posta", "Aru"), szovegek().filter { it in listOf("Aru", "Takaritas", "Posta", "Tegnapi") })
        Kepernyo.kattint("Posta", pontos = true)
        assertTrue(latszik("Átvevő: Posta"))
    }

    @Test fun szamlaListaEsZartNapiStornoElutasitva() {
        Alap.betolt("gepid" to "1")
        forgalom()
        nyit("Számlák")
        // Picking November 3 selects day 11, whose bills 103 and 101 are listed newest first.
        Kepernyo.kattint("3", pontos = true)
        assertTrue(latszik("Terasz 1 · 101"))
        assertEquals(listOf("Terasz 1 · 103", "Terasz 1 · 101"), szovegek().filter { it.startsWith("Terasz 1 · ") })
        // Bill 103, the one with sstorno_id, is marked Stornózva.
        assertTrue(szovegek().any { it.startsWith("2026-11-03 13:00:00") && it.endsWith("Stornózva") })
        val elotte = szam("SELECT COUNT(*) FROM rendeles_szamlak")
        Kepernyo.kattint("Terasz 1 · 101")
        Kepernyo.kattint("Stornó", pontos = true)
        assertTrue(latszik("Biztosan stornózza a számlát?"))
        Kepernyo.kattint("Igen")
        assertTrue(latszik("Zárt munkanapos számla nem stornózható!"))
        // The refusal adds no bill row.
        assertEquals(elotte, szam("SELECT COUNT(*) FROM rendeles_szamlak"))
    }

    @Test fun felhasznalokKepJogszintTiltas() {
        Alap.betolt("gepid" to "1")
        sql("INSERT INTO jog_szintek (jogszintekid, nev) VALUES (1, 'Admin'), (2, 'Pincer')")
        sql("INSERT INTO user (userid, nev, login, kep, jog_szint_id, valid) VALUES (1, 'Anna', 'anna', 2, 1, 1), (2, 'Bela', 'bela', 3, 2, 0), (3, 'Cecil', 'cecil', 4, 2, 1)")
        nyit("Felhasználók")
        assertTrue(latszik("Cecil"))
        // After the search field, each user shows a name and then a level; a user with valid 0
        // gets the tiltva suffix.
        assertEquals(listOf("Anna", "Admin", "Bela", "Pincer · tiltva", "Cecil", "Pincer"), szovegek().dropWhile { it != "Keresés" }.drop(1))
        Kepernyo.kattint("Bela", pontos = true)
        assertTrue(latszik("Jogszint: Pincer"))
        assertTrue(szovegek().contains("Állapot: tiltva"))
    }
}
