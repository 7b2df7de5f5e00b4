/*
 * Drives the VIP pages of the settings screen under Robolectric on a tall 1280dp screen. It checks
 * what those pages write to the local database and, where money moves, what reaches stub cloud
 * servers. Each test starts from the fixture in elo: two customers in group Arany, two discounts,
 * two product profiles and a small category and product tree. nyit opens the settings screen
 * through its megnyit entry point and switches to the customer list, after which tests click and
 * type by visible text or input index and read rows back with sql, ertek and sor. Tests that touch
 * balances run inside felhoben, which waits for the sync service to be online before the pages ask
 * for balances.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Nyomtato
import stubs.VenueSzerver
import stubs.VipFelho
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Settings, VIP pages: customers, groups, money, transactions and settlement, product profiles. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h1400dp")
class BeallitasokVipTest {
    /**
     * A new connection is fetched on each access; the helpers below run a statement, read a single
     * value, or read the first row.
     */
    private val db get() = adatbazis.kapcsolat()
    private fun sql(s: String, vararg p: Any?) = adatbazis.ExecuteNonQuery(db, s, *p)
    private fun ertek(s: String, vararg p: Any?) = adatbazis.ExecuteScalar(db, s, *p)
    /**
     * Returns every column of the first result row as a string, so numbers compare as text such as
     * "1000" and SQL NULL stays null.
     */
    private fun sor(s: String, vararg p: Any?) = adatbazis.ExecuteReader(db, s, *p).use { c -> c.moveToFirst(); (0 until c.columnCount).map { c.getString(it) } }

    @Before fun elo() {
        Alap.friss()
        Alap.betolt("gepid" to "1")
        Alap.belepve()
        sql("INSERT INTO vip_szemely (szemelyid, nev) VALUES (1, 'Kiss Eva'), (2, 'Nagy Bela')")
        // Customer 5 has card 111 and no discount of its own; customer 6 has no card and discount
        // 2; both are in group 1.
        sql("INSERT INTO vip_ugyfel (ugyfelid, szemely_id, szemelyzet, kartya_id, vipcsoport_id, kedvezmeny) VALUES (5, 1, 0, '111', 1, NULL), (6, 2, 0, NULL, 1, 2)")
        // Group 1 carries discount 1, profile 2, jovairas 5 and leemeet 1000, which show up on a
        // customer once the group is picked there.
        sql("INSERT INTO vip_csoport (vipcsoportid, csoportnev, kedvezmeny_id, vip_sablon_id, jovairas, leemeet) VALUES (1, 'Arany', 1, 2, 5, 1000)")
        sql("INSERT INTO kedvezmeny (kedvezmenyid, kedvezmeny_nev, szazalek, valid) VALUES (1, 'Torzs', 10, 1), (2, 'Diak', 5, 1)")
        sql("INSERT INTO vip_sablon (vipsablonid, sablonnev, fokateg, valid) VALUES (1, 'Italok', '20', 1), (2, 'Etelek', '10', 1)")
        // Two roots, 10 and 20, with 11 and 12 under 10; below, products 1 and 2 sit under 11 and
        // products 3 and 4 under 20, the tree termekprofilFa walks.
        sql("INSERT INTO kategoria (kategoriaid, kategorianev, kategoriaszulo) VALUES (10, 'Konyha', 0), (11, 'Levesek', 10), (12, 'Foetelek', 10), (20, 'Bar', 0)")
        sql("INSERT INTO termek (termekid, nev, szulo) VALUES (1, 'Gulyas', 11), (2, 'Bableves', 11), (3, 'Kave', 20), (4, 'Tea', 20)")
    }

    private fun nyit(): beallitasok {
        // megnyit only starts an Intent from a throwaway host; Alap.kovetkezo passes that Intent
        // to the real activity, which switches to the customer list after a 500 ms wait.
        beallitasok.megnyit(Robolectric.buildActivity(Activity::class.java).setup().get())
        return Robolectric.buildActivity(beallitasok::class.java, Alap.kovetkezo()).setup().get().also { Kepernyo.var_(500); Kepernyo.kattint("VIP ügyfelek") }
    }

    /**
     * When the text never appears, the screen texts are printed so a failed assertion shows what
     * was there instead.
     */
    private fun latszik(s: String) = Alap.varj { Kepernyo.szovegek().any { it.contains(s) } }.also { if (!it) println("NINCS $s: " + Kepernyo.szovegek()) }

    /** Opens the drop-down showing [most] and picks [mit]. */
    private fun valaszt(most: String, mit: String) {
        Kepernyo.kattint(most, true)
        Kepernyo.kattint(mit, true)
        Kepernyo.kattint("Ok", true)
    }

    @Test fun ugyfelFelvetele() {
        val a = nyit()
        // Customer 6 has no card, so the list shows the no-card line in place of a number.
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Kiss Eva", "Kártya: 111", "Nagy Bela", "Nincs kártya")))
        // The filter matches the card number, and with "nagy" it matches the name regardless of
        // case.
        Kepernyo.beir(0, "111")
        assertTrue(Kepernyo.szovegek().contains("Kiss Eva") && !Kepernyo.szovegek().contains("Nagy Bela"))
        Kepernyo.beir(0, "nagy")
        assertTrue(!Kepernyo.szovegek().contains("Kiss Eva") && Kepernyo.szovegek().contains("Nagy Bela"))
        Kepernyo.beir(0, "")
        Kepernyo.kattint("Új", true)
        // Inputs by index: name, phone, address, card, PIN and the two external ids read back
        // later as festi_customer_id and sabee_reservation_code.
        listOf("Toth Anna", "+36301112222", "Budapest, Fo u. 1", "222", "4321", "F-77", "SB-9").forEachIndexed { i, s -> Kepernyo.beir(i, s) }
        // This click makes the new customer inactive, seen later as vipinaktiv 1 and the
        // "(inaktív)" suffix in the list.
        Kepernyo.kattint("Aktív")
        Kepernyo.kattint("Kérjen kártyát fizetéskor")
        val kep = Uri.parse("content://kepek/1")
        // A 40x30 PNG is served for the content URI so the picked image can be read and stored in
        // fenykep.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a.contentResolver).registerInputStream(kep, ByteArrayInputStream(png.toByteArray()))
        Kepernyo.kattint("Kép", true)
        // Answers the Intent the Kép button started with the image URI, as a picker would.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(kep))
        Kepernyo.var_()
        valaszt("-", "Italok")
        valaszt("-", "Diak")
        // Picking the group after Diak and Italok replaces both with the group's Torzs and Etelek,
        // so the customer ends with discount 1, not 2; the profile is then set back to Italok.
        valaszt("-", "Arany")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Arany", "Torzs", "Etelek")))
        valaszt("Etelek", "Italok")
        Kepernyo.kattint("Pénzügy")
        // Egyenlegből is stored as auto_vip_fizet 1.
        valaszt("Kérdez", "Egyenlegből")
        Kepernyo.kattint("Mentés")
        assertTrue(latszik("Toth Anna (inaktív)"))
        val id = ertek("SELECT ugyfelid FROM vip_ugyfel WHERE kartya_id = '222'")!!.toLong()
        assertEquals(listOf("Toth Anna", "Budapest, Fo u. 1", "+36301112222"), sor("SELECT nev, cim, tel FROM vip_szemely WHERE szemelyid = (SELECT szemely_id FROM vip_ugyfel WHERE ugyfelid = ?)", id))
        assertNotNull(ertek("SELECT fenykep FROM vip_szemely WHERE szemelyid = (SELECT szemely_id FROM vip_ugyfel WHERE ugyfelid = ?)", id))
        // jovairas 5 and leemeet 1000 come from the group, vipinaktiv 1 from the Aktív click and
        // fizeteskartya 1 from the card-at-payment box.
        assertEquals(listOf("0", "1", "1", "1", "5", "1000", "1", "1", "1", "F-77", "SB-9"),
            sor("SELECT szemelyzet, vipcsoport_id, kedvezmeny, vip_sablon_id, jovairas, leemeet, auto_vip_fizet, vipinaktiv, fizeteskartya, festi_customer_id, sabee_reservation_code FROM vip_ugyfel WHERE ugyfelid = ?", id))
        // Saving also creates a card row holding the PIN, with valid 1.
        assertEquals(listOf("222", "4321", "1"), sor("SELECT kartyaid, pin, valid FROM vip_kartya WHERE ugyfel_id = ?", id))
    }

    @Test fun ugyfelSzerkesztese() {
        nyit()
        Kepernyo.kattint("Nagy Bela")
        // A name of only a space is rejected like an empty one.
        Kepernyo.beir(0, " ")
        Kepernyo.kattint("Mentés")
        assertTrue(latszik("Adja meg a nevét!"))
        Kepernyo.kattint("Ok", true)
        Kepernyo.beir(0, "Nagy Bela Jr")
        Kepernyo.beir(1, "0612345")
        // Card 111 already belongs to customer 5, so saving is refused until another number is
        // typed.
        Kepernyo.beir(3, "111")
        Kepernyo.kattint("Mentés")
        assertTrue(latszik("A kártya már használatban van"))
        Kepernyo.kattint("Ok", true)
        Kepernyo.beir(3, "333")
        Kepernyo.kattint("Mentés")
        assertTrue(latszik("Kártya: 333"))
        assertEquals(listOf("Nagy Bela Jr", "0612345"), sor("SELECT nev, tel FROM vip_szemely WHERE szemelyid = 2"))
        assertEquals(listOf("333", "2", "1"), sor("SELECT kartya_id, kedvezmeny, vipcsoport_id FROM vip_ugyfel WHERE ugyfelid = 6"))
        // The new number is stored on the customer and as a card row pointing at customer 6.
        assertEquals(listOf("333", "6"), sor("SELECT kartyaid, ugyfel_id FROM vip_kartya"))
        // Editing updates person 2 in place; no person row is added.
        assertEquals("2", ertek("SELECT count(*) FROM vip_szemely"))
    }

    @Test fun csoportValtozasaTagokra() = VipFelho("kulcs").use { vip ->
        App.posfelho = vip.cim
        Alap.betolt("apikey" to "kulcs")
        nyit()
        Kepernyo.kattint("Csoportok")
        Kepernyo.kattint("Arany")
        Kepernyo.beir(0, "Arany Plusz")
        Kepernyo.beir(1, "7")
        Kepernyo.beir(2, "5000")
        // Utólagos fizetés is stored as auto_vip_fizet 2, Havonta as auto_feltolt 3, the Keret
        // összeg box as auto_feltolt_keret 1, with day 15 and amount 2000.
        valaszt("Kérdez", "Utólagos fizetés")
        valaszt("Etelek", "Italok")
        valaszt("Nincs", "Havonta")
        Kepernyo.beir(3, "2000")
        Kepernyo.kattint("Keret összeg")
        valaszt("1.", "15.")
        Kepernyo.beir(4, "300")
        // Tops up every member of the group by 300, after a confirmation that names the member
        // count.
        Kepernyo.kattint("Feltöltés", true)
        assertTrue(latszik("A csoport minden tagjának: 2"))
        Kepernyo.kattint("Igen", true)
        assertTrue(latszik("Könyvelve: 2 / 2"))
        Kepernyo.kattint("Ok", true)
        // The cloud stub received one type 2 transaction of 300 for each of customers 5 and 6.
        assertEquals(listOf(5L to 300.0, 6L to 300.0), vip.tranzakciok.filter { it.tipus == 2 }.map { it.ugyfelId to it.osszeg }.sortedBy { it.first })
        Kepernyo.kattint("Mentés")
        // Saving asks whether the changes also go to the members; Igen copies them.
        assertTrue(latszik("A csoport minden tagjának? (2)"))
        Kepernyo.kattint("Igen", true)
        assertTrue(latszik("Arany Plusz"))
        assertEquals(listOf("Arany Plusz", "1", "1", "7", "5000", "2", "3", "15", "2000", "1"),
            sor("SELECT csoportnev, kedvezmeny_id, vip_sablon_id, jovairas, leemeet, auto_vip_fizet, auto_feltolt, auto_feltolt_mikor, auto_feltolt_osszeg, auto_feltolt_keret FROM vip_csoport"))
        // Members take every group value except the discount: customer 5 keeps NULL and 6 keeps 2,
        // while the group itself stays at discount 1.
        for ((u, kedv) in listOf(5L to null, 6L to "2"))
            assertEquals(listOf(kedv, "1", "7", "5000", "2", "3", "15", "2000", "1"),
                sor("SELECT kedvezmeny, vip_sablon_id, jovairas, leemeet, auto_vip_fizet, auto_feltolt, auto_feltolt_mikor, auto_feltolt_osszeg, auto_feltolt_keret FROM vip_ugyfel WHERE ugyfelid = ?", u))
    }

    /** The loyalty cloud and the venue server (VIP balances are asked only while the sync is online). */
    private fun felhoben(munka: (VipFelho) -> Unit) {
        VenueSzerver("kulcs").use { _ ->
            VipFelho("kulcs").ugyfel(5, penz = 1000.0).use { vip ->
                App.posfelho = vip.cim
                Alap.betolt("serverip" to "127.0.0.1", "apikey" to "kulcs")
                App.szinkronstart()
                // Waits up to 30000 ms for the sync service to report online (1).
                assertTrue(Alap.varj(30000) { App.szinkronszerv!!.onlinee() == 1 })
                munka(vip)
                App.szinkronszerv!!.SzinkronStop()
            }
        }
    }

    @Test fun penzugy() = felhoben { vip ->
        Nyomtato().use { ny ->
            sql("INSERT INTO printer (printerid, printernev, tipus, ip, karakterszam) VALUES (1, 'Szamlanyomtato', 2, ?, 42)", ny.cim)
            sql("INSERT INTO printer_gep_szamla (gep_id, printer_id) VALUES (?, 1)", App.gepid)
            nyit()
            Kepernyo.kattint("Kiss Eva")
            Kepernyo.kattint("Pénzügy")
            assertTrue(latszik("Egyenleg: 1 000 Ft"))
            Kepernyo.beir(0, "500")
            Kepernyo.kattint("Feltöltés", true)
            assertTrue(latszik("Sikertelen nyomtatás!\nSzamlanyomtato ()"))
            Kepernyo.kattint("Tovább")
            // The top-up stands although its receipt failed to print: 1000 + 500 = 1500.
            assertTrue(latszik("Egyenleg: 1 500"))
            Kepernyo.beir(0, "200")
            Kepernyo.kattint("Ajándék")
            // A gift of 200 also adds to the balance: 1700.
            assertTrue(latszik("Egyenleg: 1 700"))
            Kepernyo.kattint("Egyenleg törlés", true)
            Kepernyo.kattint("Igen", true)
            // Clearing books the whole balance as -1700, as the transaction list below shows.
            assertTrue(latszik("Egyenleg: 0"))
            Kepernyo.beir(0, "3000")
            Kepernyo.kattint("Limit", true, elso = true)
            assertTrue(Alap.varj { vip.tranzakciok.size == 4 })
            // In order: top-up as type 2, gift 14, clearing 15 and limit 16, each with its amount;
            // the limit is also stored locally as leemeet 3000.
            assertEquals(listOf(2 to 500.0, 14 to 200.0, 15 to -1700.0, 16 to 3000.0), vip.tranzakciok.map { it.tipus to it.osszeg })
            assertEquals(0.0, vip.penz(5), 0.001)
            assertEquals(3000.0, vip.limit(5), 0.001)
            assertEquals("2,14,15,16", ertek("SELECT group_concat(tranzakcio_tipus) FROM (SELECT tranzakcio_tipus FROM vip_tranzakcio WHERE ugyfel_id = 5 ORDER BY tranzakcioid)"))
            assertEquals("3000", ertek("SELECT leemeet FROM vip_ugyfel WHERE ugyfelid = 5"))
            // The printer stub received no job.
            assertEquals(0, ny.munkak.size)
        }
    }

    @Test fun tranzakciokKiegyenlitese() = felhoben { vip ->
        sql("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev, rnev) VALUES (0, 'Keszpenz', 'Ft', 'KP')")
        sql("INSERT INTO printer (printerid, printernev, tipus, ip, karakterszam) VALUES (1, 'Szamlanyomtato', 2, '127.0.0.1:9', 42)")
        sql("INSERT INTO printer_gep_szamla (gep_id, printer_id) VALUES (?, 1)", App.gepid)
        // Two transactions to settle, 452 and 904, for orders 71 and 72; each id is read from
        // forgalommezok after its insert and given bill lines the cloud stub returns for it.
        val idk = listOf(71L to 452.0, 72L to 904.0).map { (ar, osszeg) ->
            val t = tranzakcioinserttype().apply { ugyfel_id = 5; this.osszeg = osszeg; tranzakcio_tipus = 3; kiegyenlitendo = 1; asztalrendeles_id = ar }
            // The insert runs on its own thread, which is joined before the id is read, and must
            // report 1.
            Thread { assertEquals(1, App.tranzakcioinsert(t, db)) }.apply { start(); join() }
            globals.forgalommezok!!.vip_tranzakcio.also { id ->
                vip.szamlareszletek[id] = mapOf("termekgrid" to mapOf("termekek" to listOf(mapOf("rendelesid" to ar, "termeknev" to "Pizza$ar", "termeknev_teljes" to "Pizza$ar adag",
                    "kiszerelesnev" to "adag", "termekdarab" to 1, "termekar" to osszeg, "teljesar" to osszeg, "afaid" to 1, "afa_ertek" to 27))))
            }
        }
        nyit()
        Kepernyo.kattint("Kiss Eva")
        // Opening the customer asks the cloud for the balance through vipegyenleg3.php.
        assertTrue(Alap.varj { vip.keresek.any { it.first.endsWith("vipegyenleg3.php") } })
        Kepernyo.kattint("Tranzakciók")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Fizetés *", "452 Ft", "904 Ft", "Össz: 0 Ft")))
        // Ticks the first Fizetés * row, then the remaining one: 452 + 904 = 1356.
        Kepernyo.kattint("Fizetés *", elso = true)
        Kepernyo.kattint("Fizetés *")
        assertTrue(latszik("Össz: 1 356 Ft"))
        Kepernyo.kattint("Fizetés", true)
        var fiz: Intent? = null
        // Waits for the Intent the settlement starts and opens the payment screen with it.
        assertTrue(Alap.varj { Alap.kovetkezo()?.also { fiz = it } != null })
        val f = Robolectric.buildActivity(fizetes::class.java, fiz).setup().also { Kepernyo.var_(); Kepernyo.var_() }
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Pizza71 adag", "Pizza72 adag")))
        Kepernyo.kattint("KP")
        Kepernyo.kattint("Fizet", true)
        assertTrue(latszik("Sikertelen nyomtatás!"))
        Kepernyo.kattint("Tovább")
        assertTrue(Alap.varj { f.get().isFinishing })
        assertTrue(fizetes.vipkiegyenlitesvege)
        // For each original transaction id the cloud got a cash (penznem 0) booking of its full
        // amount; sorting by amount lines them up with idk.
        assertEquals(idk.zip(listOf(452.0, 904.0)), vip.tranzakciok.filter { it.eredeti != null && it.penznem == 0L }.map { it.eredeti to it.osszeg }.sortedBy { it.second })
        // Locally, two type 2 rows are written for customer 5.
        assertEquals("2", ertek("SELECT count(*) FROM vip_tranzakcio WHERE tranzakcio_tipus = 2 AND ugyfel_id = 5"))
    }

    @Test fun termekprofilFa() {
        nyit()
        Kepernyo.kattint("Profilok")
        Kepernyo.kattint("Új", true)
        // The new profile's tree lists categories together with their products.
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Konyha", "Levesek", "Gulyas", "Bableves", "Bar", "Kave")))
        Kepernyo.beir(0, "Leves es kave")
        // Ticks category 11 as a whole and product 3 on its own.
        Kepernyo.kattint("Levesek")
        Kepernyo.kattint("Kave")
        // Category view hides the products, and the choice is saved as the setting
        // profil_kategoria_nezet.
        Kepernyo.kattint("Kategória nézet")
        assertFalse(Kepernyo.szovegek().contains("Gulyas"))
        Kepernyo.kattint("Mentés")
        // Saved as alkateg 11 and termek_id 3, with fokateg empty.
        assertEquals(listOf("Leves es kave", "", "11", "3"), sor("SELECT sablonnev, fokateg, alkateg, termek_id FROM vip_sablon WHERE vipsablonid NOT IN (1, 2)"))
        assertEquals("1", ertek("SELECT value FROM settings WHERE var = 'profil_kategoria_nezet'"))
        Kepernyo.kattint("Leves es kave")
        Kepernyo.kattint("Kategória nézet")
        assertTrue(Kepernyo.szovegek().containsAll(listOf("Gulyas", "Kave")))
        // Unticking product 2 inside ticked category 11 turns the category into its remaining
        // product, so alkateg empties and termek_id becomes 3,1 (Kave, then Gulyas).
        Kepernyo.kattint("Bableves")
        Kepernyo.kattint("Mentés")
        assertEquals(listOf("", "", "3,1"), sor("SELECT fokateg, alkateg, termek_id FROM vip_sablon WHERE sablonnev = 'Leves es kave'"))
        Kepernyo.kattint("Ügyfelek")
        Kepernyo.kattint("Kiss Eva")
        valaszt("-", "Leves es kave")
        Kepernyo.kattint("Mentés")
        // The profile picked on the customer page is stored as that customer's vip_sablon_id.
        assertEquals(ertek("SELECT vipsablonid FROM vip_sablon WHERE sablonnev = 'Leves es kave'"), ertek("SELECT vip_sablon_id FROM vip_ugyfel WHERE ugyfelid = 5"))
    }
}
