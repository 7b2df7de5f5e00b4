package hu.ixsavan.fruitmobil

import java.io.IOException

class priorcash {

    fun xreport(): Int {
        try {
            //'Riport kérése
            val elkuld = "command=pgr\t1\t5"
            val valasz2 = priorcashkozos.kuldes("Request", elkuld, 15000) { xreportContent(it) }
            val statusz = priorvalasz.feldolgoz(valasz2)
            // F030 is accepted as success alongside F000.
            if (statusz.errorCode != "F000" && statusz.errorCode != "F030") {
                ablakuzenet("Nyomtatás sikertelen!\n" + priorcashkozos.hibaszoveg(statusz))
                return 0
            }
            return 1
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Nyomtatás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }

    }

    private fun xreportContent(kuld: xmlfile): String {
        // This matches the 15000 ms timeout passed to kuldes, so the two values should be changed
        // together.
        kuld.setContent("Request", "Timeout", "15000")
        kuld.setContent("Request", "Retries", "3")
        return kuld.root.html
    }

    fun napzaras(): Int {
        try {
            val elkuld = "command=pgr\t1\t19"
            val valasz2 = priorcashkozos.kuldes("Request", elkuld, 15000) { napzarasContent(it) }
            val statusz = priorvalasz.feldolgoz(valasz2)
            if (statusz.errorCode != "F000" && statusz.errorCode != "F030") {
                ablakuzenet("Pénztárgép nap zárás sikertelen!\n" + priorcashkozos.hibaszoveg(statusz))
                return 0
            } else {
                // Even on a success code, a non-empty message from statusfeldolgozas makes the day
                // close count as failed.
                val s = statusfeldolgozas(statusz.status)
                if (s != "") {
                    ablakuzenet(s)
                    return 0
                }
                return 1
            }
        } catch (e: Exception) {
            priorlog("===\t" + globals.curtime() + "\t" + e.message)
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nap zárás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            val ioHiba = e is IOException
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }

    }

    private fun napzarasContent(kuld: xmlfile): String {
        kuld.setContent("Request", "Timeout", "15000")
        kuld.setContent("Request", "Retries", "3")
        return kuld.root.html
    }

