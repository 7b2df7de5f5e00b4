/*
 * Builds the VAT breakdown of an order. afabontas groups item amounts into afabonttype records by
 * VAT rate, and also by VAT id when tipus is 0. It spreads each menu's price over its component
 * rows, works out the service charge, splits it into service records and finally derives net and
 * VAT from each gross total. get_afalist_uj calls afabontas with the app-wide rounding digits,
 * fills in VAT names from the afa table for tipus 0, appends an optional courier-fee record and
 * renders every record as a text line. The menu ratios built in the first pass over the items are
 * changed during the second pass, so the two passes must run in that order.
 */
package hu.ixsavan.fruitmobil.tableload

import android.database.sqlite.SQLiteDatabase

import hu.ixsavan.fruitmobil.App
import hu.ixsavan.fruitmobil.adatbazis

import kotlin.math.abs

/**
 * Singleton holding the VAT breakdown helpers; its properties read App on every access rather than
 * keeping a copy.
 */
object globals {
    // globalis valtozok
    @JvmField
    var alapbontas = 2

    /**
     * Number of decimal digits money is rounded to. get_afalist_uj passes it into afabontas, whose
     * parameter of the same name shadows it there.
     */
    val alappenzkerek : Int
        get() {
            return App.alappenzkerek
        }
    val alappenznem : String
        get() {
            return App.alappenznem
        }

    fun szava(szo: String): String {
        return App.szava(szo)
    }

    /**
     * Forwards an error text to the hiba of the main package; both entry points below pass the
     * exception message followed by its stack trace.
     */
    fun hiba(szoveg: String): Unit {
        hu.ixsavan.fruitmobil.globals.hiba(szoveg)
    }

    /**
     * Rounds x to tizedes decimals, passing the AwayFromZero midpoint mode; the menu split below
     * calls it with 0 to get whole units.
     */
    private fun kerek(x: Double, tizedes: Int): Double {
        return Math.Round(x, tizedes, MidpointRounding.AwayFromZero)
    }

    /**
     * Returns the breakdown list and its text form, or null when afabontas returns null or any
     * step throws. The list in the pair is the list afabontas returned, with the courier record
     * added at its end.
     */
    fun get_afalist_uj(database: SQLiteDatabase, termekek: List<termekgridtyp_alap>, aktszerviz: Double, szervizdij_total: Double?, tipus: Int, afabontass0: String, futardijbrutto: Double, szernev: String, szervizafaa: String, futardijmegnevezes: String, elvitelszerviz: String): Pair<MutableList<afabonttype>, String>? {
        try {
            // The App rounding digits are passed on, so every rounding inside the breakdown uses
            // the configured money precision.
            var listafabontas: MutableList<afabonttype>? = afabontas(termekek, aktszerviz, szervizdij_total, tipus, alappenzkerek, szernev, szervizafaa, elvitelszerviz)
            if (listafabontas == null) return null
            // Only VAT-id grouping needs a name lookup: tipus 1 records already carry a "rate%"
            // name, and service records (szervizdije 1) keep the name afabontas gave them.
            if (tipus == 0) {
                for (afab in listafabontas) {
                    if (afab.szervizdije == 0) {
                        // If several rows come back the last one wins; if none do, the name stays
                        // unset and the text line below writes an empty name.
                        adatbazis.ExecuteReader(database, "SELECT afa_nev FROM afa WHERE afaid = ?", afab.afaid).use { reader ->
                            while (reader.moveToNext()) {
                                val oszlop = reader.getColumnIndex("afa_nev")
                                // A missing or NULL column gives an empty name, so the label is
                                // only the rate in parentheses.
                                afab.afanev = App.ekezetconvert(if (oszlop >= 0 && !reader.isNull(oszlop)) reader.getString(oszlop) else "") + " (" + Math.ToString(afab.afa_ertek) + "%)"
                            }
                        }
                    }
                }
            }

            var s: String = afabontass0

            for (afab in listafabontas) {
                // The separator goes in only before a line that follows existing text, so an empty
                // afabontass0 gives no leading CRLF.
                if (s != "") s += "\r\n"
                // Each line reads name~~net~VAT~gross, with two tildes leaving an empty field
                // after the name.
                s += (afab.afanev ?: "") + "~~" + Math.ToString(afab.netto) + "~" + Math.ToString(afab.afa) + "~" + Math.ToString(afab.brutto)
            }

            // futardij
            if (futardijbrutto != 0.0) {
                // The courier fee is added after afabontas has already derived net and VAT, so it
                // gets its own fixed 27% rate and szervizdije 2; the name lookup above has already
                // run and never sees it.
                var futardij = afabonttype(szernev)
                futardij.szervizdije = 2
                futardij.afa_ertek = 27.0
                // Net is gross divided by 1.27 and rounded to the money precision, and VAT is the
                // remainder; e.g. a gross of 1270 gives net 1000 and VAT 270.
                val futardijnetto = Math.Round(futardijbrutto / 1.27, alappenzkerek)
                val futardijafa = futardijbrutto - futardijnetto

                // The record keeps the name as given, while the text line below runs it through
                // ekezetconvert_vissza.
                futardij.afanev = futardijmegnevezes
                futardij.brutto = futardijbrutto
                futardij.netto = futardijnetto
                futardij.afa = futardijafa
                listafabontas.add(futardij)

                if (s != "") s += "\r\n"
                s += App.ekezetconvert_vissza(futardijmegnevezes) + "~~" + Math.ToString(futardijnetto) + "~" + Math.ToString(futardijafa) + "~" + Math.ToString(futardijbrutto)
            }

            return Pair(listafabontas, s)

        } catch(ex: Exception) {
            // Any failure, the database read included, is reported, and the caller gets null
            // instead of a partial result.
            hiba(ex.message.toString() + hu.ixsavan.fruitmobil.globals.stacktrace(ex))
            return null
        }
    }

