package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.fizetestype
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap
import hu.ixsavan.fruitmobil.tableload.termekgridtype_alap
import hu.ixsavan.fruitmobil.tableload.vivovalasz
import hu.ixsavan.fruitmobil.tableload.globals as TableGlobals
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * This form settles a table's bill.
 */
class fizetes : FruitForm() {
    private var fizetgrid: List<termekgridtyp_alap> = emptyList()
    private var asztalnev: String = ""
    private var asztalrendelesid: Long = -1
    private var fizetve: Int = 0
    private var minkor: Int = 0
    private var aktszerviz: Double = 0.0
    /**
     * Money amounts are rounded half away from zero.
     */
    val kerek = MidpointRounding.AwayFromZero
    private val syncfelcase: String = ""

    private var vip_id: Long = -2
    private var viptipus: Long = 0
    private var asztal_id: Long = -1


    /**
     * Settles the service charge, the VIP balance and the payment methods, then stores and prints the receipt.
     */
    @Throws(InterruptedException::class)
    private fun fizetes_hatter(fizetgrid: List<termekgridtyp_alap>, szamlaosszeg0: Double,
                               fizetoeszkozok: MutableList<fizetestype>, borravalo: MutableList<fizetestype>,
                               reszfizetes: Int, kerekitesosszeg0: Double, visszajaro0: Int): Boolean {

        var szamlaosszeg = szamlaosszeg0
        var visszajaro = visszajaro0

        val database = adatbazis.kapcsolat()
        val menuarany = globals.getmenuarany(fizetgrid)
        var szervizdij_total = 0.0
        val elvitelszerviz = getB().ertek("elvitelszerviz")
        for (i in 0 until fizetgrid.size) {
            val termek = fizetgrid.get(i)
            // Service is charged only on a positive price, when the product's own szerviz flag is
            // 0 and the rate is nonzero. With elvitelszerviz set to "1", takeaway items are also
            // exempt.
            val bszervizdij_megy = (termek.termekarmod > 0.0 && termek.termekszerviz == 0 && aktszerviz != 0.0 && (elvitelszerviz != "1" || termek.elviteles == 0))
            if (termek.menu_id == null) {
                if (bszervizdij_megy) {
                    val szervizrait = fizetes_hatter_szerviz(termek, this)
                    szervizdij_total += szervizrait
                    termek.szervizdijment = szervizrait
                }
            } else {
                // A menu header row is the one whose menu_id equals its own rendelesid. Its
                // service charge is worked out on the header, then spread over the menu's other
                // rows, and the header itself keeps 0.
                if (termek.menu_id != null && termek.menu_id == termek.rendelesid) {
                    var szervizdij = 0.0
                    termek.szervizdijment = 0.0
                    if (bszervizdij_megy) {
                        szervizdij = fizetes_hatter_szerviz(termek, this)
                        szervizdij_total += szervizdij
                    }

                    for (menufizarany in menuarany) {
                        if (menufizarany.menuid == termek.menu_id) {
                            for (i2 in 0 until fizetgrid.size) {
                                val termek2 = fizetgrid.get(i2)
                                if (i2 != i) {
                                    if (termek2.menu_id != null && termek2.menu_id == termek.menu_id) {
                                        // The last member of the menu takes the remainder instead
                                        // of a proportional share, so the shares always add up to
                                        // the header's charge. For example, a charge of 100 over
                                        // three members of equal price gives 33.33 and 33.33, and
                                        // the last gets 100 - 66.66 = 33.34.
                                        if (i2 == menufizarany.utolsoelem) {
                                            termek2.szervizdijment = Math.Round(
                                                (szervizdij - menufizarany.menuarelkoltve),
                                                2
                                            )
                                        } else {
                                            var arszorzo = termek2.termekarmod
                                            if (arszorzo == 0.0) {
                                                // A zero price becomes 0.000001, so that member's
                                                // share is close to zero but not exactly zero.
                                                arszorzo = 0.000001
                                            }
                                            val reszarany: Double = (Math.Round(
                                                (arszorzo * szervizdij /
                                                        menufizarany.menuteljesar),
                                                App.alappenzkerek
                                            ))

                                            menufizarany.menuarelkoltve += reszarany
                                            termek2.szervizdijment = reszarany
                                        }

                                    }
                                }
                            }
                        }
                    }

                }

            }
        }
        if (szervizdij_total > 0) {
            szervizdij_total = Math.Round(szervizdij_total, App.alappenzkerek, kerek)
            var szervizment = 0.0
            var szervizutolso: Int = -1
            for (i in 0 until fizetgrid.size) {
                // Rows whose charge is exactly 0 are skipped, including menu headers. So the
                // correction can only land on a row that already carries a charge.
                if (fizetgrid.get(i).szervizdijment != 0.0) {
                    szervizment += fizetgrid.get(i).szervizdijment
                    szervizutolso = i
                }
            }
            if (szervizutolso != -1) {
                if (szervizment != szervizdij_total) {
                    val elteres = szervizdij_total - szervizment
                    // After rounding, the gap between the rounded total and the sum of the per-row
                    // charges goes onto the last row that has a nonzero charge. Gaps of 5.0 or
                    // more are left alone. For example, rows of 33.33 + 33.33 + 33.33 against a
                    // total of 100 make the last row 33.34.
                    if (abs(elteres) < 5.0) {
                        fizetgrid.get(szervizutolso).szervizdijment =
                            fizetgrid.get(szervizutolso).szervizdijment + elteres
                    }
                }
            }
        }
        // Without an open work day, nothing is charged or stored.
        val munkanap = App.aktmunkanap
        if (munkanap == -1L) {
            return false
        }
        // Payment method 2 is VIP throughout this method. This sum includes VIP tips.
        val vipfizetes = fizetoeszkozok.filter { b -> b.penznem == 2L }.sumOf { f -> f.osszeg } +
                borravalo.filter { b -> b.penznem == 2L }.sumOf { f -> f.osszeg }
        var vipkedvezmeny = 0.0
        var autovipfizetes = 0
        if (vipfizetes > 0) {
            //Ha VIP vásárlás van akkor csekkoljuk hogy valóban hozzá van-e adva VIP ügyfél ...
            if (viptipus != 0.toLong() || vip_id == -1.toLong()) {
                fizetes_hatter_hibauzenet(App.szava("Nincs VIP kártya hozzáadva! Nem lehetséges a VIP fizetés!"))
                return false
            } else {
                var b: Boolean = false
                adatbazis.ExecuteReader(
                    database,
                    "SELECT IFNULL(festi_customer_id, '') as festi_customer_id, IFNULL(sabee_reservation_code, '') as sabee_reservation_code,  IFNULL(auto_vip_fizet, 0) as auto_vip_fizet FROM vip_ugyfel WHERE ugyfelid = ?",
                    vip_id
                ).use { dr ->
                    while (dr.moveToNext()) {
                        // Only the last row read decides. A customer with either code set cannot
                        // pay by VIP here.
                        b =
                            !(adatbazis.mezo(dr, "festi_customer_id") == "" && adatbazis.mezo(dr, "sabee_reservation_code") == "")
                        autovipfizetes = adatbazis.mezo(dr, "auto_vip_fizet").toDoubleOrNull()?.toInt() ?: 0

                    }
                }
                if (b) {
                    fizetes_hatter_hibauzenet(App.szava("A FestiPay / Sabee VIP fizetés a telefonon nincs."))
                    return false
                }
            }
            val vipegyenleg = App.vipegyenleg(vip_id)
            if (vipegyenleg == null) {
                fizetes_hatter_hibauzenet(App.szava("VIP egyenleg nem elérhető!"))
                return false
            }
            if (vipegyenleg.getVk_points() > 0) {
                // The points discount is capped by the VIP amount in the payment methods. Tips
                // paid by VIP do not count toward this cap.
                vipkedvezmeny = min(
                    vipegyenleg.getVk_points(), fizetoeszkozok.filter { b -> b.penznem == 2L }
                        .sumOf { f -> f.osszeg })
                if (vipkedvezmeny > 0) {
                    val osszegszerukedvezmeny = globals.osszegszerukedvezmeny(fizetgrid, vipkedvezmeny)
                    szamlaosszeg -= osszegszerukedvezmeny
                    var maradekkedvezmeny =
                        vipkedvezmeny - Math.Round(
                            osszegszerukedvezmeny,
                            App.alappenzkerek
                        )
                    if (maradekkedvezmeny > 0.0) {
                        // Discount that the items could not absorb is moved onto the service
                        // charge. The call returns the discount still left, the new service total
                        // and the new bill total, in that order.
                        kedvezmenyszervizdijbol(
                            maradekkedvezmeny,
                            fizetgrid,
                            szervizdij_total,
                            szamlaosszeg
                        ).also {
                            maradekkedvezmeny = it.get(0)
                            szervizdij_total = it.get(1)
                            szamlaosszeg = it.get(2)
                        }
                    }
                    // The discount shrinks to what was actually placed on items and on the service
                    // charge. For example, 300 of points with 250 placed on items, 30 on service
                    // and 20 left over gives a discount of 280.
                    vipkedvezmeny = Math.Round((vipkedvezmeny - maradekkedvezmeny), App.alappenzkerek)
                    var maradekvipkedv = vipkedvezmeny
                    // The placed discount is taken off the VIP payment entries in list order.
                    // Afterwards those entries hold only the part paid from the VIP money balance.
                    for (f in fizetoeszkozok) {
                        if (maradekvipkedv > 0) {
                            if (f.penznem == 2L) {
                                val akt = min(f.osszeg, maradekvipkedv)
                                f.osszeg -= akt
                                maradekvipkedv -= akt
                            }
                        } else {
                            break
                        }
                    }
                } else {
                    vipkedvezmeny = 0.0
                }
            }

            // The VIP amount not covered by points must fit into the money balance plus the limit.
            // The 0.001 margin absorbs floating-point error. For example, a VIP payment of 1000
            // with a 300 discount needs 700, which is rejected against a money balance of 500 and
            // a limit of 100.
            val vipbefizbuntet = vipfizetes - vipkedvezmeny
            if (vipbefizbuntet > 0.001 && vipbefizbuntet > vipegyenleg.getVk_money() + vipegyenleg.getLeemeet() + 0.001) {
                var uzenet =
                    App.szava("Kevés az egyenleg!") + "\n" + App.szava("Pont: ") + Math.ToString(vipegyenleg.getVk_points()) + "\n" + App.szava(
                        "Egyenleg: "
                    ) + Math.ToString(vipegyenleg.getVk_money()) + "\n" + App.szava("Összesen: ") + Math.ToString(
                        vipegyenleg.getEgyenleg()
                    )
                if (vipegyenleg.getLeemeet() > 0) {
                    uzenet += "\n" + App.szava("Limit: ") + Math.ToString(vipegyenleg.getLeemeet())
                }
                fizetes_hatter_hibauzenet(uzenet, vipkedvezmeny > 0.0)
                return false
            }

        }

        // The template check also runs for viptipus 1 without any VIP payment. The first product
        // missing from the template's comma-separated id list aborts the payment.
        if ((vipfizetes > 0) || viptipus == 1.toLong()) {
            if (vip_id != -1.toLong()) {
                var vip_sablon_id = 0L
                var vip_sablon_termek_id: List<String>? = null
                adatbazis.ExecuteReader(
                    database,
                    "select IFNULL(vip_ugyfel.vip_sablon_id, 0) as vip_sablon_id, IFNULL(vip_sablon.termek_id, '') as termek_id FROM vip_ugyfel  LEFT JOIN vip_sablon ON vip_sablon.vipsablonid = vip_ugyfel.vip_sablon_id WHERE vip_ugyfel.ugyfelid = ?",
                    vip_id
                )
                    .use { dr ->
                        while (dr.moveToNext()) {
                            vip_sablon_id = adatbazis.mezo(dr, "vip_sablon_id").toDoubleOrNull()?.toLong() ?: 0L
                            vip_sablon_termek_id = adatbazis.mezo(dr, "termek_id").split(',')
                        }
                    }
                val sablontermekek = vip_sablon_termek_id
                if (vip_sablon_id != 0L && sablontermekek != null) {
                    for (d in fizetgrid) {
                        if (!(sablontermekek.contains(d.termekid.toString()))) {
                            if (viptipus == 1.toLong()) {
                                fizetes_hatter_hibauzenet(
                                    d.termeknev + " " + App.szava(
                                        "termék nem üthető személyzeti fogyasztásra!"
                                    ), vipkedvezmeny > 0.0
                                )
                            } else {
                                fizetes_hatter_hibauzenet(
                                    d.termeknev + " " + App.szava(
                                        "terméket nem lehet VIP kártyával fizetni!"
                                    ), vipkedvezmeny > 0.0
                                )
                            }
                            return false
                        }
                    }
                }

            }

        }

        // This adds up what goes to the card terminal. Method 1 always counts. Other nonzero
        // methods count only when saltpayvisa is "2" and the method's fpatkuld is 1. Method 0
        // never counts.
        var saltpayvanfizetes = 0.0
        for (f2 in fizetoeszkozok) {
            if (f2.penznem != 0.toLong()) {
                when (f2.penznem) {
                    1.toLong() -> {
                        saltpayvanfizetes = saltpayvanfizetes + f2.osszeg
                    }
                    else -> {
                        if (getB().ertek("saltpayvisa") == "2") {
                            adatbazis.ExecuteReader(
                                database,
                                "SELECT IFNULL(fpatkuld, 0) as fpatkuld FROM fizetoeszkoz WHERE fizetoeszkozid = ?",
                                f2.penznem
                            )
                                .use { dr ->
                                    while (dr.moveToNext()) {
                                        f2.fpatkuld = (adatbazis.mezo(dr, "fpatkuld").toDoubleOrNull()?.toInt() ?: 0).toShort()
                                    }
                                }

                            if (f2.fpatkuld == 1.toShort()) {
                                saltpayvanfizetes = saltpayvanfizetes + f2.osszeg
                                // Tip rows paid with the same method are flagged too, so the tip
                                // loop below counts them.
                                for (f3 in borravalo) {
                                    if (f3.penznem == f2.penznem) {
                                        f3.fpatkuld = 1
                                    }
                                }

                            }
                        }
                    }
                }
            }

        }

        for (f2 in borravalo) {
            if (f2.penznem == 1.toLong()) {
                saltpayvanfizetes = saltpayvanfizetes + f2.osszeg;
            } else if (f2.penznem != 0.toLong()) {
                if (getB().ertek("saltpayvisa") == "2") {
                    adatbazis.ExecuteReader(
                        database,
                        "SELECT IFNULL(fpatkuld, 0) as fpatkuld FROM fizetoeszkoz WHERE fizetoeszkozid = ?",
                        f2.penznem
                    )
                        .use { dr ->
                            while (dr.moveToNext()) {
                                // The flag is only ever set to 1 here, never cleared. So a tip
                                // flagged by the payment loop above still counts.
                                if (adatbazis.mezo(dr, "fpatkuld") == "1") {
                                    f2.fpatkuld = 1
                                }
                            }
                        }
                    if (f2.fpatkuld == 1.toShort()) {
                        saltpayvanfizetes = saltpayvanfizetes + f2.osszeg;
                    }
                }
            }
        }

        var fPtran_univ = ""
        var hPtran_univ = ""
        var fizvalasz_univ: vivovalasz? = null

        if (getB().pos_csatlakoztatva) {
            // The terminal is charged only when a POS is connected, the amount is positive and
            // fizetve is 0. A failed charge returns before anything is stored, and the terminal's
            // reply can change visszajaro.
            if (saltpayvanfizetes > 0 && fizetve == 0) {
                if (getB().ertek("saltpayvisa") == "2") {
                    val fizetesvalasz =
                        fizetesmodok.teyav2fizet(saltpayvanfizetes, fizetoeszkozok, borravalo, this,
                            "", "", null, visszajaro)

                    if (fizetesvalasz.getSiker() == 0) {
                        return false
                    }
                    fPtran_univ = fizetesvalasz.getFPtran()
                    hPtran_univ = fizetesvalasz.getHPtran()
                    fizvalasz_univ = fizetesvalasz.getFizvalassz()
                    visszajaro = fizetesvalasz.getVisszajaro()

                } else {
                    // Only the Teya link is supported on this device. Any other terminal aborts
                    // the payment.
                    if (masikterminal()) {
                        runOnUiThread {
                            kotlin.run {
                                App.uzenet(
                                    this,
                                    App.szava("A beállított bankkártya terminál a telefonon nem támogatott (csak a Teya poslink)."),
                                    null
                                )
                            }
                        }
                        return false;
                    }
                    fPtran_univ = ""
                    hPtran_univ = ""
                    fizvalasz_univ = null
                }
            }
        }

        // An empty grid gives an empty list, and nothing is stored.
        val nyomtatorendelesidstring = fizetgrid.joinToString(",") { it.rendelesid.toString() }

        if (nyomtatorendelesidstring == "") {
            return false
        }

        var prior_tranzakcioszam_univ = ""

        val penztartipus = getB().ertek("penztartipus")
        val wolttal = fizetoeszkozok.filter { f -> f.penznem == 7L }.sumOf { f -> f.osszeg } +
                borravalo.filter { f -> f.penznem == 7L }.sumOf { f -> f.osszeg }
        // Az automatikus VIP fizetés csak akkor számít, ha minden fizetőeszköz VIP
        val autovipfizetes_mind = if (fizetoeszkozok.all { f -> f.penznem == 2L }) autovipfizetes else 0
        // The register is used only for real users on these register types. It is skipped for
        // viptipus 1, for automatic VIP mode 2 when every method is VIP, for any amount on method
        // 7, and for a zero bill unless the type is 11.
        if (globals.demouser == 0 && (penztartipus == "3" || penztartipus == "6" || penztartipus == "11" || penztartipus == "14" || penztartipus == "15")) {
            if (getB().ertek("vonalkodpenztarport") != "" && viptipus != 1.toLong() && autovipfizetes_mind != 2 && wolttal == 0.0 && (szamlaosszeg != 0.0 || penztartipus == "11")) {

                var rendeles_szam = ""
                var invoiced = 0

                try {
                    adatbazis.ExecuteReader(
                        database,
                        "SELECT IFNULL(rendeles_szam, '') as rendeles_szam, IFNULL(invoiced, 0) as invoiced FROM asztal_rendeles WHERE asztalrendelesid = ?",
                        asztalrendelesid
                    )
                        .use { reader ->
                            if (reader.moveToFirst()) {
                                // The order number and the invoiced flag are taken only when the
                                // stored number is not blank. Otherwise invoiced stays 0.
                                if (adatbazis.mezo(reader, "rendeles_szam").trim() != "") {
                                    rendeles_szam = adatbazis.mezo(reader, "rendeles_szam")
                                    invoiced = adatbazis.mezo(reader, "invoiced").toDoubleOrNull()?.toInt() ?: 0
                                }
                            }
                        }
                } catch (ex: Exception) {
                    globals.hiba(ex.message + globals.stacktrace(ex))
                }
                val belsoszamlagrid = termekgridtype_alap()

                belsoszamlagrid.termekek.addAll(fizetgrid)
                try {
                    var afabontas = TableGlobals.afabontas(
                        fizetgrid,
                        aktszerviz,
                        szervizdij_total,
                        0,
                        App.alappenzkerek,
                        getB().ertek("szernev"),
                        getB().ertek("szervizafa"),
                        getB().ertek("elvitelszerviz")
                    )
                    if (afabontas == null) {
                        afabontas = mutableListOf()
                    }

                    val asztnev = if (asztal_id >= 0) asztalnev else ""

                    var megcirpt = true

                    // The register sale is repeated until it succeeds. The payment stops only when
                    // the register reports that no retry is allowed. A nonzero invoiced flag skips
                    // the sale altogether.
                    while (megcirpt && invoiced == 0) {
                        var valasz: prioreladasvalasztype
                        if (penztartipus == "14" || penztartipus == "15") {
                            // The invoice number sent to the register is the counter plus one.
                            // That is the same value used for the rendeles_szamlak id further
                            // down, because nothing between here and there changes that counter.
                            // Type 15 then fetches the register's receipt lines and prints them.
                            valasz = epriorcash.eladas(belsoszamlagrid, fizetoeszkozok, afabontas, szamlaosszeg, rendeles_szam, kerekitesosszeg0, 0.0,
                                asztnev, 0, borravalo, 0.0, fizvalasz_univ, visszajaro, (globals.forgalommezok?.rendeles_szamlak ?: 0L) + 1L, null,
                                if (penztartipus != "15") 1 else 0, 0)
                            if (penztartipus == "15") {
                                val print = epriorcash.tranzlekeres()
                                if (print != null) {
                                    globals.prior_uzenetnyomtatas_feldolgoz(print.ut("Data", "RequestLine1", "ReceiptData",  "Items", "ContentItem", "Content"))
                                }
                            }
                        } else {
                            valasz = priorcash.eladas(belsoszamlagrid, fizetoeszkozok, afabontas, szamlaosszeg, rendeles_szam, kerekitesosszeg0, 0.0,
                                asztnev, 0, borravalo, 0.0, fizvalasz_univ, visszajaro, (globals.forgalommezok?.rendeles_szamlak ?: 0L) + 1L, null, 0)
                        }
                        if (valasz.getSiker() == 1) {
                            megcirpt = false
                            prior_tranzakcioszam_univ = valasz.getTranszam()
                        } else if (valasz.getUjra() == 0) {
                            return false
                        }
                    }
                    // The buyer data is cleared after the sale, so it does not carry into a later
                    // sale.
                    priorszamlaadatok.adoszam = ""
                    priorszamlaadatok.nev = ""
                    priorszamlaadatok.varos = ""
                    priorszamlaadatok.utca = ""
                    priorszamlaadatok.hazszam = ""
                    priorszamlaadatok.ira = ""
                    priorszamlaadatok.megjegyzes = ""
                } finally {
                    // This detaches the temporary grid's listener from every shared product, also
                    // when the register call throws.
                    belsoszamlagrid.termekek.forEach{ x -> x.korchange.remove(belsoszamlagrid.korchangefigyelo) }
                }
            }
        }

        konyhanyomtato.konyhanyomtato(this, asztalrendelesid, nyomtatorendelesidstring, false, false, asztalnev, false, asztal_id, minkor)

        // This abort happens after the register sale and the kitchen print.
        val forgalommezok = globals.forgalommezok
        if (forgalommezok == null) {
            return false
        }

        var reprint_asztalrendelesid = asztalrendelesid

        // On a partial payment, the order row is copied to a new id, one above the counter. The
        // paid items and their modifiers move to it, and the new id becomes the order every later
        // row refers to.
        if (reszfizetes == 1) {
            reprint_asztalrendelesid = forgalommezok.asztal_rendeles + 1
            val rendelesek = ArrayList<String>()
            adatbazis.ExecuteReader(database, "PRAGMA table_info(asztal_rendeles)")
                .use { reader ->
                    while (reader.moveToNext()) {
                        rendelesek.add(adatbazis.mezo(reader, "name"))
                    }
                }
            val vrendelesek =
                rendelesek.map { erekaztable -> if (erekaztable == "asztalrendelesid") "?" else if (erekaztable == "syncfel") "NULL" else if (erekaztable == "reszfizetes") "1" else if (erekaztable == "gep_id") App.gepid.toString() else if (erekaztable == "helyszin_id") App.helyszin.toString() else if (erekaztable == "elonyugta_nyomdb") "NULL" else if (erekaztable == "rendeles_user_id") globals.userid.toString() else erekaztable }
            database.beginTransaction()
            try {
                adatbazis.ExecuteNonQuery(
                    database,
                    "INSERT INTO asztal_rendeles (" + rendelesek.joinToString(
                        ","
                    ) + ") SELECT " + vrendelesek.joinToString(",") + " FROM asztal_rendeles WHERE asztalrendelesid = ?",
                    reprint_asztalrendelesid, asztalrendelesid
                )
                database.execSQL("UPDATE szinkron SET asztal_rendeles = '" + (reprint_asztalrendelesid).toString() + "'")
                for (t in fizetgrid) {
                    adatbazis.ExecuteNonQuery(
                        database,
                        "UPDATE rendeles SET " + syncfelcase + ", asztal_rendeles_id = ? WHERE storno_id is null AND rendelesid = ?",
                        reprint_asztalrendelesid, t.rendelesid
                    )
                    adatbazis.ExecuteNonQuery(
                        database,
                        "UPDATE rendeles_modositok SET " + syncfelcase + ", asztal_rendeles_id = ? WHERE rendeles_id = ?",
                        reprint_asztalrendelesid, t.rendelesid
                    )
                }
                adatbazis.ExecuteNonQuery(
                    database,
                    "UPDATE asztal_rendeles SET " + syncfelcase + " WHERE asztalrendelesid = ?",
                    asztalrendelesid
                )

                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            // The in-memory counter is updated only after the copy has committed.
            forgalommezok.asztal_rendeles = reprint_asztalrendelesid
        }

        val rendeles_szamlak = forgalommezok.rendeles_szamlak + 1
        // The invoice id is the counter plus one.
        forgalommezok.rendeles_szamlak += 1
        var vipszerver_nemelerheto = false
        var jovairas = 0.0
        var afalista: List<afabonttype> = emptyList()
        var fizetoeszkozszoveg = ""
        database.beginTransaction()

        try {
            // VIP pontból adott kedvezmény rögzítése
            if (vipfizetes > 0 && vipkedvezmeny > 0) {
                val globtranzakcioinserttype = tranzakcioinserttype()
                globtranzakcioinserttype.setUgyfel_id(vip_id)
                globtranzakcioinserttype.setAsztalrendeles_id(reprint_asztalrendelesid)
                globtranzakcioinserttype.setOsszeg(vipkedvezmeny)
                globtranzakcioinserttype.setVt_penznem(2)
                globtranzakcioinserttype.setVt_munkanap_id(munkanap)
                globtranzakcioinserttype.setTranzakcio_tipus(9)
                if (App.tranzakcioinsert(globtranzakcioinserttype, database) == -1) {
                    fizetes_hatter_hibauzenet(App.szava("VIP fizetés hiba"), true)
                    return false
                }
            }
            //Felhasználó 3-as tranzakciótípusa...
            val celbval: Double = Math.Round(vipfizetes - vipkedvezmeny, App.alappenzkerek)
            if (vipfizetes > 0 && celbval > 0.0) {
                val globtranzakcioinserttype = tranzakcioinserttype()
                globtranzakcioinserttype.setUgyfel_id(vip_id)
                globtranzakcioinserttype.setAsztalrendeles_id(reprint_asztalrendelesid)
                globtranzakcioinserttype.setOsszeg(celbval)
                globtranzakcioinserttype.setVt_penznem(2)
                if (autovipfizetes == 2) {
                    globtranzakcioinserttype.setKiegyenlitendo(1)
                }
                globtranzakcioinserttype.setVt_munkanap_id(munkanap)
                globtranzakcioinserttype.setTranzakcio_tipus(3)
                val eredmeny = App.tranzakcioinsert(globtranzakcioinserttype, database)
                if (eredmeny == -1) {
                    fizetes_hatter_hibauzenet(App.szava("VIP fizetés hiba"), vipkedvezmeny > 0.0)
                    return false
                }
                // 0: elmentve, de a VIP szerver nem érhető el
                if (eredmeny == 0) {
                    vipszerver_nemelerheto = true
                }
            }
            // The service split above added to menuarelkoltve on the earlier list. This price
            // split works on the list returned here.
            val menuarany = globals.getmenuarany(fizetgrid)
            val kdsrendeles = getB().kdskibe == 1 && (getB().kds != null)
            var kds_nemprintkell_termek_id: List<String>? = null
            if (kdsrendeles) {
                val kds_nemprintkell_termek_id_string =
                    adatbazis.ExecuteScalar(
                        database,
                        "SELECT termek_id FROM printer_sablon WHERE printersablonid = ?",
                        getB().kds
                    )
                kds_nemprintkell_termek_id = (kds_nemprintkell_termek_id_string ?: "").split(',').toList()
            }

            val printabletable = StringBuilder()
            for (i in 0 until fizetgrid.size) {
                val termek = fizetgrid.get(i)
                // A nonempty tarifa also overwrites termek_ar with teljesar. Parameters are added
                // in the same order as their placeholders.
                val bteljesar_megy = termek.tarifa != ""
                var nyomokds: Int? = 1
                // Products listed in the KDS printer template are stored with kds_kiadva NULL. All
                // others get 1.
                if (kds_nemprintkell_termek_id != null && kds_nemprintkell_termek_id.contains(termek.termekid.toString())) {
                    nyomokds = null
                }
                var fizettar = termek.termekarmod
                var menudarab: Double? = null
                if (termek.menu_id != null) {
                    if (termek.menu_id != termek.rendelesid) {
                        var arszorzo = termek.termekarmod
                        if (arszorzo == 0.0) {
                            arszorzo = 0.000001
                        }

                        for (menufizarany in menuarany) {
                            if (menufizarany.menuid == termek.menu_id) {
                                if (i == menufizarany.utolsoelem) {
                                    // The last member of a menu takes whatever is left of
                                    // fomenuar, so the member prices add up exactly to the menu
                                    // price. For example, a menu at 1000 with members listed at
                                    // 200, 200 and 200 (menuteljesar 600), rounded to 0 decimals,
                                    // gives 333, 333 and then 334.
                                    fizettar = (menufizarany.fomenuar - menufizarany.menuarelkoltve)
                                    menudarab = menufizarany.fomenudarab
                                } else {
                                    fizettar = Math.Round(
                                        (menufizarany.fomenuar * arszorzo / menufizarany.menuteljesar),
                                        App.alappenzkerek
                                    )

                                    menufizarany.menuarelkoltve += fizettar
                                    menudarab = menufizarany.fomenudarab
                                }
                            }
                        }
                    }
                }
                val sqlparams =
                    ArrayList<Any?>()

                // The value 1000 in fizetve marks the row as paid. Voided rows, those with
                // storno_id set, are never touched.
                var sqlutasitas = "UPDATE rendeles SET szerviz_ertek = ?, " + syncfelcase + ", fizetve = 1000, "
                if (bteljesar_megy) {
                    sqlutasitas += "termek_ar = ?, "
                    sqlparams.add(termek.szervizdijment)
                    sqlparams.add(termek.teljesar)
                } else {
                    sqlparams.add(termek.szervizdijment)
                }
                sqlutasitas += " fizetett_ar = ?, nyomt = 1, kds_kiadva = ?, menu_db = ? WHERE storno_id is null AND rendelesid = ?"
                sqlparams.add(fizettar)
                sqlparams.add(nyomokds) //kds
                sqlparams.add(menudarab)
                sqlparams.add(termek.rendelesid)
                var rar = adatbazis.ExecuteNonQuery(database, sqlutasitas, *sqlparams.toTypedArray())
                // A row that did not update is only logged. The payment is not stopped.
                if (rar == 0) {
                    //Probléma lehet
                    globals.hiba("SZAMLAINSERT " + sqlutasitas)
                }
            }

            var nullaforintos = getB().ertek("nullaforintos") == "1";

            var szervizdijsszesen = 0.0;

            for (termekindex in 0 until fizetgrid.size) {
                val termek = fizetgrid[termekindex]
                var menufix = termek.menu_id != null && termek.menu_id != termek.rendelesid

                if (!menufix) {
                    // Menu members are left out of this sum. Each other row adds round(full price
                    // × qty) - round(discounted price × qty). For example, 1000 against 900 with a
                    // quantity of 2 adds 200.
                    szervizdijsszesen += Math.Round(termek.teljesarmod * termek.termekdarab, App.alappenzkerek, kerek) - Math.Round(termek.termekarmod * termek.termekdarab, App.alappenzkerek, kerek)
                }

                var menu_valasztek = "";
                if (termek.menu_id != null) {
                    menu_valasztek = termek.menu_id.toString();
                }


                // Zero-priced lines are printed only when nullaforintos is "1".
                if (nullaforintos || (termek.teljesarmod != 0.0)) {
                    printabletable.append(menu_valasztek + "~" + Math.ToString(termek.termekdarab) + "x~100~" + Math.ToString(Math.Round(termek.teljesarmod, 2, kerek)) + "~" + App.ekezetconvert_vissza(termek.termeknev) + " " + App.ekezetconvert_vissza(termek.kiszerelesnev) + "\r\n");
                    for (y in 0 until termek.modositok.size) {
                        val modid = termek.modositok[y];
                        if (modid.getModosito_tipus() == 1) {
                            var valamennyi = modid.getModosito_darab() * modid.getModosito_mennyiseg();
                            if (valamennyi > 0.0) {
                                printabletable.append("~" + Math.ToString(valamennyi) + "x~100~" + "~" + "   " + Math.ToString(valamennyi) + " " + termek.kiszerelesnev + " " + modid.getModosito_nev() + " (" + Math.ToString(Math.Round(valamennyi * termek.teljesarmod, App.alappenzkerek)) + ")\r\n");
                            }
                        } else {

                            if (modid.getModosito_teljesar() != 0.0) {
                                printabletable.append("~" + Math.ToString((modid.getModosito_darab() * termek.termekdarab)) + "x~100~" + "~" + "   " + App.ekezetconvert_vissza(modid.getModosito_nev()) + " (" + Math.ToString(modid.getModosito_teljesar()) + ")\r\n");
                            }
                        }
                    }
                }
            }

            val ossz_kedvezmeny_szamla = Math.Round(szervizdijsszesen, App.alappenzkerek, kerek)

            if (ossz_kedvezmeny_szamla > 0) {
                var kedvezmenynev = "";
                try {
                    adatbazis.ExecuteReader(database, "SELECT kedvezmeny_nev FROM asztal_rendeles JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid WHERE kedvezmeny_id IS NOT null AND asztalrendelesid = ?", asztalrendelesid).use { dr5 ->
                        while (dr5.moveToNext()) {
                            kedvezmenynev = App.ekezetconvert_vissza(adatbazis.mezo(dr5, "kedvezmeny_nev"));
                        }
                    }
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }

                // The discount total is printed as one negative line, with the discount's name
                // when the order has one.
                printabletable.append("~~100~" + Math.ToString(-1 * ossz_kedvezmeny_szamla) + "~" + App.ekezetconvert_vissza(App.szava("Kedvezmény")) + (if (kedvezmenynev != "") " (" + kedvezmenynev + ")" else "") + "\r\n");
            }




            if (szervizdij_total > 0.0 && getB().ertek("szervizdijszamlatetel") == "1") {
                printabletable.append("~~100~" + Math.ToString(szervizdij_total) + "~" + App.ekezetconvert_vissza(getB().ertek("szernev")) + " " + Math.ToString(aktszerviz) + "%\r\n");
            }

            var printable = printabletable.toString()


            // One trailing CR and LF are trimmed from the receipt text.
            if (printable.length > 2) {
                if (printable.endsWith("\n")) {
                    printable = printable.substring(0, printable.length - 1)
                }
                if (printable.endsWith("\r")) {
                    printable = printable.substring(0, printable.length - 1)
                }
            }

            val osszevont = (getB().ertek("afaosszevonas") == "1")


            // The merged breakdown, controlled by afaosszevonas, feeds the stored text and the
            // printout. The unmerged one below feeds the rendeles_szamlak_afa rows. A null
            // breakdown throws, which rolls the transaction back.
            val afapar = TableGlobals.get_afalist_uj(
                database,
                fizetgrid, aktszerviz,
                szervizdij_total, (if (osszevont) 1 else 0), "", 0.0, getB().ertek("szernev"), getB().ertek("szervizafa"),
                getB().ertek("futardijmegnevezes"), elvitelszerviz
            ) ?: throw IllegalStateException("afabontas")
            val afainfo = afapar.second
            afalista = afapar.first
            val afabontas2 = TableGlobals.get_afalist_uj(database, fizetgrid, aktszerviz, szervizdij_total, 0, "", 0.0, getB().ertek("szernev"), getB().ertek("szervizafa"), getB().ertek("futardijmegnevezes"), elvitelszerviz)?.first
                ?: throw IllegalStateException("afabontas")

            var nyomtato_fizetes = ""
            // Összesen is the bill without the rounding, and Fizetendő is the bill itself. For
            // example, a bill of 1000 with rounding of -2 prints 1002, -2 and 1000.
            nyomtato_fizetes = App.ekezetconvert_vissza(globals.szamformaz(Math.Round(szamlaosszeg - kerekitesosszeg0, App.alappenzkerek, kerek)) + App.alappenznem) + "|" + App.ekezetconvert_vissza(App.szava("Összesen:"))
            if (kerekitesosszeg0 != 0.0) {
                nyomtato_fizetes += "\r\n" + App.ekezetconvert_vissza(globals.szamformaz(Math.Round(kerekitesosszeg0, App.alappenzkerek, kerek)) + App.alappenznem) + "|" + App.ekezetconvert_vissza(App.szava("Kerekítés:"))
            }

            nyomtato_fizetes = nyomtato_fizetes + "\r\n" + App.ekezetconvert_vissza(globals.szamformaz(Math.Round(szamlaosszeg, App.alappenzkerek, kerek)) + App.alappenznem) + "|" + App.ekezetconvert_vissza(App.szava("Fizetendő:"));
            var eurar = App.euroar;
            // The euro line appears only when a rate is set and the gyorsgomb list contains "3".
            if (eurar != null && getB().ertek("gyorsgomb").split(',').contains("3")) {
                nyomtato_fizetes += "\r\n" + "(" + App.ekezetconvert_vissza(globals.szamformaz(Math.Round(szamlaosszeg / eurar, 2, kerek)) + " Eu)|");
            }

            if (getB().ertek("szamla_penznem") == "1") {
                if (fizetoeszkozok.count() > 0) {
                    fizetoeszkozszoveg = App.szava("Fizetve:") + "\n";
                    for (f4 in fizetoeszkozok) {
                        adatbazis.ExecuteReader(database, "SELECT hosszunev, rovidnev FROM fizetoeszkoz WHERE fizetoeszkozid = ?", f4.penznem).use { dr ->
                            if (dr.moveToFirst()) {
                                fizetoeszkozszoveg += "   " + App.ekezetconvert(adatbazis.mezo(dr, "hosszunev")) + ": " + globals.szamformaz(f4.osszeg) + " " + App.ekezetconvert(adatbazis.mezo(dr, "rovidnev")) + "\n";
                            }
                        }
                    }
                }
            }

            if (getB().ertek("szamla_bor") == "1") {
                if (borravalo.count() > 0) {
                    // When visszajaro is nonzero, this list is labelled as change instead of tips.
                    fizetoeszkozszoveg += (if (visszajaro == 0) App.szava("Borravaló:") else App.szava("Visszajáró:")) + "\n";
                    for (f4 in borravalo) {
                        // Method 3 is shown under method 0's names, with the amount converted by
                        // arfolyam and rounded half to even to 0 decimals. For example, 10 at a
                        // rate of 400 shows as 4000.
                        var eu = f4.penznem == 3L;
                        adatbazis.ExecuteReader(database, "SELECT hosszunev, rovidnev FROM fizetoeszkoz WHERE fizetoeszkozid = ?", if (eu) 0L else f4.penznem).use { dr ->
                            if (dr.moveToFirst()) {
                                fizetoeszkozszoveg += "   " + App.ekezetconvert(adatbazis.mezo(dr, "hosszunev")) + ": " + globals.szamformaz(if (eu) Math.Round(f4.osszeg * f4.arfolyam, 0, MidpointRounding.ToEven) else f4.osszeg) + " " + App.ekezetconvert(adatbazis.mezo(dr, "rovidnev")) + "\n";
                            }
                        }

                    }
                }
            }

            // pczlevel is 3 for a VIP payment in automatic VIP mode 2, 10 for the demo user, and
            // null otherwise.
            val pczlevel: Int? = if (vipfizetes > 0.0 && autovipfizetes == 2) 3 else if (globals.demouser == 1) 10 else null

            adatbazis.ExecuteNonQuery(
                database,
                "INSERT INTO rendeles_szamlak (szamlakid, sz_asztal_rendeles_id, nyomtatkep, afabontas, helyszin_id, gep_id, user_id, munkanap_id, datum, szamla_vegosszeg, fp_tranzakcioszam, okeoke_tranzakcioszam, hp_tranzakcioszam, prior_tranzakcioszam, vegossz, fizetoeszkozok, roomguest, roomnumber, szamla_kerekites, nktakrsz, jegyszamla, otp_tranzakcioszam) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                rendeles_szamlak, reprint_asztalrendelesid, printable, afainfo, App.helyszin, App.gepid,
                globals.userid, munkanap, globals.curtime(), Math.Round(szamlaosszeg, App.alappenzkerek),
                if (fPtran_univ == "") null else fPtran_univ, null, if (hPtran_univ == "") null else hPtran_univ,
                if (prior_tranzakcioszam_univ == "") null else prior_tranzakcioszam_univ, nyomtato_fizetes,
                if (fizetoeszkozszoveg == "") null else App.ekezetconvert_vissza(fizetoeszkozszoveg), null, null,
                kerekitesosszeg0, pczlevel, 0, null
            )

            // The sync table gets the larger of the counter and the new id.
            database.execSQL("UPDATE szinkron SET rendeles_szamlak = '" + max(forgalommezok.rendeles_szamlak, rendeles_szamlak) + "'")


            // VAT row ids continue from the counter. The counter is moved ahead by the row count
            // first, so inc ends on the same value.
            var inc = forgalommezok.rendeles_szamlak_afa


            forgalommezok.rendeles_szamlak_afa += afabontas2.size



            for (afabontas in afabontas2) {
                inc += 1
                adatbazis.ExecuteNonQuery(database, "INSERT INTO rendeles_szamlak_afa (szamlakafaid, szamla_afaszamlakid, szamla_afaasztalrendelesid, szamla_afaid, szamla_afa_tipus, szamla_afa_osszeg, szamla_afa_ertek) VALUES (?, ?, ?, ?, ?, ?, ?)", inc, rendeles_szamlak, reprint_asztalrendelesid, if (afabontas.getSzervizdije() != 0) null else afabontas.getAfaid(), if (afabontas.getSzervizdije() != 0) afabontas.getSzervizdije() else 0, afabontas.getBrutto(), afabontas.getAfa_ertek());
            }

            database.execSQL("UPDATE szinkron SET rendeles_szamlak_afa = '" + max(forgalommezok.rendeles_szamlak_afa, inc) + "'")

            //naplózás fruit_log
            try {
                val naplo = fruitlogtype()
                naplo.setHivatkozas_id(reprint_asztalrendelesid);
                naplo.setAsztal_id(asztal_id);
                naplo.setTipus(if (reszfizetes == 1) "reszfizetes" else "fizetes");
                naplo.setField1(Math.ToString(szamlaosszeg));
                naplo.setField2(rendeles_szamlak.toString());
                App.fruigloginsert(naplo, database);
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e));
            }
            val asztrendszam = forgalommezok.asztal_rendeles_szamlak + 1L
            forgalommezok.asztal_rendeles_szamlak += 1
            adatbazis.ExecuteNonQuery(
                database,
                "INSERT INTO asztal_rendeles_szamlak (asztrend_szamlak, x_asztal_rendeles_id, x_rendeles_szamlak_id) VALUES (?, ?, ?)",
                asztrendszam,
                reprint_asztalrendelesid,
                rendeles_szamlak
            )
            database.execSQL("UPDATE szinkron SET asztal_rendeles_szamlak = '" + max(forgalommezok.asztal_rendeles_szamlak, asztrendszam) + "'")

            // VIP jóváírás a nem VIP-pel fizetett rész után
            if (viptipus == 0L && vip_id != -1L) {
                // The credit is earned on the bill minus the VIP money part. The percentage
                // accepts a comma as decimal mark. For example, a bill of 10000 with 2000 paid
                // from VIP money at 5% credits 400.
                val jovairasalap = szamlaosszeg - (if (vipfizetes > 0.0 && celbval > 0.0) celbval else 0.0)
                var jovairas_szazalek = 0.0
                adatbazis.ExecuteReader(
                    database,
                    "SELECT IFNULL(vip_ugyfel.jovairas, 0) as jovairas FROM vip_ugyfel WHERE vip_ugyfel.ugyfelid = ?",
                    vip_id
                ).use { dr ->
                    jovairas_szazalek = if (dr.moveToFirst()) {
                        adatbazis.mezo(dr, "jovairas").replace(',', '.').toDoubleOrNull() ?: 0.0
                    } else {
                        0.0
                    }
                }
                if (jovairas_szazalek > 0.0) {
                    val jovairasosszeg = Math.Round(jovairasalap * (jovairas_szazalek / 100), App.alappenzkerek)
                    if (jovairasosszeg > 0.0) {
                        val jovairastranzakcio = tranzakcioinserttype()
                        jovairastranzakcio.setUgyfel_id(vip_id)
                        jovairastranzakcio.setAsztalrendeles_id(reprint_asztalrendelesid)
                        jovairastranzakcio.setOsszeg(jovairasosszeg)
                        jovairastranzakcio.setVt_penznem(0L)
                        jovairastranzakcio.setVt_munkanap_id(munkanap)
                        jovairastranzakcio.setTranzakcio_tipus(5)
                        // The result of this insert is not checked.
                        App.tranzakcioinsert(jovairastranzakcio, database)
                        jovairas = jovairasosszeg
                    }
                }
            }

            // viptipus 1 records no payment rows.
            if (viptipus != 1L) {
                var rendeles_kifizetes = forgalommezok.rendeles_kifizetes
                for (f in fizetoeszkozok) {
                    rendeles_kifizetes += 1
                    val tranzakcioszam = f.tranzakcioszam
                    adatbazis.ExecuteNonQuery(
                        database,
                        "INSERT INTO rendeles_kifizetes (rendkifid, rendkifiz_osszeg, penznem, asztal_rendeles_id, gep_id, rendeles_kifizetes_datum, user_id, szamlak_id, rk_transzam) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        rendeles_kifizetes, f.osszeg, f.penznem, reprint_asztalrendelesid, App.gepid,
                        globals.curtime(), globals.userid, rendeles_szamlak,
                        if (tranzakcioszam == null || tranzakcioszam == "") null else tranzakcioszam
                    )
                }
                database.execSQL("UPDATE szinkron SET rendeles_kifizetes = '" + rendeles_kifizetes + "'")
                forgalommezok.rendeles_kifizetes = rendeles_kifizetes
            }

            // Tip rows are written only when visszajaro is 0.
            if (visszajaro == 0 && borravalo.isNotEmpty()) {
                var borravaloid = forgalommezok.borravalo
                for (f in borravalo) {
                    borravaloid += 1
                    adatbazis.ExecuteNonQuery(
                        database,
                        "INSERT INTO borravalo (borravaloid, borravalo_osszeg, penznem, asztal_rendeles_id, gep_id, user_id, szamlak_id) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        borravaloid, f.osszeg, f.penznem, reprint_asztalrendelesid, App.gepid, globals.userid,
                        rendeles_szamlak
                    )
                }
                database.execSQL("UPDATE szinkron SET borravalo = '" + borravaloid + "'")
                forgalommezok.borravalo = borravaloid
            }

            // Status 2 closes the order row, which is the copy when this is a partial payment.
            adatbazis.ExecuteNonQuery(
                database,
                "UPDATE asztal_rendeles SET hazhoz_szamlacim = ?, munkanap_id = ?, zaras_osszeg = ?, status = 2, vegeido = ?, " + syncfelcase + " WHERE asztalrendelesid = ?",
                null, munkanap, szamlaosszeg, globals.curtime(), reprint_asztalrendelesid
            )

            // The closing log entry is written only for a full payment.
            if (reszfizetes == 0) {
                try {
                    val naplo = fruitlogtype()
                    naplo.setHivatkozas_id(reprint_asztalrendelesid)
                    naplo.setAsztal_id(asztal_id)
                    naplo.setTipus("zaras")
                    naplo.setField1(rendeles_szamlak.toString())
                    naplo.setField2("fizetes")
                    App.fruigloginsert(naplo, database)
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        if (vipszerver_nemelerheto) {
            runOnUiThread {
                App.uzenet(
                    this,
                    App.szava("Tranzakció mentve, de a VIP szerver nem elérhető, az egyenleg később fog frissülni!"),
                    null
                )
            }
        }

        var borravalo_osszesen = 0.0
        for (f in borravalo) {
            // The tip total is converted with each row's arfolyam.
            borravalo_osszesen += f.osszeg * f.arfolyam
        }

        // When elonyugtaszamla is "0" and a pre-receipt has already been printed, the invoice is
        // saved but not printed, and the payment still counts as done.
        if (getB().ertek("elonyugtaszamla") == "0") {
            val elonyugta_nyomdb = adatbazis.ExecuteScalar(
                database,
                "SELECT IFNULL(elonyugta_nyomdb, 0) FROM asztal_rendeles WHERE asztalrendelesid = ?",
                reprint_asztalrendelesid
            )
            if ((elonyugta_nyomdb?.toDoubleOrNull() ?: 0.0) > 0.0) {
                return true
            }
        }

        szamlanyomtatas(
            this, reprint_asztalrendelesid, rendeles_szamlak, database, afalista, fizetgrid, "", fizetoeszkozszoveg,
            kerekitesosszeg0, aktszerviz, borravalo_osszesen, 0, 0, 0, fizetoeszkozok,
            Math.Round(szamlaosszeg, App.alappenzkerek), 0.0, jovairas, visszajaro, szervizdij_total, fizvalasz_univ,
            asztal_id, asztalnev, if (vip_id == -1L) -1L else viptipus, autovipfizetes
        )
        return true
    }

}
