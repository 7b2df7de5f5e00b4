package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.vivovalasz

class epriorcash {

    /** Storno tranzakció végrehajtásaa */
    fun storno(recipeno: String, datum: String, tranzakcioadatok: vivovalasz?, termekdarab: Int, recpttype: Int = 1): prioreladasvalasztype {
        val result = prioreladasvalasztype()
        try {
            val alappenzkerek = tryparse(b(""))

            val helyugyfel = recipeno.split(*charArrayOf()).get(2).trim().toInt()
            val rendelesszam = recipeno.split(*charArrayOf()).get(3).trim().toInt()
            val recpttransz = recipeno.split(*charArrayOf()).get(4)
            val datumkerdezeshez: String
            datumkerdezeshez = datum.substring(2)   //kimaradnak az elso számjegyek


            val sorok = java.util.ArrayList<String>()
            // nyugta adatait 1 nagy stringben viszem át

            var adatok: String
            try {
                if (tranzakcioadatok == null) {
                    adatok = ""
                } else {
                    adatok = tranzakcioadatok.nyomtatasiadatok ?: ""
                    if (adatok == "") {
                        // Ha üres a string, akkor összeállítom magam
                        // nyomtatáshoz ezek az adatok kellenek
                        adatok = kitolt(tranzakcioadatok.tid ?: "", alappenzkerek - (tranzakcioadatok.datum ?: "").length)
                        var str = tranzakcioadatok.datum
                        if (str == null) str = ""
                        adatok += str + ""
                        adatok += "" + kitolt("TXID:", alappenzkerek - tranzakcioadatok.transzam!!.length) + tranzakcioadatok.transzam + ""
                        adatok += (tranzakcioadatok.cardtype ?: "") + ""
                        if (tranzakcioadatok.respMessageResp == "") {
                            adatok += ""
                        } else {
                            adatok += (tranzakcioadatok.respMessageResp ?: "") + ""
                        }
                        adatok += "" + kitolt(tranzakcioadatok.cardnum!!, alappenzkerek - tranzakcioadatok.expirationdate!!.length) + tranzakcioadatok.expirationdate + ""

                        if (tranzakcioadatok.cardholderprint!!.substring(1, 2) == "1" && tranzakcioadatok.cardholdername != "") {
                            adatok += (tranzakcioadatok.cardholdername ?: "") + ""
                        }
                        adatok += "" + kitolt("STAN:", alappenzkerek - tranzakcioadatok.stan!!.length) + tranzakcioadatok.stan + ""
                        adatok += "" + kitolt("STORNO:", alappenzkerek - ts(Math.Round(tranzakcioadatok.fizosszeg, App.alappenzkerek)).length) + ts(Math.Round(tranzakcioadatok.fizosszeg, App.alappenzkerek)) + ""
                    }
                }
            } catch (ex: Exception) {
                adatok = ""
                globals.hiba(ex!!.message + globals.stacktrace(ex))
            }

            try {

                var elsosor = App.ekezetconvert(b(""))
                elsosor = elsosor.replace("\r", "", false)
                elsosor = elsosor.replace("\n", "", false)
                var terminaltranzakcio = false
                if (elsosor.indexOf("", 0, false) != -1) {
                    elsosor = elsosor.replace("", "", false)
                }
                if (elsosor.indexOf("!:euroar:!", 0, false) != -1) {
                    elsosor = elsosor.replace("!:euroar:!", "",false)
                }
                if (elsosor.indexOf("!:pincer:!", 0, false) != -1) {
                    elsosor = elsosor.replace("!:pincer:!", "",false)
                }
                if (elsosor.indexOf("!:terminal:!", 0, false) != -1) {
                    terminaltranzakcio = true;
                    elsosor = elsosor.replace("!:terminal:!", "Terminal:" + App.gepid,false)
                }
                if (elsosor.indexOf("!:repohar:!", 0, false) != -1) {
                    elsosor = elsosor.replace("!:repohar:!", "",false)
                }
                if (elsosor.indexOf("!:repohardb:!", 0, false) != -1) {
                    elsosor = elsosor.replace("!:repohardb:!", "",false)
                }

                if (elsosor.indexOf("", 0, false) != -1) {
                    elsosor = elsosor.replace("", "",false)
                }

                val vevoneve = elsosor.replace("", "\n",false).split(*charArrayOf())
                var sortort = ""

                if (b("penztartipus") == "6"||b("penztartipus") == "11") {
                    // legfeljebb 80 sort küldök
                    for (i in 0..vevoneve.size) {
                        if(i==vevoneve.size)
                        {
                            if(i >= 80) continue
                            if ("" != "" && terminaltranzakcio == false)
                            {
                                if(i>0) sortort+="\n"
                                sortort+=""
                            }
                        }else {
                            if (i >= 80) continue
                            else {
                                if(i>0) sortort+="\n"
                                sortort+=""+vevoneve[i]
                            }
                        }
                    }

                    // elválasztó vonal a nyomtatási adatok előtt
                    val elvalaszto = "-".repeat(maxOf(0, alappenzkerek))
                    if (adatok != "") {
                        // nyomtatási adatokat neki is tördelni kell
                        sortort += ""
                        sortort += "" + elvalaszto + "" + UrlEncode(adatok.replace("", "\n",false))
                    }

                    if (sortort != "") {
                        sorok.add("" + sortort);
                    }
                } else {
                    if (vevoneve.size < 8 && ("" != "" && terminaltranzakcio == false)) {
                        sorok.add("" + elsosor.replace("", "\n",false) + "\nRendeles szam:")
                    } else {
                        sorok.add("" + elsosor.replace("", "\n",false))
                    }
                }
            } catch (ex: Exception) {
                globals.hiba(ex!!.message + globals.stacktrace(ex))
            }

            sorok.add("Command=" + "sfr" + "\t" + recpttype.toString() + "0" + "\t" + recpttransz + "\t" + "\t" + datumkerdezeshez + "" + helyugyfel.toString() + "\t" + rendelesszam.toString() + "");
            var ss = "Command="
            val ertekek: Int? = sorok.size
            if (ertekek != null) {
                for (i in 0..ertekek - 1) {
                    val srr = sorok.get(i).replace("Command=", "",false)
                    if (i > 0) {
                        ss += "%01%01"
                    }
                    ss = ss + srr
                }
            }

            ss = ss + ""


            val content: (String) -> Unit = { }
            val valasz = priorcashkozos.kuldes("Request2", ss, 15000 + termekdarab * 100, content = content)
            val feldvalasz = priorvalasz.feldolgoz(valasz)
            if (feldvalasz.errorCode=="" || feldvalasz.errorCode=="")
            {
                val hibaszoveg = statusfeldolgozas(feldvalasz.status)
                if (hibaszoveg != "")
                {
                    result.hiba = hibaszoveg
                    if(feldvalasz.errorCode == "")
                    {
                        result.siker = 2   // elvesztett tranzakció
                    }else{
                        result.siker = 0
                    }
                    uzenet(hibaszoveg)
                    return result
                }

                    result.transzam = ""
                    if (feldvalasz.elem("Data", "RequestLine1") != null) {
                    var ttmp = feldvalasz.receiptno("RequestLine1")!!
                    ttmp = ttmp.replace(",", "/",false)
                    if (ttmp.split(*charArrayOf()).size > 1) {
                        result.transzam = ttmp.split(*charArrayOf())[0]+ "/" + ttmp.split(*charArrayOf())[1]+ "/" + recpttransz
                    }
                } else {
                    // A RequestLine2 tartalmazza a sorszámot
                    result.transzam = feldvalasz.receiptno("RequestLine2")!!.replace(",", "/",false)
                }
                    result.siker = 1
                return result
            }

            val kivetelszoveg = priorcashkozos.hibaszoveg(feldvalasz)
            uzenet("Pénztárgép storno sikertelen!\n" + kivetelszoveg)
            result.hiba = kivetelszoveg
            if(feldvalasz.errorCode == "")
            {
                result.siker = 2   // elvesztett tranzakció
            }else{
                result.siker = 0
            }
            return result
        } catch (ex: Exception) {
            globals.hiba(ex!!.message + globals.stacktrace(ex))
            result.hiba = ex!!.message ?: ""
            result.siker = 0
            val kivetelszoveg = App.szava("Hiba!") + " " + priorcashkozos.kivetelszoveg(ex)
            uzenet(kivetelszoveg)
            return result
        }

    }
}