    fun kasszanyitas(): Int {
        try {
            val elkuld = "command=od"
            val valasz2 = priorcashkozos.kuldes("Request", elkuld, 15000) { kasszanyitasContent(it) }
            val statusz = priorvalasz.feldolgoz(valasz2)
            if (statusz.errorCode != "F000" && statusz.errorCode != "F030") {
                priorcashkozos.hibajelzes(App.szava("Fióknyitás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(statusz))
                return 0
            }
            return 1
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Fióknyitás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }

    }

    private fun kasszanyitasContent(kuld: xmlfile): String {
        kuld.setContent("Request", "Timeout", "15000")
        kuld.setContent("Request", "Retries", "3")
        return kuld.root.html
    }

    fun szodarabolas_prior(str: String, hossz: Int): List<String> {
        val elvalado = " "
        val lista = java.util.ArrayList<String>()
        try {
            val darabol = str.split(' ')
            var utolsoszo = ""
            for (szo in darabol) {
                // The accumulated text has a leading space that is trimmed when the line is
                // emitted. Words longer than hossz stay whole on their own line. For example, with
                // hossz 10, "alma korte szilva" gives "alma", "korte", "szilva".
                if (utolsoszo.length + 1 + szo.length < hossz) {
                    utolsoszo += elvalado + szo
                } else {
                    if (utolsoszo != "") lista.add(utolsoszo.trim())
                    utolsoszo = szo
                }
            }
            // An empty input still yields one empty line, because splitting "" gives a single
            // empty word.
            if (utolsoszo != "") lista.add(utolsoszo.trim())
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }

        return lista
    }

    fun zaroszalagnyomtatas(adminlista: List<adminlisttype>) {
        try {
            //'Zárószalag nyomtatás
            val margo = UrlEncode("\tÂL\r") ?: ""

            // left is passed already percent-encoded, while leftbold is URL-encoded here and falls
            // back to "" when encoding gives null.
            zaroszalagkuldes(zaroszalagsorok(adminlista, "%09%c2%81%0d", margo))
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
        }

    }

    fun zaroszalagsorok(adminlista: List<adminlisttype>, left: String, leftbold: String): java.util.ArrayList<String> {
        var oszlopszam = 0

        var oszlopszam2 = 0
        var oszlopszam3 = 0
        var oszlopszam4 = 0
        var oszlopszam5 = 0
        var margobf = ""

        // oszlopszam is the printable line width taken from the "adougyikarszam" setting. Every
        // column width below is derived from it.
        oszlopszam = inttryparse(beall("adougyikarszam"))

        // A 3b. oszlop hossza
        // A 3c. oszlop hossza
        // A 3b. oszlop hossza (2. oszlop)
        // A 3c. oszlop hossza (2. oszlop)
        for (i in adminlista.indices) {
            if (adminlista[i].oszlop3b != null) if (adminlista[i].oszlop3b!!.length > oszlopszam3) oszlopszam3 = adminlista[i].oszlop3b!!.length
            if (adminlista[i].oszlop3c != null) if (adminlista[i].oszlop3c!!.length > oszlopszam4) oszlopszam4 = adminlista[i].oszlop3c!!.length
            if (adminlista[i].oszlop3b2 != null) if (adminlista[i].oszlop3b2!!.length > oszlopszam2) oszlopszam2 = adminlista[i].oszlop3b2!!.length
            if (adminlista[i].oszlop3c2 != null) if (adminlista[i].oszlop3c2!!.length > oszlopszam5) oszlopszam5 = adminlista[i].oszlop3c2!!.length
        }
        // +3 karakternek kell beleférnie
        oszlopszam3 += 3
        oszlopszam4 += 3
        // 40%
        val ossz = oszlopszam * 0.4
        // Ne legyen nagyobb 40%-ánál
        if (oszlopszam3 > ossz) oszlopszam3 = hu.ixsavan.fruitmobil.tableload.Math.Round(ossz).toInt()
        if (oszlopszam4 > ossz) oszlopszam4 = hu.ixsavan.fruitmobil.tableload.Math.Round(ossz).toInt()
        if (oszlopszam2 > ossz) oszlopszam2 = hu.ixsavan.fruitmobil.tableload.Math.Round(ossz).toInt()
        if (oszlopszam5 > ossz) oszlopszam5 = hu.ixsavan.fruitmobil.tableload.Math.Round(ossz).toInt()
        val elkuld = java.util.ArrayList<String>()

        // Nyomtatás indítás
        elkuld.add("Command=onfr")

        // Elválasztó vonal
        var vonal = ""
        // The range 0..40 is inclusive, so the line has 41 dashes. Unlike the text rows, it is not
        // URL-encoded.
        for (i in 0..40) {
            vonal += "-"
        }

        // A sorokat nyomtatjuk
        for (i in adminlista.indices) {
            // Egyedülálló oszlop a sorban
            if (adminlista[i].oszlop1 != null) {
                val tdstring = adminlista[i].oszlop1

                val darabolt = konyhanyomtato.darabolas(tdstring!!, oszlopszam)

                // Nyomtatás
                for (j in darabolt.indices) {
                    if (adminlista[i].felkover) {
                        // Bold rows use the leftbold prefix. All other rows, including the
                        // separator, use left.
                        elkuld.add("Command=pnft" + leftbold + UrlEncode(darabolt[j]))
                    } else {
                        elkuld.add("Command=pnft" + left + UrlEncode(darabolt[j]))
                    }

                }
            } else {
                // 2 oszlopos sor
                if (adminlista[i].oszlop2a != null || adminlista[i].oszlop2ab != null || adminlista[i].oszlop2ac != null) {
                    // Margók
                    if (adminlista[i].margbal != 20)
                        // A margbal of exactly 20 gives a two-space indent. Any other value gives
                        // none.
                        margobf = ""
                    else
                        margobf = "  "

                    // Második oszlop: a legutolsó nem üres változat
                    var oszlop2b: String
                    if (adminlista[i].oszlop2b != null) {
                        oszlop2b = adminlista[i].oszlop2b!!
                    } else {
                        oszlop2b = ""
                    }
                    // The last non-null of oszlop2b, oszlop2bb and oszlop2bc wins. The first
                    // column below is picked the same way from oszlop2a, oszlop2ab and oszlop2ac.
                    if (adminlista[i].oszlop2bb != null) oszlop2b = adminlista[i].oszlop2bb!!
                    if (adminlista[i].oszlop2bc != null) oszlop2b = adminlista[i].oszlop2bc!!

                    // Első oszlop
                    var darabolt = arrayOf("")
                    // Three characters are kept free between the two columns.
                    if (adminlista[i].oszlop2a != null) darabolt = konyhanyomtato.darabolas(adminlista[i].oszlop2a!!, oszlopszam - oszlop2b.length - 3)
                    if (adminlista[i].oszlop2ab != null) darabolt = konyhanyomtato.darabolas(adminlista[i].oszlop2ab!!, oszlopszam - oszlop2b.length - 3)
                    if (adminlista[i].oszlop2ac != null) darabolt = konyhanyomtato.darabolas(adminlista[i].oszlop2ac!!, oszlopszam - oszlop2b.length - 3)

                    // Nyomtatás
                    var szeles = ""
                    for (j in darabolt.indices) {
                        // Első oszlop
                        szeles = margobf + darabolt[j]

                        // A második oszlop jobbra igazítva, csak az első sorban
                        if (oszlop2b != "") {
                            // Every wrapped row is padded up to the second column, but the
                            // second-column text is appended only to the first row.
                            for (k in darabolt[j].length + margobf.length until oszlopszam - oszlop2b.length) {
                                szeles += " "
                            }
                            if (j == 0) szeles += oszlop2b
                        }

                        // Nyomtatjuk
                        elkuld.add("Command=pnft" + left + UrlEncode(szeles))
                    }
                } else {
                    var js: Int
                    // 3 oszlopos sor Összegsor
                    // Ha nem üres
                    if (adminlista[i].oszlop3a != null) {
                        // Margók
                        if (adminlista[i].margbal != 20)
                            margobf = ""
                        else
                            margobf = "  "

                        // Első oszlop rövidebb, mert a vége bentiek miatt
                        val darabolt = konyhanyomtato.darabolas(adminlista[i].oszlop3a!!, oszlopszam - oszlopszam3 - oszlopszam4 - margobf.length)

                        // A nyomtatás ugyanaz
                        var szeles = ""
                        for (j in darabolt.indices) {
                            szeles = margobf + darabolt[j]
                            js = margobf.length + darabolt[j].length
                            // 3b is right-aligned to end where the 3c column starts (oszlopszam -
                            // oszlopszam4), and 3c is right-aligned to end at oszlopszam. If the
                            // text is already past a target, that loop adds no padding.
                            var ks = oszlopszam - oszlopszam4
                            // When oszlop3a is set, oszlop3b and oszlop3c must also be non-null.
                            // Otherwise the !! throws, and zaroszalagnyomtatas reports the failure
                            // and sends nothing.
                            while (js < ks - adminlista[i].oszlop3b!!.length) {
                                szeles += " "
                                js++
                            }
                            szeles += adminlista[i].oszlop3b
                            while (ks < oszlopszam - adminlista[i].oszlop3c!!.length) {
                                szeles += " "
                                ks++
                            }
                            szeles += adminlista[i].oszlop3c
                            elkuld.add("Command=pnft" + left + UrlEncode(szeles))
                        }
                    } else if (adminlista[i].oszlop3a2 != null) {
                        // Margók
                        if (adminlista[i].margbal != 20)
                            margobf = ""
                        else
                            margobf = "  "

                        // Első oszlop rövidebb, mert a vége bentiek miatt
                        val darabolt = konyhanyomtato.darabolas(adminlista[i].oszlop3a2!!, oszlopszam - oszlopszam2 - oszlopszam5 - margobf.length)

                        // A nyomtatás ugyanaz
                        var szeles = ""
                        for (j in darabolt.indices) {
                            szeles = margobf + darabolt[j]
                            js = margobf.length + darabolt[j].length
                            var ks = oszlopszam - oszlopszam5
                            while (js < ks - adminlista[i].oszlop3b2!!.length) {
                                szeles += " "
                                js++
                            }
                            szeles += adminlista[i].oszlop3b2
                            while (ks < oszlopszam - adminlista[i].oszlop3c2!!.length) {
                                szeles += " "
                                ks++
                            }
                            szeles += adminlista[i].oszlop3c2
                            elkuld.add("Command=pnft" + left + UrlEncode(szeles))
                        }
                    } else if (adminlista[i].oszlop2ad != null) {
                        // Margók
                        if (adminlista[i].margbal != 20)
                            margobf = ""
                        else
                            margobf = "  "

                        // Első oszlop rövidebb, mert a vége bentiek miatt
                        val darabolt = konyhanyomtato.darabolas(adminlista[i].oszlop2ad!!, oszlopszam - oszlopszam2 - oszlopszam5 - margobf.length)

                        // A nyomtatás ugyanaz
                        var szeles = ""
                        for (j in darabolt.indices) {
                            szeles = margobf + darabolt[j]
                            js = margobf.length + darabolt[j].length
                            // This row type uses the 3b2/3c2 widths. oszlop2bd ends at oszlopszam
                            // - oszlopszam5 and must be non-null when oszlop2ad is set.
                            while (js < oszlopszam - oszlopszam5 - adminlista[i].oszlop2bd!!.length) {
                                szeles += " "
                                js++
                            }
                            szeles += adminlista[i].oszlop2bd
                            elkuld.add("Command=pnft" + left + UrlEncode(szeles))
                        }
                    }
                }
            }
            // The separator is printed after the row's content. A row that matches none of the
            // branches prints only this line.
            if (adminlista[i].vonal) elkuld.add("Command=pnft" + left + vonal)
        }

        // Nyomtatás zárás
        elkuld.add("Command=cnfr")
        return elkuld
    }

    private fun zaroszalagkuldes(elkuld: List<String>) {
        try {
            // Till types 6 and 11 take the whole printout in one request. All other types get one
            // request per command.
            if (beall("penztartipus") == "6" || beall("penztartipus") == "11") {
                // Egy kérésben több parancs
                var valasz = "Command="
                var statusz: priorvalasz
                for (i in elkuld.indices) {
                    val elkuldbf = elkuld[i].replace("Command=", "")
                    if (i > 0) valasz += "%01%01"
                    valasz += elkuldbf
                }

                // Nyomtatás
                valasz = penztargepkuldes(valasz, 15000)

                // Állapot feldolgozás
                statusz = priorvalasz.feldolgoz(valasz)

                // Operátorra vár? (egy próbálkozás)
                if (statusz.errorCode == "F092" || statusz.errorCode == "F090") {
                    priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(statusz))

                    Thread.sleep(500)
                    try {
                        penztargepkuldes("Command=cnfr")
                    } catch (e: Exception) {
                        priorlog("===\t" + globals.curtime() + "\t" + e.message)
                        globals.hiba(e.message + globals.stacktrace(e))
                    }

                } else if (statusz.errorCode != "F000") {
                    priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(statusz))
                } else {
                    val s = statusfeldolgozas(statusz.status)
                    if (s != "") ablakuzenet(s)
                }
            } else {
                var hiba = false
                var darab = 0
                var i = 0
                while (i < elkuld.size && !hiba) {
                    // Nyomtatás
                    val valasz = penztargepkuldes(elkuld[i], 15000)

                    // Állapot feldolgozás
                    val statusz = priorvalasz.feldolgoz(valasz)

                    // Operátorra vár? (négy próbálkozás, utána elölről)
                    if ((statusz.errorCode == "F092" || statusz.errorCode == "F090") && darab < 4) {
                        darab++
                        Thread.sleep(500)
                        // The close command is sent only on the second busy answer. The loop then
                        // restarts from the start of the list.
                        if (darab == 2) {
                            try {
                                penztargepkuldes("Command=cnfr")
                            } catch (e: Exception) {
                                priorlog("===\t" + globals.curtime() + "\t" + e.message)
                                globals.hiba(e.message + globals.stacktrace(e))
                            }

                        }
                        // Setting i to -1 makes the i++ below restart the whole command list from
                        // its first element, so the printout is sent again from the start. darab
                        // is never reset, so after four busy answers the busy code falls through
                        // to the next branch and the run stops with an error.
                        i = -1
                    } else if (statusz.errorCode != "F000") {
                        priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(statusz))
                        hiba = true
                    }

                    i++
                }
            }
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
        }

    }
}
