package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.fizetestype
import hu.ixsavan.fruitmobil.tableload.fruitlista
import hu.ixsavan.fruitmobil.tableload.menuarany
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap
import hu.ixsavan.fruitmobil.tableload.termekgridtype_alap
import hu.ixsavan.fruitmobil.tableload.vivovalasz
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

class epriorcash {

    @Throws(InterruptedException::class)
    fun eladas(
        fizetgrid: termekgridtype_alap,
        fizetoeszkozok: List<fizetestype>,
        afalist: List<afabonttype>,
        szamlaosszeg: Double,
        rendelesszam: String?,
        kerekites: Double,
        futardijbrutto: Double,
        asztal: String,
        maradekkiutes: Int,
        borravalo: List<fizetestype>,
        van_ugyfel_fizetes_pont: Double,
        tranzakcioadatok: vivovalasz?,
        visszajaro: Int,
        szamlakid: Long?,
        egyebinfo: Any?,
        recpttype: Int,
        nyelv: Int
    ): prioreladasvalasztype {
        val blokknyelv = 0
        val blokknevek = blokkforditasbetolt(fizetgrid, blokknyelv)
        // the receipt caption in the receipt's language
        val felirat = { magyar: String, masik: String -> if (blokknyelv == 0) magyar else masik }
        var nyugtaszam = ""
        val valasz = prioreladasvalasztype()
        var repoharfizetesek: MutableList<fizetestype> = ArrayList()
        val sorhossz = tryparse(b(""))
        val elvalaszto = "-".repeat(max(0, sorhossz))
        var repoharpenz = 0.0
        var nyomtatva = 0
        var hibavolt = 0
        var repoharvolt = 0
        try {
            val eladassorok = ArrayList<String>()
            val visszarusorok = ArrayList<String>()
            val repoharsorok = ArrayList<String>()
            val adoszam = priorszamlaadatok.adoszam
            val nev = priorszamlaadatok.nev
            if (adoszam == "" && nev == "") {
                eladassorok.add("" + recpttype + "\t0\t")
            } else {
                eladassorok.add(
                    "" + recpttype + "" + (adoszam ?: "") + "\t" + (nev ?: "") +
                        "\t" + (priorszamlaadatok.ira ?: "") + "\t" + (priorszamlaadatok.varos ?: "") +
                        "\t" + (priorszamlaadatok.utca ?: "") + "\t\t" + (priorszamlaadatok.hazszam ?: "")
                )
            }
            visszarusorok.add("" + recpttype + "")
            val termekek: fruitlista<termekgridtyp_alap> = fizetgrid.termekek
            // menu headers with the data needed to share the menu price among its items
            val menuk = ArrayList<menuarany>()
            for (i in 0 until termekek.size) {
                val menuId = termekek[i].menu_id
                if (menuId != null && menuId == termekek[i].rendelesid) {
                    val menu = menuarany()
                    menu.menu_id = menuId
                    menu.menudarabszam = termekek[i].termekdarab
                    menu.menufizetendoosszeg = Math.Round(
                        termekek[i].termekarmod, App.alappenzkerek, MidpointRounding.AwayFromZero
                    )
                    if (menu.menufizetendoosszeg != 0.0) {
                        for (j in 0 until termekek.size) {
                            if (termekek[i].menu_id == termekek[j].menu_id && i != j) {
                                menu.menutetelekszama = menu.menutetelekszama + 1
                                menu.menutetelekosszege = menu.menutetelekosszege + termekek[j].teljesarmod
                                menu.utolsoelem = j
                            }
                        }
                    }
                    menuk.add(menu)
                }
            }
            var visszarusorszam = 0
            var eladassorszam = 0
            var tetelszam = 0
            var egyebosszeg = 0.0
            var repoharosszeg = 0.0
            var repohardarab = 0.0
            var visszaruosszeg = 0.0
            var repoharvisszaosszeg = 0.0
            // round 0: sale lines, round 1: return lines
            for (kor in 0 until 2) {
                for (i in 0 until termekek.size) {
                    val termek = termekek[i]
                    val repoharado = b("repoharadougyi")
                    if (termek.repohar != 0) {
                        val rendestetel = repoharado == "1" ||
                            (repoharado == "2" && termek.repohar == 1 &&
                                (termek.termekarmod > 0.0 || (termek.termekarmod == 0.0 && termek.teljesarmod > 0.0))) ||
                            (repoharado == "2" && termek.repohar == 1 && termek.termekarmod < 0.0 && "" == "")
                        if (!rendestetel) {
                            if (termek.repohar == 1 && repoharado == "2" && termek.termekarmod < 0.0 && "" != "") {
                                if (kor == 1) {
                                    try {
                                        val azonosito = if (termek.termekkiszerelesid != 0L) {
                                            termek.termekkiszerelesid.toString()
                                        } else {
                                            "" + ts(termek.afa_ertek)
                                        }
                                        val afakod = afacode(termek.afa_ertek)
                                        val egysegar = Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero)
                                        val sor = "" + blokknevek.termeknev[i] + "\t\t" + blokknevek.kiszerelesnev[i].Subs(5) +
                                            "\t\t" + azonosito + "\t" + afakod + "\t00\t" +
                                            ts(abs(egysegar)).replace(".", ",") + "\t" +
                                            ts(termek.termekdarab).replace(".", ",") + "\t0"
                                        repoharsorok.add(sor)
                                        repoharvisszaosszeg += termek.termekdarab * egysegar
                                        repoharpenz += Math.Round(
                                            Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero) * termek.termekdarab,
                                            App.alappenzkerek, MidpointRounding.AwayFromZero
                                        )
                                    } catch (e: Exception) {
                                        globals.hiba(e.message)
                                    }
                                }
                            } else if (kor == 0 && termek.repohar == 1) {
                                if (termek.termekarmod > 0.0) {
                                    repohardarab += termek.termekdarab
                                }
                                repoharosszeg += Math.Round(
                                    Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero) * termek.termekdarab,
                                    App.alappenzkerek, MidpointRounding.AwayFromZero
                                )
                                repoharpenz += Math.Round(
                                    Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero) * termek.termekdarab,
                                    App.alappenzkerek, MidpointRounding.AwayFromZero
                                )
                                repoharvolt = 1
                            }
                            continue
                        }
                    }
                    if (kor == 0) {
                        tetelszam++
                    }
                    // a menu header without items is printed as a normal product
                    var onallomenu = 0
                    if (termek.menu_id != null && termek.menu_id == termek.rendelesid) {
                        for (j in 0 until menuk.size) {
                            if (termek.menu_id != null && menuk[j].menu_id == termek.menu_id &&
                                menuk[j].menutetelekszama == 0
                            ) {
                                onallomenu = 1
                            }
                        }
                    }
                    if (termek.menu_id != null && onallomenu != 1) {
                        if (termek.menu_id != null && termek.menu_id == termek.rendelesid && kor == 0) {
                            if (b("penztartipus") == "6" || b("penztartipus") == "11") {
                                egyebosszeg += Math.Round(
                                    Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero) * termek.termekdarab,
                                    App.alappenzkerek, MidpointRounding.AwayFromZero
                                )
                                continue
                            }
                        }
                        if (!(termek.menu_id != null && termek.menu_id == termek.rendelesid)) {
                            var menu: menuarany? = null
                            for (j in 0 until menuk.size) {
                                if (menuk[j].menu_id == termek.menu_id!!) {
                                    menu = menuk[j]
                                }
                            }
                            if (menu != null &&
                                ((kor == 0 && menu.menufizetendoosszeg > 0.0) || (kor == 1 && menu.menufizetendoosszeg < 0.0))
                            ) {
                                val afakod = afacode(termek.afa_ertek)
                                val tetelosszeg: Double
                                if (menu.utolsoelem == i) {
                                    // the last item gets the rest of the menu price
                                    tetelosszeg = Math.Round(
                                        menu.menufizetendoosszeg - menu.eddigfelhasznalt, 0, MidpointRounding.AwayFromZero
                                    )
                                    menu.eddigfelhasznalt = menu.eddigfelhasznalt + tetelosszeg
                                } else if (menu.menutetelekosszege != 0.0 && menu.menufizetendoosszeg != 0.0) {
                                    val arany = abs(menu.menufizetendoosszeg / menu.menutetelekosszege)
                                    tetelosszeg = Math.Round(termek.teljesarmod * arany, 0, MidpointRounding.AwayFromZero)
                                    menu.eddigfelhasznalt = menu.eddigfelhasznalt + tetelosszeg
                                } else if (menu.menutetelekosszege == 0.0 && menu.menufizetendoosszeg != 0.0 &&
                                    menu.menutetelekszama != 0
                                ) {
                                    tetelosszeg = Math.Round(
                                        menu.menufizetendoosszeg / menu.menutetelekszama, 0, MidpointRounding.AwayFromZero
                                    )
                                    menu.eddigfelhasznalt = menu.eddigfelhasznalt + tetelosszeg
                                } else {
                                    tetelosszeg = 0.0
                                }
                                if (tetelosszeg != 0.0) {
                                    if (kor == 0) {
                                        eladassorszam++
                                        eladassorok.add(
                                            "" + blokknevek.termeknev[i] + "\t\t" + blokknevek.kiszerelesnev[i].Subs(5) +
                                                "\t\t" + "" + "\t" + afakod + "\t00\t" +
                                                ts(tetelosszeg).replace(".", ",") + "\t" +
                                                ts(menu.menudarabszam).replace(".", ",") + "\t0"
                                        )
                                    } else {
                                        visszarusorszam++
                                        visszarusorok.add(
                                            "" + blokknevek.termeknev[i] + "\t\t" + blokknevek.kiszerelesnev[i].Subs(5) +
                                                "\t\t\t" + afakod + "\t00\t" +
                                                ts(abs(tetelosszeg)).replace(".", ",") + "\t" +
                                                ts(menu.menudarabszam).replace(".", ",") + "\t0"
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        if (((kor == 0 && (termek.termekarmod > 0.0 ||
                                    (termek.termekarmod == 0.0 && termek.teljesarmod > 0.0))) ||
                                (kor == 1 && termek.termekarmod < 0.0)) &&
                            termek.termekdarab != 0.0
                        ) {
                            if (termek.repohar == 1) {
                                if (termek.termekarmod > 0.0) {
                                    repohardarab += termek.termekdarab
                                }
                            }
                            if (termek.repohar == 1) {
                                repoharosszeg += Math.Round(
                                    Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero) * termek.termekdarab,
                                    App.alappenzkerek, MidpointRounding.AwayFromZero
                                )
                            }
                            val afakod = afacode(termek.afa_ertek)
                            val egysegar = Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero)
                            val teljesar = Math.Round(termek.teljesarmod, 4, MidpointRounding.AwayFromZero)
                            val modositas = Math.Round(
                                termek.termekarmod * termek.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero
                            ) - Math.Round(
                                termek.teljesarmod * termek.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero
                            )
                            Math.Round(modositas, App.alappenzkerek)
                            var modositok = ""
                            if (blokknevek.fizetosmodositonevek[i] != "") {
                                val modositonevek = ekezettorles(blokknevek.fizetosmodositonevek[i]).split(*charArrayOf())
                                for (j in 0 until modositonevek.size) {
                                    val modositonev = modositonevek[j].Subs(47)
                                    modositok = modositok + kitolt("  " + modositonev, 50)
                                        .replace("+", "")
                                        .replace(" ", "%20")
                                }
                            }
                            if (kor == 0) {
                                eladassorszam++
                                if (modositas == 0.0) {
                                    eladassorok.add(
                                        "Command=sbd\t0,00," + blokknevek.kiszerelesnev[i].Subs(10) + "\n" + modositok +
                                            "\n" + blokknevek.termeknev[i] + "\t" + afakod + "" +
                                            ts(teljesar).replace(",", ".") + "" +
                                            ts(termek.termekdarab).replace(",", ".")
                                    )
                                } else {
                                    var modositasszoveg = ts(Math.Round(modositas, App.alappenzkerek)).replace(",", ".")
                                    if (modositas > 0.0) {
                                        modositasszoveg = "+" + modositasszoveg
                                    }
                                    eladassorok.add(
                                        "Command=sbd\t0,00," + blokknevek.kiszerelesnev[i].Subs(10) + "\n" + modositok +
                                            "\n" + blokknevek.termeknev[i] + "\t" + afakod + "" +
                                            ts(teljesar).replace(",", ".") + "" +
                                            ts(termek.termekdarab).replace(",", ".") + ";" + modositasszoveg
                                    )
                                }
                            } else {
                                visszaruosszeg += abs(egysegar) * termek.termekdarab
                                visszarusorszam++
                                visszarusorok.add(
                                    "Command=sbd\t0,00," + blokknevek.kiszerelesnev[i].Subs(10) + "\n" + modositok +
                                        "\n" + blokknevek.termeknev[i] + "\t" + afakod + "" +
                                        ts(abs(teljesar)).replace(",", ".") + "" +
                                        ts(termek.termekdarab).replace(",", ".")
                                )
                            }
                        }
                    }
                }
            }
            if (futardijbrutto > 0.0) {
                eladassorszam++
                val futarfelirat = felirat("", App.szava(""))
                val futardij = ts(futardijbrutto).replace(",", ".")
                eladassorok.add("" + futarfelirat + "" + futardij + "")
                tetelszam++
                egyebosszeg += futardijbrutto
            }
            for (j in 0 until afalist.size) {
                tetelszam++
                if (afalist[j].szervizdije == 1) {
                    val afakod = afacode(afalist[j].afa_ertek)
                    if (afalist[j].brutto > 0.0) {
                        eladassorszam++
                        val szervizfelirat = felirat(b("szernev"), b("szernev"))
                        val brutto = ts(afalist[j].brutto).replace(",", ".")
                        eladassorok.add("" + szervizfelirat + "\t" + afakod + "" + brutto + "")
                        egyebosszeg += afalist[j].brutto
                    }
                }
            }
            if (b("borravaloqr") == "1" && visszajaro == 0) {
                var borravaloosszeg = 0.0
                for (j in 0 until borravalo.size) {
                    borravaloosszeg += Math.Round(borravalo[j].osszeg * borravalo[j].arfolyam, App.alappenzkerek)
                }
                if (borravaloosszeg > 0.0) {
                    eladassorszam++
                    val borravalofelirat = felirat("Borraval\u00f3", App.szava("Borraval\u00f3"))
                    val borravalosszeg = ts(borravaloosszeg).replace(".", ",")
                    eladassorok.add("" + borravalofelirat + "" + borravalosszeg + "\t1\t0")
                }
                egyebosszeg += borravaloosszeg
            }
            val egyebfizetendo = egyebosszeg + kerekites
            for (j in 0 until fizetoeszkozok.size) {
                if (fizetoeszkozok[j].arfolyam == 1.0) {
                    fizetoeszkozok[j].osszeg = Math.Round(fizetoeszkozok[j].osszeg, App.alappenzkerek)
                } else {
                    fizetoeszkozok[j].osszeg = Math.Round(fizetoeszkozok[j].osszeg, 2)
                }
            }
            var fizetett = 0.0
            for (j in 0 until fizetoeszkozok.size) {
                fizetett += fizetoeszkozok[j].osszeg * fizetoeszkozok[j].arfolyam
            }
            if (b("borravaloqr") == "1" || visszajaro == 1) {
                for (j in 0 until borravalo.size) {
                    fizetett += borravalo[j].osszeg * borravalo[j].arfolyam
                }
            }
            if (!(fizetett < 0.0)) {
                // rounding shortfall is added to the first payment method
                var lepes = 0
                while (fizetett < egyebfizetendo + repoharpenz && lepes < 1000) {
                    if (fizetoeszkozok.isNotEmpty()) {
                        fizetoeszkozok[0].osszeg += 0.01
                        fizetett += fizetoeszkozok[0].arfolyam * 0.01
                        lepes++
                        continue
                    }
                    break
                }
            }
            var nyomtatasiadatok = ""
            if (tranzakcioadatok != null) {
                try {
                    val kapottadatok = tranzakcioadatok.nyomtatasiadatok
                    if (kapottadatok != null && kapottadatok != "") {
                        nyomtatasiadatok = kapottadatok
                    } else {
                        val tid = tranzakcioadatok.tid
                        if (tid != null) {
                            nyomtatasiadatok = kitolt("Terminal ID:", sorhossz - tid.length) + tid + "\n\r"
                        }
                        try {
                            val datumstring = if (tranzakcioadatok.datumstring != "") {
                                tranzakcioadatok.datumstring!!
                            } else {
                                tranzakcioadatok.datum ?: ""
                            }
                            nyomtatasiadatok = nyomtatasiadatok + kitolt("", sorhossz - datumstring.length) +
                                datumstring + "\n\r"
                        } catch (e: Exception) {
                            globals.hiba(e.message + globals.stacktrace(e))
                        }
                        val transzam = tranzakcioadatok.transzam!!
                        nyomtatasiadatok = nyomtatasiadatok + kitolt("TXID:", 42 - transzam.length) +
                            tranzakcioadatok.transzam + "\n\r"
                        val cardtype = tranzakcioadatok.cardtype
                        if (cardtype != null && cardtype != "") {
                            nyomtatasiadatok = nyomtatasiadatok + kitolt("Kartya/Card:", sorhossz - cardtype.length) +
                                cardtype + "\n\r"
                        }
                        val cardnum = tranzakcioadatok.cardnum
                        val expirationdate = tranzakcioadatok.expirationdate
                        if (cardnum != null && cardnum != "") {
                            var hossz = cardnum.trim().length
                            if (expirationdate != null && expirationdate.trim() != "") {
                                hossz += expirationdate.trim().length + 1
                            }
                            var kartyasor = "" + " ".repeat(max(0, (sorhossz - hossz) / 2)) + cardnum.trim()
                            if (expirationdate != null && expirationdate.trim() != "") {
                                kartyasor = kartyasor + " " + expirationdate.trim()
                            }
                            nyomtatasiadatok = nyomtatasiadatok + kartyasor + "\n\r"
                        }
                        val respMessageResp = tranzakcioadatok.respMessageResp
                        if (respMessageResp != null && respMessageResp != "") {
                            nyomtatasiadatok = nyomtatasiadatok +
                                kitolt("Valasz/Resp:", sorhossz - respMessageResp.length) + respMessageResp + "\n\r"
                        }
                        val auth = tranzakcioadatok.auth
                        if (auth != null && auth != "") {
                            nyomtatasiadatok = nyomtatasiadatok + kitolt("", sorhossz - auth.length) + auth + "\n\r"
                        }
                        val cardholderprint = tranzakcioadatok.cardholderprint
                        if (cardholderprint != null && cardholderprint != "" && cardholderprint.length > 1) {
                            if (cardholderprint.substring(1, 2) == "1" && tranzakcioadatok.cardholdername != "") {
                                nyomtatasiadatok = nyomtatasiadatok + (tranzakcioadatok.cardholdername ?: "") + "\n\r"
                            }
                        }
                        val orderCode = tranzakcioadatok.orderCode
                        if (orderCode != null && orderCode != "") {
                            nyomtatasiadatok = nyomtatasiadatok + kitolt("ORDER:", 42 - orderCode.length) + orderCode + "\n\r"
                        }
                        val stan = tranzakcioadatok.stan
                        if (stan != null && stan != "") {
                            nyomtatasiadatok = nyomtatasiadatok + kitolt("STAN:", 42 - stan.length) + stan + "\n\r"
                        }
                        if (tranzakcioadatok.fizosszeg != 0.0) {
                            nyomtatasiadatok = nyomtatasiadatok +
                                kitolt("Osszeg/Total:", sorhossz - ts(tranzakcioadatok.fizosszeg).length) +
                                ts(tranzakcioadatok.fizosszeg) + "\n\r"
                        }
                    }
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }
            // an error in the footer does not stop the sale
            try {
                val megjegyzes = priorszamlaadatok.megjegyzes
                var lablec = ((if (megjegyzes != "") (megjegyzes ?: "") + "" else "") +
                    App.ekezetconvert(b("")))
                    .replace("\r", "")
                    .replace("\n", "")
                if (lablec.indexOf("") != -1) {
                    lablec = if (asztal == "") {
                        lablec.replace("", "")
                    } else {
                        lablec.replace("", felirat("", "") + asztal)
                    }
                }
                if (lablec.indexOf("!:euroar:!") != -1) {
                    val euroar = App.euroar
                    lablec = if (euroar != null) {
                        lablec.replace("!:euroar:!", ts(Math.Round(szamlaosszeg / euroar, 2)))
                    } else {
                        lablec.replace("!:euroar:!", "")
                    }
                }
                if (lablec.indexOf("!:pincer:!") != -1) {
                    lablec = lablec.replace("!:pincer:!", felirat("Pinc\u00e9r:", "Pincer:") + ekezettorles(globals.username))
                }
                var lablecbenvan = 0
                if (lablec.indexOf("!:terminal:!") != -1) {
                    lablec = lablec.replace("!:terminal:!", "Terminal:" + App.gepid)
                    lablecbenvan = 1
                }
                if (lablec.indexOf("!:repohar:!") != -1) {
                    lablec = if (repoharosszeg == 0.0) {
                        lablec.replace("!:repohar:!", "")
                    } else {
                        lablec.replace(
                            "!:repohar:!",
                            felirat("Repoh\u00e1r \u00f6sszeg:", "Repohar \u00f6sszeg:") + ts(repoharosszeg)
                        )
                    }
                }
                if (lablec.indexOf("!:repohardb:!") != -1) {
                    lablec = if (repohardarab == 0.0) {
                        lablec.replace("!:repohardb:!", "")
                    } else {
                        lablec.replace("!:repohardb:!", felirat("Repoh\u00e1r darab:", "Repohar darab:") + ts(repohardarab))
                    }
                }
                if (lablec.indexOf("") != -1 && rendelesszam != "" && rendelesszam != null) {
                    lablec = lablec.replace("", rendelesszam)
                    lablecbenvan = 1
                } else if (lablec.indexOf("") != -1) {
                    lablec = lablec.replace("", "")
                    lablecbenvan = 1
                }
                if (egyebinfo is kaszinovendegtipus) {
                    val vendegnev = if (egyebinfo.grade != "") {
                        egyebinfo.nev + " (" + egyebinfo.grade + ")"
                    } else {
                        egyebinfo.nev
                    }
                    lablec = lablec + "" + "" + UrlEncode(vendegnev.Subs(63)) + "" + "" + "" + elvalaszto + "" +
                        UrlEncode(felirat("", "")) + ""
                } else if (egyebinfo != null) {
                    globals.hiba("epriorcash.eladas: egyebinfo nincs kezelve: " + egyebinfo.javaClass.name)
                }
                val lablecsorok = lablec.replace("", "\n").split(*charArrayOf())
                var lablecszoveg = ""
                for (j in 0..lablecsorok.size) {
                    if (j == lablecsorok.size) {
                        if (j < 80 && rendelesszam != "" && lablecbenvan == 0) {
                            if (j > 0) {
                                lablecszoveg = lablecszoveg + "\n"
                            }
                            lablecszoveg = lablecszoveg + "" + felirat("Rendel\u00e9s sz\u00e1m:", "Rendeles szam:") +
                                (rendelesszam ?: "")
                        }
                    } else if (j < 80) {
                        if (j > 0) {
                            lablecszoveg = lablecszoveg + "\n"
                        }
                        lablecszoveg = lablecszoveg + "" + lablecsorok[j]
                    }
                }
                if (nyomtatasiadatok != "") {
                    val kartyaadatok = UrlEncode(nyomtatasiadatok.replace("", "\n"))
                    lablecszoveg = lablecszoveg + "" + "" + elvalaszto + "" + kartyaadatok
                }
                if (lablecszoveg != "") {
                    eladassorok.add("" + lablecszoveg)
                }
            } catch (e: Exception) {
            }
            if (b("") != "") {
                eladassorok.add("" + b(""))
            }
            b("repoharvisszavaltoqr") == "1"
            val borravaloval = if (b("borravaloqr") == "1" && visszajaro == 0) {
                true
            } else {
                visszajaro == 1 && fizetoeszkozok.size == 1
            }
            val osszesitett = fizetesosszegzesszamol(fizetoeszkozok, borravalo, borravaloval)
            if (tetelszam > 0) {
                if (repoharpenz > 0.0) {
                    // the deposit amount is taken from the payments in order
                    var maradek = repoharpenz
                    var j = 0
                    while (j < osszesitett.size && maradek > 0.0) {
                        val fizetes = osszesitett[j]
                        if (!(fizetes.osszeg * fizetes.arfolyam > maradek)) {
                            val resz = fizetestype()
                            resz.osszeg = fizetes.osszeg
                            resz.hosszunev = fizetes.hosszunev
                            resz.rovidnev = fizetes.rovidnev
                            resz.penznem = fizetes.penznem
                            resz.arfolyam = fizetes.arfolyam
                            repoharfizetesek.add(resz)
                            val levonas = Math.Round(fizetes.osszeg * fizetes.arfolyam, if (fizetes.arfolyam == 1.0) 0 else 2)
                            fizetes.osszeg = 0.0
                            maradek -= levonas
                        } else {
                            val levonas = Math.Round(maradek / fizetes.arfolyam, if (fizetes.arfolyam == 1.0) 0 else 2)
                            fizetes.osszeg -= levonas
                            val resz = fizetestype()
                            resz.osszeg = levonas
                            resz.hosszunev = fizetes.hosszunev
                            resz.rovidnev = fizetes.rovidnev
                            resz.penznem = fizetes.penznem
                            resz.arfolyam = fizetes.arfolyam
                            repoharfizetesek.add(resz)
                            maradek = 0.0
                        }
                        j++
                    }
                    for (k in osszesitett.size - 1 downTo 0) {
                        if (osszesitett[k].osszeg == 0.0) {
                            osszesitett.removeAt(k)
                        }
                    }
                } else if (repoharpenz < 0.0) {
                    if (osszesitett.isNotEmpty()) {
                        osszesitett[0].osszeg -= repoharpenz
                    }
                }
            } else {
                repoharfizetesek = osszesitett
            }
            for (k in osszesitett.size - 1 downTo 0) {
                if (osszesitett[k].osszeg <= 0.0) {
                    osszesitett.removeAt(k)
                }
            }
            for (k in 0 until osszesitett.size) {
                var osszeg = osszesitett[k].osszeg
                if (osszesitett[k].penznem == 0L) {
                    // cash in the base currency is rounded to 5
                    val otos = 5.0
                    if (osszeg % otos != 0.0) {
                        val otoskerekites = if (Math.Round(osszesitett[k].osszeg, App.alappenzkerek) % otos < 3.0) {
                            -1 * osszesitett[k].osszeg % otos
                        } else {
                            otos - osszesitett[k].osszeg % otos
                        }
                        osszeg += otoskerekites
                    }
                }
                val kod = penznemkod(osszesitett[k].penznem)
                if (maradekkiutes != 1) {
                    if (Math.Round(osszeg, 2) > 0.0) {
                        if (k == osszesitett.size - 1 && visszajaro == 0) {
                            if (osszesitett[k].arfolyam == 1.0) {
                                eladassorok.add("" + kod + "\t0")
                            } else {
                                eladassorok.add("" + kod + "\t" + ts(Math.Round(osszeg, 2)).replace(".", ","))
                            }
                        } else if (osszesitett[k].arfolyam == 1.0) {
                            eladassorok.add("" + kod + "\t" + ts(osszeg).replace(".", ","))
                        } else {
                            eladassorok.add("" + kod + "\t" + ts(Math.Round(osszeg, 2)).replace(".", ","))
                        }
                    }
                } else if (k != osszesitett.size - 1) {
                    eladassorok.add("" + kod + "\t" + ts(osszeg).replace(".", ","))
                } else {
                    eladassorok.add("" + kod + "\t0")
                }
            }
            if (osszesitett.isEmpty() && tetelszam > 0) {
                eladassorok.add("")
            }
            eladassorok.add("Command=cfr")
            var visszaruzaras = "Command=cfr\t1"
            var elsopenznem = ""
            if (fizetoeszkozok.isNotEmpty()) {
                elsopenznem = penznemkod(fizetoeszkozok[0].penznem)
            }
            if (elsopenznem != "") {
                visszaruzaras = "" + elsopenznem + "," + ts(Math.Round(visszaruosszeg, 0)).replace(",", ".")
            }
            visszarusorok.add(visszaruzaras)
            if (tetelszam > 0) {
                for (blokkszam in 0 until 2) {
                    if ((blokkszam == 0 && eladassorszam > 0) || (blokkszam == 1 && visszarusorszam > 0)) {
                        var kesz = 0
                        var probalkozas = 0
                        var elkuldve = 0
                        while (kesz == 0 && hibavolt == 0) {
                            probalkozas++
                            if (elkuldve > 0) {
                                Thread.sleep((tryparse(b("priorcashwait")) + 100).coerceAtLeast(0).toLong())
                            }
                            var parancs = "Command="
                            val sorok = if (blokkszam == 0) eladassorok else visszarusorok
                            // lines are sent in chunks of about 512 characters, the last two always together
                            while (elkuldve < sorok.size && (parancs.length < 512 || elkuldve >= sorok.size - 2)) {
                                val sor = sorok[elkuldve].replace("Command=", "")
                                if (elkuldve > 0) {
                                    parancs = parancs + "%01%01"
                                }
                                parancs = parancs + sor
                                elkuldve++
                            }
                            if (elkuldve == sorok.size) {
                                kesz = 1
                            }
                            if (blokkszam == 1 && eladassorszam > 0 && visszarusorszam > 0) {
                                Thread.sleep((tryparse(b("priorcashwait")) + 100).coerceAtLeast(0).toLong())
                            }
                            val gepvalasz = penztargepkuldes(parancs, termekek.size * 100 + 15000)
                            val pv = priorvalasz.feldolgoz(gepvalasz)
                            if (pv.errorCode == "" || pv.errorCode == "") {
                                Thread.sleep(500L)
                                try {
                                    penztargepkuldes("Command=celfr")
                                } catch (e: Exception) {
                                    epriorlog("===\t" + globals.curtime() + "\t" + e.message)
                                    globals.hiba(e.message + globals.stacktrace(e))
                                }
                                valasz.ujra = uzenetujra(
                                    App.szava("") + "\n" + App.szava("\u00d6sszeg:") + " " + ts(szamlaosszeg) +
                                        App.alappenznem, afalist
                                )
                                valasz.hiba = valasz.hiba + App.szava("") + " " + (pv.status ?: "")
                                if (valasz.ujra == 0) {
                                    epriorlog("===\t" + globals.curtime() + "")
                                    kesz = 1
                                } else {
                                    epriorlog("===\t" + globals.curtime() + "")
                                }
                                hibavolt = 1
                            } else if (pv.errorCode == "") {
                                val statusz = statusfeldolgozas(pv.status)
                                if (statusz == "") {
                                    if (probalkozas == 1 && (blokkszam == 0 || nyugtaszam == "")) {
                                        nyugtaszam = pv.receiptno("RequestLine1")!!.replace(",", "/")
                                    }
                                } else {
                                    valasz.ujra = uzenetujra(
                                        statusz + "\n" + App.szava("\u00d6sszeg:") + " " + ts(szamlaosszeg) +
                                            App.alappenznem, afalist
                                    )
                                    valasz.hiba = valasz.hiba + statusz + " " + (pv.status ?: "")
                                    if (valasz.ujra == 0) {
                                        epriorlog("===\t" + globals.curtime() + "")
                                        kesz = 1
                                    } else {
                                        epriorlog("===\t" + globals.curtime() + "")
                                    }
                                    hibavolt = 1
                                }
                            } else {
                                val hibaszoveg = priorcashkozos.hibaszoveg(pv)
                                valasz.ujra = uzenetujra(
                                    "P\u00e9nzt\u00e1rg\u00e9p hiba!\n" + hibaszoveg + "\n" + App.szava("\u00d6sszeg:") +
                                        " " + ts(szamlaosszeg) + App.alappenznem, afalist
                                )
                                valasz.hiba = valasz.hiba + hibaszoveg + " " + (pv.errorCode ?: "") + " " +
                                    (pv.errorCode ?: "")
                                if (valasz.ujra == 0) {
                                    epriorlog("===\t" + globals.curtime() + "")
                                    kesz = 1
                                } else {
                                    epriorlog("===\t" + globals.curtime() + "")
                                    try {
                                        penztargepkuldes("Command=celfr")
                                    } catch (e: Exception) {
                                        epriorlog("===\t" + globals.curtime() + "\t" + e.message)
                                        globals.hiba(e.message + globals.stacktrace(e))
                                    }
                                }
                                hibavolt = 1
                            }
                        }
                    }
                }
                nyomtatva = 1
            }
            if (repoharsorok.isNotEmpty()) {
                val apadatok = "".split(*charArrayOf())
                var datum = SimpleDateFormat("", Locale.US).format(globals.curtim())
                if ("" != "") {
                    try {
                        datum = "".split(*charArrayOf())[0]
                            .replace(".", "")
                            .replace("-", "")
                            .substring(2)
                    } catch (e: Exception) {
                    }
                }
                var penznemjel = ""
                if (fizetoeszkozok.isNotEmpty()) {
                    if (fizetoeszkozok[0].penznem == 0L) {
                        penznemjel = ""
                    } else if (fizetoeszkozok[0].penznem != 1L && fizetoeszkozok[0].penznem != 8L) {
                        if (fizetoeszkozok[0].penznem == 3L) {
                            penznemjel = ""
                        }
                    } else {
                        penznemjel = ""
                    }
                }
                var apszamszoveg = apadatok[2] + "."
                if (apszam != "") {
                    if (apszam != apadatok[2]) {
                        apszamszoveg = apadatok[2]
                    }
                }
                val elsoszam = apadatok[0].trimStart('0')
                val masodikszam = apadatok[1].trimStart('0')
                repoharsorok.add(
                    0,
                    "Command=bbar\t" + apszamszoveg + "\t" + datum + "" + elsoszam + "\t" + masodikszam + ""
                )
                repoharsorok.add("Command=rcpm")
                repoharsorok.add("Command=rcfc")
                repoharsorok.add("" + penznemjel + "," + ts(abs(repoharvisszaosszeg)))
                Thread.sleep((tryparse(b("priorcashwait")) + 100).coerceAtLeast(0).toLong())
                var parancs = "Command="
                for (j in 0 until repoharsorok.size) {
                    val sor = repoharsorok[j].replace("Command=", "")
                    if (j > 0) {
                        parancs = parancs + "%01%01"
                    }
                    parancs = parancs + sor
                }
                penztargepkuldes(parancs, repoharsorok.size * 100 + 15000)
            }
        } catch (e: Exception) {
            epriorlog("===\t" + globals.curtime() + "\t" + e.message)
            valasz.ujra = uzenetujra(
                "P\u00e9nzt\u00e1rg\u00e9p hiba!\n" + priorcashkozos.kivetelszoveg(e) + "\n" +
                    App.szava("\u00d6sszeg:") + " " + ts(szamlaosszeg) + App.alappenznem, afalist
            )
            if (valasz.ujra == 0) {
                epriorlog("===\t" + globals.curtime() + "")
            } else {
                epriorlog("===\t" + globals.curtime() + "")
            }
            valasz.hiba = valasz.hiba + e.message + " "
            globals.hiba(e.message + globals.stacktrace(e))
            hibavolt = 1
        }
        if (hibavolt == 1) {
            try {
                penztargepkuldes("Command=celfr")
            } catch (e: Exception) {
                epriorlog("===\t" + globals.curtime() + "\t" + e.message)
                globals.hiba(e.message + globals.stacktrace(e))
            }
            valasz.siker = 0
        } else if (apszam == "") {
            try {
                val gepvalasz = penztargepkuldes("Command=rd")
                val pv = priorvalasz.feldolgoz(gepvalasz)
                if (pv.errorCode == "") {
                    val ujapszam = pv.ut("Data", "RequestLine1", "ApNum") ?: ""
                    val transzam = nyugtaszam + "/" + ujapszam
                    apszam = ujapszam
                    valasz.siker = 1
                    valasz.transzam = transzam
                    valasz.hiba = ""
                } else {
                    valasz.siker = 0
                    valasz.hiba = valasz.hiba + (pv.errorCode ?: "") + " "
                    priorcashkozos.hibajelzes(
                        App.szava("P\u00e9nzt\u00e1rg\u00e9p hiba!") + "\n" + priorcashkozos.hibaszoveg(pv)
                    )
                }
            } catch (e: Exception) {
                epriorlog("===\t" + globals.curtime() + "\t" + e.message)
                valasz.ujra = uzenetujra(
                    "P\u00e9nzt\u00e1rg\u00e9p hiba!\n" + priorcashkozos.kivetelszoveg(e) + "\n" +
                        App.szava("\u00d6sszeg:") + " " + ts(szamlaosszeg) + App.alappenznem, afalist
                )
                if (valasz.ujra == 0) {
                    epriorlog("===\t" + globals.curtime() + "")
                } else {
                    epriorlog("===\t" + globals.curtime() + "")
                }
                valasz.siker = 0
                valasz.hiba = valasz.hiba + e.message
                globals.hiba(e.message + globals.stacktrace(e))
            }
        } else {
            val transzam = nyugtaszam + "/" + apszam
            valasz.siker = 1
            valasz.transzam = transzam
            valasz.hiba = ""
        }
        if (repoharvolt == 1 && hibavolt == 0) {
            try {
                if (b("penztartipus") == "6" || b("penztartipus") == "11") {
                    if (repoharpenz > 0.0) {
                        for (j in 0 until repoharfizetesek.size) {
                            val kod = penznemkod(repoharfizetesek[j].penznem)
                            priorcash.befizetes(
                                repoharfizetesek[j].osszeg, kod, "7", 1,
                                if (nyomtatva == 0) tranzakcioadatok else null
                            )
                        }
                    } else if (repoharpenz < 0.0) {
                        var visszafizetendo = abs(repoharpenz)
                        if (fizetoeszkozok.size == 1) {
                            val kod = penznemkod(fizetoeszkozok[0].penznem)
                            if (b("priorrepohar") == "1") {
                                priorcash.kifizetes(abs(repoharpenz), 1, if (nyomtatva == 0) tranzakcioadatok else null, kod)
                            } else {
                                priorcash.kifizetes(abs(repoharpenz), 2, if (nyomtatva == 0) tranzakcioadatok else null, kod)
                            }
                        } else if (fizetoeszkozok.isNotEmpty()) {
                            for (j in 0 until fizetoeszkozok.size) {
                                val kod = penznemkod(fizetoeszkozok[j].penznem)
                                if (visszafizetendo <= fizetoeszkozok[j].osszeg) {
                                    if (b("priorrepohar") == "1") {
                                        priorcash.kifizetes(
                                            abs(visszafizetendo), 1,
                                            if (nyomtatva == 0) tranzakcioadatok else null, kod
                                        )
                                    } else {
                                        priorcash.kifizetes(
                                            abs(visszafizetendo), 2,
                                            if (nyomtatva == 0) tranzakcioadatok else null, kod
                                        )
                                    }
                                    break
                                } else {
                                    visszafizetendo -= fizetoeszkozok[j].osszeg
                                    if (b("priorrepohar") == "1") {
                                        priorcash.kifizetes(
                                            abs(fizetoeszkozok[j].osszeg), 1,
                                            if (nyomtatva == 0) tranzakcioadatok else null, kod
                                        )
                                    } else {
                                        priorcash.kifizetes(
                                            abs(fizetoeszkozok[j].osszeg), 2,
                                            if (nyomtatva == 0) tranzakcioadatok else null, kod
                                        )
                                    }
                                }
                            }
                        } else if (b("priorrepohar") == "1") {
                            priorcash.kifizetes(abs(repoharpenz), 1, if (nyomtatva == 0) tranzakcioadatok else null, "")
                        } else {
                            priorcash.kifizetes(abs(repoharpenz), 2, if (nyomtatva == 0) tranzakcioadatok else null, "")
                        }
                    }
                }
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
        }
        if (apszam != "" && valasz.transzam == "/" + apszam) {
            valasz.transzam = ""
        }
        return valasz
    }

    companion object {
        @JvmField
        var apszam: String = ""
    }
}
