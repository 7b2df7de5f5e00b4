package hu.ixsavan.fruitmobil

import java.io.IOException

object priorcash {
    val kozeprerendez: Char = 0.toChar()

    fun priorlog(uzenet: String) {
        try {
            // Logging failures are only reported, so writing the log never throws to the caller.
            priorcashkozos.naplo("prlogs", uzenet)
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }

    }

    @Throws(IOException::class, InterruptedException::class)
    fun penztargepkuldes(str: String): String {
        // The default timeout is 15000.
        return penztargepkuldes(str, 15000)
    }

    @Throws(IOException::class, InterruptedException::class)
    fun penztargepkuldes(str: String, timeout: Int): String {
        // Every '&' is removed from the payload before sending.
        val param = str.replace("&", "")
        val result = priorcashkozos.kuldes("Request", param, timeout) {
        }

        return result
    }

    fun napnyitas(valto: Double, euroarfolyam: Double): Int {
        try {

            // Státusz ellenőrzése (ha nyitva a nap, előbb zárjuk)

            var status = 0
            // An already open day is closed first, so opening always starts from a closed state.
            status = getstatus()
            if (status == 1) {
                napzaras()
            }

            var statuskijelzes: String
            var sorszam: Int
            var find: Int
            var nev: String
            var arfolyam: String
            var adoparos: String
            var valasz: priorvalasz
            var msg: String
            var wcfccommand: String
            var napnyitascommand: String

            // a parancsokat listába is rakja, hogy darabonként is lehessen küldeni
            val msgLista = ArrayList<String>()

            wcfccommand = ""
            // WCFC Devizárfolyamok bekérése
            if (beall("penztartipus") == "6" || beall("penztartipus") == "11") {
                val dbu = adatbazis.kapcsolat()
                adoparos = ""
                sorszam = 1
                find = 1
                // Keys F1..F4 are read in order. The first key with no rows stops the scan, so
                // later keys are ignored after a gap.
                while (sorszam < 5 && find == 1) {
                    val kulcs = "F$sorszam"
                    adatbazis.ExecuteReader(dbu, "select hosszunev, IFNULL(arfolyam, 1) as arfolyam from fizetoeszkoz  JOIN munkanap_arfolyam ON munkanap_id = '" + App.aktmunkanap + "' AND fizetoeszkoz_id = fizetoeszkozid WHERE adoparos1 = '" + kulcs + "'").use { c ->
                        if (c.count > 0) {
                            while (c.moveToNext()) {
                                if (adoparos != "") {
                                    adoparos += "\t"
                                }
                                nev = App.ekezetconvert_vissza(adatbazis.mezo(c, "hosszunev"))
                                arfolyam = adatbazis.mezo(c, "arfolyam")
                                adoparos += nev + "\t" + arfolyam
                            }
                        } else {
                            find = 0
                        }
                    }

                    sorszam++
                }
                if (adoparos != "") {
                    wcfccommand = "command=wcfc\t" + adoparos
                    msgLista.add(wcfccommand)
                }

            }

            // az összevont parancs a devizaárfolyamokkal kezdődik, ha vannak
            if (wcfccommand == "") {
                napnyitascommand = "command=fod\tR"
            } else {
                // "%01%01" joins several commands into one request. The currency rates, when
                // present, are sent before the day opening.
                napnyitascommand = wcfccommand + "%01%01fod\tR"
            }
            // The change amount is sent with a '.' decimal separator. The euro rate below is sent
            // with ','.
            napnyitascommand += "%01%01fod\tP," + hu.ixsavan.fruitmobil.tableload.Math.ToString(valto).replace(",", ".")

            msgLista.add("command=fod\tR")
            msgLista.add("command=fod\tP," + hu.ixsavan.fruitmobil.tableload.Math.ToString(valto).replace(",", "."))
            // ha megvan deviza árfolyam, elküldjük a wfc-t is
            if (euroarfolyam != 0.0) {
                wcfccommand = "command=wfc\t" + hu.ixsavan.fruitmobil.tableload.Math.ToString(euroarfolyam).replace(".", ",")
                msgLista.add(wcfccommand)
                napnyitascommand += "%01%01wfc\t" + hu.ixsavan.fruitmobil.tableload.Math.ToString(euroarfolyam).replace(".", ",")
            }

            // Usser nevek bekérése
            if (beall("penztartipus") == "6" || beall("penztartipus") == "11") {
                val dbu = adatbazis.kapcsolat()
                adoparos = ""
                find = 1
                sorszam = 1
                // Same scan for U1..U8. Names are joined with newlines, whereas the rates above
                // use tabs.
                while (sorszam < 9 && find == 1) {
                    val kulcs = "U$sorszam"
                    adatbazis.ExecuteReader(dbu, "select * from fizetoeszkoz WHERE adoparos1 = '$kulcs'").use { c ->
                        if (c.count > 0) {
                            while (c.moveToNext()) {
                                if (adoparos != "") {
                                    adoparos += "\n"
                                }
                                nev = App.ekezetconvert_vissza(adatbazis.mezo(c, "hosszunev"))

                                adoparos += nev
                            }
                        } else {
                            find = 0
                        }
                    }

                    sorszam++
                }
                if (adoparos != "") {
                    wcfccommand = "command=wcpm\t" + adoparos
                    msgLista.add(wcfccommand)
                    napnyitascommand = napnyitascommand + "%01%01wcpm\t" + adoparos
                }

            }

            // Types 6 and 11 send everything as one combined request. Other types send each list
            // entry separately and stop at the first error or status text.
            if (beall("penztartipus") == "6" || beall("penztartipus") == "11") {
                msg = penztargepkuldes(napnyitascommand)

                valasz = priorvalasz.feldolgoz(msg)
                if (valasz.errorCode == "F000") {
                    statuskijelzes = statusfeldolgozas(valasz.status)

                    if (statuskijelzes != "") {
                        ablakuzenet(statuskijelzes)
                        return 0
                    }
                } else {
                    ablakuzenet("Pénztárgép nap nyitás sikertelen!\n" + priorcashkozos.hibaszoveg(valasz))
                    return 0
                }
            } else {
                for (i in msgLista.indices) {
                    msg = penztargepkuldes(msgLista.get(i))
                    valasz = priorvalasz.feldolgoz(msg)
                    if (valasz.errorCode == "F000") {
                        statuskijelzes = statusfeldolgozas(valasz.status)

                        if (statuskijelzes != "") {
                            ablakuzenet(statuskijelzes)
                            return 0
                        }
                    } else {
                        ablakuzenet("Pénztárgép nap nyitás sikertelen!\n" + priorcashkozos.hibaszoveg(valasz))
                        return 0
                    }
                }
            }

            // 1 means the day opened. Every error path, including exceptions, returns 0 after
            // showing a message.
            return 1
        } catch (ex: Exception) {
            priorcashkozos.hibajelzes((App.szava("Pénztárgép nap nyitás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(ex)))

            val kiiras = ex is IOException
            priorlog("===\t" + globals.curtime() + "\t" + ex.message)
            globals.hiba(ex.message + globals.stacktrace(ex))
            return 0
        }

    }

    fun statusfeldolgozas(status: String?): String {
        var statuskijelzes = ""
        try {
            // The status is expected as six '-'-separated hex fields. Any other count returns an
            // empty string. A non-hex field is logged and returns whatever text was built so far.
            val statuskod = status!!.split('-')
            var rs2: String?
            var rs3: String?
            if (statuskod.size == 6) {
                // Each hex field becomes a binary string without leading zeros, so only a value of
                // 0x80 or more reaches length 8. Index 0 is then the most significant bit. A
                // smaller value skips its checks.
                rs2 = java.lang.Integer.toBinaryString(statuskod[1].toInt(16))
                rs3 = java.lang.Integer.toBinaryString(statuskod[2].toInt(16))
                var rs4 = java.lang.Integer.toBinaryString(statuskod[3].toInt(16))
                if (rs2.length == 8) {
                    if (rs2[2] == '1') {
                        statuskijelzes = "" + App.szava("Adóügyi hiba!\nA nyomtató nyitva van!")
                    }
                }
                if (rs3.length == 8) {
                    if (rs3[6] == '1') {
                        // Plain assignment, so this replaces any text set from the second field.
                        // The later checks append with no separator.
                        statuskijelzes = App.szava("Hiba, a nyugta megszakítva")
                    }
                    if (rs3[7] == '1') {
                        statuskijelzes += App.szava("Adóügyi hiba!\nKifogyott a papír")
                    }
                }
                if (rs4.length == 8) {
                    if (rs4[6] == '1') {
                        statuskijelzes += App.szava("Adóügyi hiba!\nVevőkijelző nem elérhető")
                    }
                    if (rs4[3] == '1') {
                        statuskijelzes += App.szava("Adóügyi hiba!\nA nyomtató ki van kapcsolva!")
                    }
                    if (rs4[2] == '1') {
                        statuskijelzes += App.szava("Adóügyi hiba!\nA nyomtató nem működik!")
                    }
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }

        return statuskijelzes
    }

    fun getstatus(): Int {
        var msg: String
        var valasz: priorvalasz
        var ls = 0

        try {
            msg = priorcashkozos.kuldes("Request", "command=rs", 15000) {
            }
            valasz = priorvalasz.feldolgoz(msg)
            val szoveg = valasz.ut("Data", "RequestLine1", "LineText")
            // Gives 1 when the first request line mentions "Pénztáros". Napnyitas treats this as
            // an open day. A null text throws and ends in the catch below, which returns 0.
            ls = if (szoveg!!.indexOf("Pénztáros") != -1) 1 else 0

        } catch (ex: Exception) {
            priorlog("===\t" + globals.curtime() + "\t" + ex.message + if (ex.cause != null) ex.cause else "")
            globals.hiba(ex.message + (if (ex.cause != null) ex.cause else "") + globals.stacktrace(ex))
            return 0
        }

        return ls
    }
}
