package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.tableload.vivovalasz

object priorcash {

    // Control character written before each printed receipt line.
    private val kozeprerendez: Char

    //region storno
    fun storno(recipeno: String, datum0: String, tranzakcioadatok: vivovalasz?, termekdarab: Int) : prioreladasvalasztype{
        val valasz = prioreladasvalasztype()
        try{
            val LineSize = inttryparse(beall(""))
            var request: String

            val idatum = recipeno.split(*charArrayOf())[0].trim().toInt()
            val esdosszeg = recipeno.split(*charArrayOf())[1].trim().toInt()
            val szemelyazonosito = recipeno.split(*charArrayOf())[2]
            val datumrovid = datum0.substring(2)

            if(beall("penztartipus") != "6" && beall("penztartipus") != "11"){
                val command = "command=sfr\t" + szemelyazonosito + "\t\t70\t" + idatum + "\t" + esdosszeg + ""
                request = command
            } else {
                val list = ArrayList<String>()

                // Card transaction part of the receipt; on error the text built so far is kept
                var nyugta = ""
                try {
                    if((beall("penztartipus") == "6" || beall("penztartipus") == "11") && tranzakcioadatok != null) {
                        if (tranzakcioadatok.nyomtatasiadatok != null && tranzakcioadatok.nyomtatasiadatok != "") {
                            nyugta = tranzakcioadatok.nyomtatasiadatok!!
                        } else {
                            var transzamhely = "" + (tranzakcioadatok.tid ?: "")
                            val datumstr = vivodatum(tranzakcioadatok.datum)
                            for (i in (transzamhely.length + datumstr.length) until LineSize) transzamhely = "$transzamhely "
                            nyugta = transzamhely + datumstr + ""

                            var txidstr = "TXID:"
                            for (i in (5 + tranzakcioadatok.transzam!!.length) until LineSize) txidstr = "$txidstr "
                            nyugta += txidstr + tranzakcioadatok.transzam + ""

                            nyugta += (tranzakcioadatok.cardtype ?: "") + ""

                            if (tranzakcioadatok.respMessageResp != "") nyugta += (tranzakcioadatok.respMessageResp ?: "") + ""

                            var kartyaszam = tranzakcioadatok.cardnum!!
                            for (i in (kartyaszam.length + tranzakcioadatok.expirationdate!!.length) until LineSize) kartyaszam = "$kartyaszam "
                            nyugta += kartyaszam + tranzakcioadatok.expirationdate + ""

                            if (tranzakcioadatok.cardholderprint!!.substring(1, 2) == "1") {
                                if (tranzakcioadatok.cardholdername != "") nyugta += (tranzakcioadatok.cardholdername ?: "") + ""
                            }

                            var stanstr = "STAN:"
                            for (i in (5 + tranzakcioadatok.stan!!.length) until LineSize) stanstr = "$stanstr "
                            nyugta += stanstr + tranzakcioadatok.stan + ""

                            val ssumma = hu.ixsavan.fruitmobil.tableload.Math.ToString(
                                hu.ixsavan.fruitmobil.tableload.Math.Round(tranzakcioadatok.fizosszeg, App.alappenzkerek))
                            var summarr = ("STORNO:")
                            for (i in (7 + ssumma.length) until LineSize) summarr = "$summarr "
                            nyugta += summarr + ssumma + ""
                        }
                    }
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }

                try {
                    var bizonylat = App.ekezetconvert(beall("")).replace("\r","").replace("\n","")
                    if (bizonylat.indexOf("") != -1) bizonylat = bizonylat.replace("", "")
                    if (bizonylat.indexOf("!:euroar:!") != -1) bizonylat = bizonylat.replace("!:euroar:!", "")
                    if (bizonylat.indexOf("!:pincer:!") != -1) bizonylat = bizonylat.replace("!:pincer:!", "")

                    var terminal = 0
                    if (bizonylat.indexOf("!:terminal:!") != -1) {
                        bizonylat = bizonylat.replace("!:terminal:!", "Terminal:" + App.gepid)
                        terminal = 1
                    }

                    if (bizonylat.indexOf("!:repohar:!") != -1) bizonylat = bizonylat.replace("!:repohar:!", "")
                    if (bizonylat.indexOf("!:repohardb:!") != -1) bizonylat = bizonylat.replace("!:repohardb:!", "")
                    if (bizonylat.indexOf("") != -1) bizonylat = bizonylat.replace("", "")

                    val t = bizonylat.replace("", "\n").split(*charArrayOf())

                    if (beall("penztartipus") != "6" && beall("penztartipus") != "11") {
                        if (t.size < 8 && ("" != "" && terminal == 0)) {
                            list.add("" + bizonylat.replace("", "\n") + "\nRendeles szam:")
                        } else {
                            list.add("" + bizonylat.replace("", "\n"))
                        }
                    } else {
                        var szoveg = ""
                        for (i in 0..t.size) {
                            if (i == t.size) {
                                if (i < 80 && ("" != "" && terminal == 0)) {
                                    if (i > 0) szoveg += "\n"
                                    szoveg = szoveg + kozeprerendez + "\rRendeles szam:"
                                }
                            } else if (i < 80) {
                                if (i > 0) szoveg += "\n"
                                szoveg = szoveg + kozeprerendez + "\r" + t[i]
                            }
                        }

                        var vonal = ""
                        for (i in 0 until LineSize) vonal += "-"

                        if (nyugta != "") {
                            val kodolt = UrlEncode(nyugta.replace("", "\n")) ?: ""
                            szoveg = szoveg + "\n" + kozeprerendez + "\r         "
                            szoveg = szoveg + "\n" + kozeprerendez + "\r" + vonal + "\n" + kozeprerendez + "" + kozeprerendez + "\r" + kodolt
                        }

                        if (szoveg != "") list.add("" + szoveg)
                    }
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }

                val command = "Command=sfr\t" + szemelyazonosito + "\t" + datumrovid + "" + idatum + "\t" + esdosszeg + ""
                list.add(command)

                request = "Command="
                for (i in list.indices){
                    val sor = list[i].replace("Command=", "")
                    if (i > 0) request += "%01%01"
                    request += sor
                }
            }

            val content: (String) -> Unit = { }
            val valaszstrig = priorcashkozos.kuldes("Request", request, termekdarab * 100 + 15000, content = content)

            val valaszmobil = priorvalasz.feldolgoz(valaszstrig)
            if (valaszmobil.errorCode == "" || valaszmobil.errorCode == "") {
                val statusmobil = statusfeldolgozas(valaszmobil.status)
                if (statusmobil != "") {
                    valasz.siker = if(valaszmobil.errorCode == "") 2 else 0
                    valasz.hiba = statusmobil

                    ablakuzenet(statusmobil)

                    return valasz
                }

                valasz.transzam = ""
                if(valaszmobil.elem("Data", "RequestLine1") != null) {
                    val transzamstr = valaszmobil.receiptno("RequestLine1")
                    val transzamstrdatum = transzamstr!!.replace(",", "/").split(*charArrayOf())
                    if(transzamstrdatum.size > 1) valasz.transzam = transzamstrdatum[0] + "/" + transzamstrdatum[1] + "/" + szemelyazonosito
                }
                else {
                    valasz.transzam = valaszmobil.receiptno("RequestLine2")!!.replace(",", "/")
                }
                valasz.siker = 1

                return valasz
            }

            val hibas = priorcashkozos.hibaszoveg(valaszmobil)

            ablakuzenet("Pénztárgép storno sikertelen!\n" + hibas)

            valasz.hiba = hibas
            valasz.siker = if (valaszmobil.errorCode == "") 2 else 0

            return valasz
        }catch(e:Exception){
            globals.hiba(e.message + globals.stacktrace(e))

            valasz.hiba = e.message ?: ""
            valasz.siker = 0

            ablakuzenet(App.szava("Hiba!") + " " + priorcashkozos.kivetelszoveg(e))

            return valasz
        }
    }
    //endregion

}