    // 0=AFA ID szerint
    fun afabontas(termekek: List<termekgridtyp_alap>, aktszerviz: Double, szervizdij_total: Double?, tipus: Int, alappenzkerek: Int, szernev: String, szervizafaa: String, elvitelszerviz: String): MutableList<afabonttype>? {
        // The result holds one record per group with szervizdije 0, followed by service records
        // with szervizdije 1, all with net and VAT filled in at the end. Null means an exception
        // was caught.
        try {
            // eredmeny sums payable amounts (termekarmod) and is returned. szervizlisták sums full
            // prices (teljesarmod) under the same grouping and is used only as the base for
            // splitting the service charge when no payable group is positive.
            var eredmeny: MutableList<afabonttype> = mutableListOf()
            var szervizlisták: MutableList<afabonttype> = mutableListOf()

            // One ratio record per menu header row. It is built in the first pass and updated
            // while the menu's components are split in the second.
            var menuaranyok = mutableListOf<menuarany>()

            var tetelekszama = termekek.count()
            for (i in 0..tetelekszama - 1) {
                var afat = termekek[i]
                // A header row is one whose menu_id equals its own rendelesid. Its payable and
                // full prices, rounded to the money precision, are the menu totals to spread over
                // the components.
                if (afat.menu_id != null && afat.menu_id == afat.rendelesid) {
                    var menuarany = menuarany()
                    menuarany.menu_id = afat.menu_id!!
                    menuarany.menudarabszam = afat.termekdarab
                    menuarany.menufizetendoosszeg = kerek(afat.termekarmod, alappenzkerek);
                    menuarany.menuteljesar = kerek(afat.teljesarmod, alappenzkerek)

                    var tetelekszama2 = termekek.count()
                    // Counts the other rows of the same menu and sums their full prices as the
                    // base of the proportional split. It also keeps the index of the last such
                    // row, which later absorbs the rounding remainder.
                    for (j in 0..tetelekszama2 - 1) {
                        if (afat.menu_id == termekek[j].menu_id) {
                            if (i != j) {
                                menuarany.menutetelekszama = menuarany.menutetelekszama + 1
                                menuarany.menutetelekosszege = menuarany.menutetelekosszege + termekek[j].teljesarmod

                                menuarany.utolsoelem = j
                            }
                        }
                    }
                    menuaranyok.add(menuarany)
                }
            }

            var szervizosszeg: Double = 0.0

            // A given service total replaces the per-item service calculation; every accrual below
            // requires szervizdij_total to be null.
            if (szervizdij_total != null) {
                szervizosszeg = szervizdij_total
            }

            var tetelekszama3 = termekek.count()
            for (i in 0..tetelekszama3 - 1) {
                var afat = termekek[i] // termek

                // tetel nelkuli menu fejsora normal tetelkent szamit
                var volt = false
                // volt marks a header without components, which then falls to the normal-item
                // branch and is charged at its own price.
                if ((afat.menu_id != null) && (afat.menu_id == afat.rendelesid)) {
                    for (menu in menuaranyok) {
                        if (afat.menu_id != null && menu.menu_id == afat.menu_id && menu.menutetelekszama == 0) {
                            volt = true
                        }
                    }
                }

                // Rows without menu_id, and headers without components, go to the else branch.
                // Headers with components are dropped inside this branch, so their price reaches
                // the breakdown only through their components.
                if (afat.menu_id != null && !volt) {
                    // a menu fejsora nem kerul a bontasba, csak a menu tetelei
                    if (afat.menu_id != afat.rendelesid) {
                        // The last ratio with this menu_id is used; a component whose header is
                        // absent has no ratio and adds nothing.
                        val fel = menuaranyok.lastOrNull { it.menu_id == afat.menu_id }
                        if (fel != null) {
                            // a menu teljes arat aranyosan osztjuk szet, az utolso tetel kapja a maradekot
                            var elosztottmenusoraracimkevonas: Double
                            // Example: a menu full price of 1500 over two components with full
                            // prices 1000 and 1000 gives a multiplier of 0.75. The first component
                            // gets 750 and the last gets 1500 − 750 = 750. Shares are rounded to
                            // whole units, not to the money precision.
                            if (fel.utolsoelem == i) {
                                elosztottmenusoraracimkevonas = kerek(fel.menuteljesar - fel.eddigfelhasznalt_teljes, 0)
                                fel.eddigfelhasznalt_teljes = fel.eddigfelhasznalt_teljes + elosztottmenusoraracimkevonas
                            } else {
                                // With a zero component total, the menu price is spread evenly,
                                // e.g. 1500 over 3 components gives 500 each. With a zero menu
                                // price, every non-last component gets 0.
                                if ((fel.menutetelekosszege == 0.0 || fel.menuteljesar == 0.0)) {
                                    if ((fel.menutetelekosszege == 0.0) && (fel.menuteljesar != 0.0) && (fel.menutetelekszama != 0)) {
                                        elosztottmenusoraracimkevonas = kerek(fel.menuteljesar / fel.menutetelekszama, 0)
                                        fel.eddigfelhasznalt_teljes = fel.eddigfelhasznalt_teljes + elosztottmenusoraracimkevonas
                                    } else {
                                        elosztottmenusoraracimkevonas = 0.0
                                    }
                                } else {
                                    // abs keeps each share's sign equal to the sign of the
                                    // component's own full price, even when the menu total and the
                                    // component sum differ in sign.
                                    var szorzo = abs(fel.menuteljesar / fel.menutetelekosszege)
                                    elosztottmenusoraracimkevonas = kerek(afat.teljesarmod * szorzo, 0)
                                    fel.eddigfelhasznalt_teljes = fel.eddigfelhasznalt_teljes + elosztottmenusoraracimkevonas
                                }
                            }

                            // ugyanigy a fizetendo osszeget
                            var elosztottmenuosszegvonas: Double
                            // The payable share uses the same proportions of the components' full
                            // prices, so a payable menu amount of 1200 over components of 1000 and
                            // 1000 gives 600 each.
                            if (fel.utolsoelem == i) {
                                elosztottmenuosszegvonas = kerek(fel.menufizetendoosszeg - fel.eddigfelhasznalt, 0)
                                fel.eddigfelhasznalt = fel.eddigfelhasznalt + elosztottmenuosszegvonas
                            } else {
                                if ((fel.menutetelekosszege == 0.0 || fel.menufizetendoosszeg == 0.0)) {
                                    if ((fel.menutetelekosszege == 0.0) && (fel.menufizetendoosszeg != 0.0) && (fel.menutetelekszama != 0)) {
                                        elosztottmenuosszegvonas = kerek(fel.menufizetendoosszeg / fel.menutetelekszama, 0)
                                        fel.eddigfelhasznalt = fel.eddigfelhasznalt + elosztottmenuosszegvonas
                                    } else {
                                        elosztottmenuosszegvonas = 0.0
                                    }
                                } else {
                                    var szorzo = abs(fel.menufizetendoosszeg / fel.menutetelekosszege)
                                    elosztottmenuosszegvonas = kerek(afat.teljesarmod * szorzo, 0)
                                    fel.eddigfelhasznalt = fel.eddigfelhasznalt + elosztottmenuosszegvonas
                                }
                            }

                            // Shares are per menu, so they are multiplied by the header's quantity
                            // rounded to three decimals; the component's own quantity is not used.
                            var sorar = Math.Round(fel.menudarabszam, 3)

                            // Service accrues on positive payable shares, except when takeaway
                            // rows are exempt (elvitelszerviz "1") and this row is takeaway.
                            // Example: share 750, quantity 2 and aktszerviz 10 add 1500 × 10 / 100
                            // = 150.
                            if (elosztottmenuosszegvonas > 0.0 && (elvitelszerviz != "1" || afat.elviteles == 0) && szervizdij_total == null) {
                                szervizosszeg += kerek(elosztottmenuosszegvonas * sorar, alappenzkerek) * aktszerviz / 100
                            }

                            var voltmar = false
                            for (szerviz in eredmeny) {
                                // By operator precedence this reads (same afaid, same rate and
                                // tipus 0) or (same rate and tipus 1); both sides require a
                                // non-service record. Unlike the normal-item branch, drse is not
                                // compared.
                                if (szerviz.afaid == afat.afaid && szerviz.afa_ertek == afat.afa_ertek && szerviz.szervizdije == 0 && tipus == 0 || szerviz.afa_ertek == afat.afa_ertek && szerviz.szervizdije == 0 && tipus == 1) {
                                    szerviz.brutto = szerviz.brutto + kerek((elosztottmenuosszegvonas * sorar), alappenzkerek)
                                    voltmar = true
                                }
                            }

                            // AFA KEZELES
                            for (szerviz in szervizlisták) {
                                // The full-price share goes into the matching full-price group;
                                // this list only gets new records when no payable group matched.
                                if (szerviz.afaid == afat.afaid && szerviz.afa_ertek == afat.afa_ertek && szerviz.szervizdije == 0 && tipus == 0 || szerviz.afa_ertek == afat.afa_ertek && szerviz.szervizdije == 0 && tipus == 1) {
                                    szerviz.brutto = szerviz.brutto + kerek((elosztottmenusoraracimkevonas * sorar), alappenzkerek)
                                }
                            }

                            // A new group starts in a list only with a nonzero amount, so zero
                            // shares leave no empty records.
                            if (!voltmar) {
                                var szervizrekord = afabonttype(szernev)
                                szervizrekord.szervizdije = 0
                                szervizrekord.brutto = kerek(elosztottmenuosszegvonas * sorar, alappenzkerek)
                                szervizrekord.afa_ertek = afat.afa_ertek
                                when (tipus) {
                                    0 -> {
                                        szervizrekord.afaid = afat.afaid
                                    }
                                    1 -> {
                                        // Rate-only groups are named "rate%" here, because
                                        // get_afalist_uj looks up names only for tipus 0.
                                        szervizrekord.afanev = Math.ToString(szervizrekord.afa_ertek) + "%"
                                        szervizrekord.afaid = 0
                                    }
                                }

                                if (szervizrekord.brutto != 0.0) eredmeny.add(szervizrekord)

                                var afarekord = afabonttype(szernev)
                                afarekord.szervizdije = 0
                                afarekord.brutto = kerek(sorar * elosztottmenusoraracimkevonas, alappenzkerek)
                                afarekord.afa_ertek = afat.afa_ertek
                                afarekord.afaid = afat.afaid

                                if (afarekord.brutto != 0.0) szervizlisták.add(afarekord)
                            }
                        }
                    }
                } else {
                    // nezzuk kell-e szervizezni, mert nem menuelem
                    if (afat.termekarmod > 0.0 && afat.termekszerviz == 0 && szervizdij_total == null && (elvitelszerviz != "1" || afat.elviteles == 0)) {
                        // Normal rows accrue service on price × quantity only when termekszerviz
                        // is 0, with the same takeaway and given-total rules as menu components.
                        szervizosszeg += kerek(afat.termekarmod * afat.termekdarab, alappenzkerek) * aktszerviz / 100
                    }

                    var voltmar = false
                    for (foreszerviz in eredmeny) {
                        // Normal rows are also grouped by drse, so rows that differ only in drs
                        // stay in separate records even at the same rate.
                        if (foreszerviz.afaid == afat.afaid && foreszerviz.afa_ertek == afat.afa_ertek && foreszerviz.szervizdije == 0 && foreszerviz.drse == afat.drs && tipus == 0 || foreszerviz.afa_ertek == afat.afa_ertek && foreszerviz.szervizdije == 0 && foreszerviz.drse == afat.drs && tipus == 1) {
                            foreszerviz.brutto += kerek(afat.termekarmod * afat.termekdarab, alappenzkerek)
                            voltmar = true
                        }
                    }

                    // AFA KEZELES
                    for (szerviz in szervizlisták) {
                        if (szerviz.afaid == afat.afaid && szerviz.afa_ertek == afat.afa_ertek && szerviz.szervizdije == 0 && szerviz.drse == afat.drs && tipus == 0 || szerviz.afa_ertek == afat.afa_ertek && szerviz.szervizdije == 0 && szerviz.drse == afat.drs && tipus == 1) {
                            szerviz.brutto += kerek(afat.teljesarmod * afat.termekdarab, alappenzkerek)
                        }
                    }

                    if (!voltmar) {
                        var szervizrekord = afabonttype(szernev)
                        szervizrekord.szervizdije = 0
                        szervizrekord.brutto = kerek(afat.termekarmod * afat.termekdarab, alappenzkerek)
                        szervizrekord.afa_ertek = afat.afa_ertek
                        // drse is copied from the row, so the service split below can leave
                        // records with a nonzero drse out of its base.
                        szervizrekord.drse = afat.drs
                        when (tipus) {
                            0 -> {
                                szervizrekord.afaid = afat.afaid
                            }
                            1 -> {
                                szervizrekord.afanev = Math.ToString(szervizrekord.afa_ertek) + "%"
                                szervizrekord.afaid = 0
                            }
                        }

                        if (szervizrekord.brutto != 0.0) eredmeny.add(szervizrekord)

                        var afarekord = afabonttype(szernev)
                        afarekord.szervizdije = 0
                        afarekord.brutto = kerek(afat.teljesarmod * afat.termekdarab, alappenzkerek)
                        afarekord.afa_ertek = afat.afa_ertek
                        afarekord.drse = afat.drs
                        afarekord.afaid = afat.afaid

                        if (afarekord.brutto != 0.0) szervizlisták.add(afarekord)
                    }
                }

            }
            // SZERVIZES TÉTELEK ###################################################################

            if (szervizafaa == "0") {
                // With szervizafaa "0", the service charge is split across the VAT rates of the
                // items; any other value puts it all at that one rate.
                var szervizreszletes: MutableList<afabonttype> = mutableListOf()

                // Per-item service amounts (szervizdijment), when their rounded sum is nonzero,
                // replace the accrued szervizosszeg, which that branch then ignores.
                var termekdijosszesen: Double = 0.0
                for (afat in termekek) {
                    if (afat.szervizdijment != 0.0) {
                        termekdijosszesen += afat.szervizdijment
                    }
                }

                termekdijosszesen = kerek(termekdijosszesen, alappenzkerek)

                if (termekdijosszesen == 0.0) {
                    if (szervizosszeg > 0.0) {
                        szervizosszeg = kerek(szervizosszeg, alappenzkerek)

                        // ha nincs pozitiv tetel az eredmenyben, a teljes aras listabol osztjuk el
                        val forraslista = if (eredmeny.any { it.brutto > 0.0 }) eredmeny else szervizlisták.takeIf { it.isNotEmpty() }

                        // If neither list has usable entries, nothing is split and no service
                        // record is added.
                        if (forraslista != null) {
                            var szervizosszegvolt: Double = 0.0

                            for (foreszerviz in forraslista) {
                                // Only positive records without drs count toward the base, and
                                // they are grouped by rate alone, even for tipus 0.
                                if (foreszerviz.brutto > 0.0 && foreszerviz.drse == 0) {
                                    szervizosszegvolt += foreszerviz.brutto;

                                    val szervizze = szervizreszletes.firstOrNull { it.afa_ertek == foreszerviz.afa_ertek }
                                    if (szervizze != null) {
                                        szervizze.brutto += foreszerviz.brutto
                                    } else {
                                        var szerviztetellistafeltolt = afabonttype(szernev)
                                        szerviztetellistafeltolt.afa_ertek = foreszerviz.afa_ertek
                                        szerviztetellistafeltolt.brutto = foreszerviz.brutto
                                        szervizreszletes.add(szerviztetellistafeltolt)
                                    }
                                }
                            }

                            var denevoszervizosszerak = 0.0
                            // Example: service 150 over a 27% base of 1000 and a 5% base of 500
                            // gives 1000 × 150 / 1500 = 100 for the first record and 150 − 100 =
                            // 50 for the last. The base total is positive whenever this list is
                            // not empty, so there is no division by zero.
                            for (i in 0..szervizreszletes.count() - 1) {
                                var bejegyzes = afabonttype(szernev)
                                bejegyzes.szervizdije = 1
                                bejegyzes.afa_ertek = szervizreszletes[i].afa_ertek
                                bejegyzes.afanev = szernev + " (" + Math.ToString(bejegyzes.afa_ertek) + "%)"

                                if (i != szervizreszletes.count() - 1) // amikor nem utolso elem
                                {
                                    bejegyzes.brutto = Math.Round(szervizreszletes[i].brutto * szervizosszeg / szervizosszegvolt, alappenzkerek)

                                    denevoszervizosszerak = denevoszervizosszerak + bejegyzes.brutto;
                                } else // az utolso elem kapja a kerekitesi maradekot
                                {
                                    bejegyzes.brutto = (szervizosszeg - denevoszervizosszerak);
                                }

                                eredmeny.add(bejegyzes)
                            }
                        }
                    }

                } else {

                    // Per-item service amounts are summed per VAT rate, negative ones included,
                    // since only zero amounts are skipped.
                    for (afabontasmodszer in termekek) {
                        if (afabontasmodszer.szervizdijment != 0.0) {
                            var volt = false;
                            for (szervizlisteikas in szervizreszletes) {
                                if (szervizlisteikas.afa_ertek == afabontasmodszer.afa_ertek) {
                                    szervizlisteikas.brutto += afabontasmodszer.szervizdijment
                                    volt = true;
                                }
                            }

                            if (!volt) {
                                var szervizelem = afabonttype(szernev);
                                szervizelem.afa_ertek = afabontasmodszer.afa_ertek;
                                szervizelem.brutto = afabontasmodszer.szervizdijment;
                                szervizreszletes.add(szervizelem);
                            }
                        }
                    }

                    for (z in 0..szervizreszletes.count() - 1)
                    {
                        var bejegyzes = afabonttype(szernev);
                        bejegyzes.afa_ertek = szervizreszletes[z].afa_ertek
                        bejegyzes.afanev = szernev + " (" + Math.ToString(bejegyzes.afa_ertek) + "%)"
                        bejegyzes.szervizdije = 1
                        // az utolso elem a meg fel nem osztott maradekot kapja
                        bejegyzes.brutto = if (z == szervizreszletes.count() - 1) termekdijosszesen else kerek(szervizreszletes[z].brutto, alappenzkerek)
                        // Subtracting each record keeps termekdijosszesen as the undivided
                        // remainder. Example with zero money decimals: buckets of 100.4 and 50.3
                        // give a rounded total of 151, so the first record gets 100 and the last
                        // the remaining 51.
                        termekdijosszesen -= bejegyzes.brutto
                        eredmeny.add(bejegyzes);
                    }
                }

            } else {
                // A single service record is added only for a positive service sum, and its amount
                // is not rounded here.
                if (szervizosszeg > 0.0) {
                    val szerviztetel = afabonttype(szernev)

                    szerviztetel.szervizdije = 1
                    // A comma decimal separator is accepted; unparsable text gives a rate of 0.0,
                    // so the whole service amount counts as net.
                    val tmp = szervizafaa.replace(',', '.').toDoubleOrNull() ?: 0.0
                    szerviztetel.afanev = szernev + " (" + Math.ToString(tmp) + "%)"

                    szerviztetel.afa_ertek = tmp
                    szerviztetel.brutto = szervizosszeg
                    eredmeny.add(szerviztetel);

                }
            }

            var tetelekszama4 = eredmeny.count()


            for (i in (0..tetelekszama4 - 1))
            {
                // Service records are included: net is gross / (1 + rate / 100) rounded to the
                // money precision, and VAT takes the rest, e.g. 1270 at 27% gives 1000 and 270.
                eredmeny[i].netto = kerek(eredmeny[i].brutto/(1+(eredmeny[i].afa_ertek / 100)), alappenzkerek)

                eredmeny[i].afa = eredmeny[i].brutto - eredmeny[i].netto
            }

            return eredmeny
        } catch(ex: Exception) {
            hiba(ex.message.toString() + hu.ixsavan.fruitmobil.globals.stacktrace(ex))
            return null
        }
    }

}
