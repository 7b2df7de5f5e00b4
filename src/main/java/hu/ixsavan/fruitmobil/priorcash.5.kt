package hu.ixsavan.fruitmobil

import android.database.Cursor
import hu.ixsavan.fruitmobil.globals.curtime
import hu.ixsavan.fruitmobil.globals.hiba
import hu.ixsavan.fruitmobil.globals.stacktrace

// This file shows part 6 of 9 of the priorcash class. This part holds a helper that
// tests whether a cursor column is missing or null, a routine that strips control
// character sequences from a string, and a routine that splits a message into
// printer commands, sends them to the cash register and handles its replies.
// Members used here but declared in other parts of the class:
//   fun beall(kulcs: String): String
//   fun String.Subs(hossz: Int): String
//   fun UrlEncode(str: String): String
//   fun specikarakterek(str: String): String
//   fun ablakuzenet(szoveg: String)
//   fun priorlog(uzenet: String)
//   fun penztargepkuldes(str: String): String
//   fun penztargepkuldes(str: String, timeout: Int): String
//   fun statusfeldolgozas(s: String): String
class priorcash {

    /**
     * A column absent from the cursor counts as null, so callers can probe optional fields without
     * checking the schema first.
     */
    private fun nulle(c:Cursor,mezo:String):Boolean{
        var result=true
        val i=c.getColumnIndex(mezo)
        if(i<0)
            result=true
        else
            result=c.isNull(i)
        return result
    }

    fun vezerlokarakterkiszed(str0:String):String{
        //Kiszedi a vezérlőkaraktert a szövegből
        var result=str0
        // Each replace removes every occurrence of one fixed three-character sequence; all other
        // characters are kept.
        try {
            result = result.replace(
                Char(27).toString() + "!" + Char(0).toString(),
                ""
            )
            result = result.replace(
                Char(27).toString() + "!" + Char(8).toString(),
                ""
            )
            result = result.replace(
                Char(27).toString() + "!" + Char(128).toString(),
                ""
            )
            result = result.replace(
                Char(27).toString() + "!" + Char(136).toString(),
                ""
            )
            result =
                result.replace(Char(29).toString() + "!" + Char(0).toString(), "")
            result = result.replace(
                Char(29).toString() + "!" + Char(17).toString(),
                ""
            )
            result = result.replace(
                Char(29).toString() + "!" + Char(34).toString(),
                ""
            )
            result = result.replace(
                Char(29).toString() + "!" + Char(51).toString(),
                ""
            )
            result = result.replace(
                Char(29).toString() + "!" + Char(68).toString(),
                ""
            )
            result = result.replace(
                Char(29).toString() + "!" + Char(85).toString(),
                ""
            )
            result = result.replace(
                Char(29).toString() + "!" + Char(102).toString(),
                ""
            )
            result = result.replace(
                Char(29).toString() + "!" + Char(119).toString(),
                ""
            )
        }catch(e:Exception){
            // On an exception the partly stripped text is still returned.
            hiba(e.message+stacktrace(e))
        }
        return result
    }

    fun uzenet(uzenet:String){
        //Szöveges üzenet nyomtatása
        try {
            // Only carriage returns separate lines, so CRLF and CR input split the same way and
            // lone line feeds are dropped.
            var sor = uzenet.replace("\n", "")
            val sorok = sor.split('\r')
            val penztargepkuldesek = ArrayList<String>()
            penztargepkuldesek.add("Command=onfr")
            for (i in sorok.indices) {
                //63 karakter széles
                var r = sorok[i]
                r = r.Subs(63)
                r = specikarakterek(r)
                r = UrlEncode(r)
                // The prefix is added after UrlEncode so that its own percent sequences are not
                // encoded again.
                r = "Command=pnft%09%c2%81\r" + r
                penztargepkuldesek.add(r)
            }
            penztargepkuldesek.add("Command=cnfr")
            // Other register types get one command per step; types 6 and 11 get the whole batch
            // joined into a single send.
            if (beall("penztartipus") != "6" && beall("penztartipus") != "11") {
                var hibaVan = 0
                var retry = 0
                var i = 0
                while (i < penztargepkuldesek.size && hibaVan == 0) {
                    val s = penztargepkuldes(penztargepkuldesek[i], 15000)
                    val pv = priorvalasz.feldolgoz(s)
                    // The retry counter is shared by the whole batch and never reset. After four
                    // retries these codes fall through to the failure branch below.
                    if ((pv.errorCode == "F092" || pv.errorCode == "F090") && retry < 4) {
                        Thread.sleep(500)
                        retry += 1
                        if (retry == 2) {
                            try {
                                // Sent only once, on the second retry.
                                penztargepkuldes("Command=celfr")
                            } catch (e: Exception) {
                                priorlog("===\t" + curtime() + "\t" + e.message)
                                hiba(e.message + stacktrace(e))
                            }
                        }
                        // Together with i++ below, this restarts the batch from the first command,
                        // so the opening onfr is sent again.
                        i = -1
                    } else if (pv.errorCode != "F000") {
                        priorcashkozos.hibajelzes(
                            App.szava("Pénztárgép nyomtatás sikertelen!") + "\n"
                                    + priorcashkozos.hibaszoveg(
                                pv
                            )
                        )
                        hibaVan = 1
                    }
                    i++
                }
            } else {
                sor = "Command="
                var kellTisztit = 0
                var sorok = 0
                for (i in penztargepkuldesek.indices) {
                    // Commands other than pnft end any running group of lines.
                    if (penztargepkuldesek[i].indexOf("Command=pnft") == -1) {
                        val s = penztargepkuldesek[i].replace("Command=", "")
                        // The first command gets no separator in front.
                        if (i > 0) {
                            sor += "%01%01"
                        }
                        sor += s
                        kellTisztit = 0
                    } else {
                        sorok += 1
                        if (sorok > 10) {
                            if (kellTisztit != 0)
                                kellTisztit = 0
                        }
                        if (kellTisztit == 0) {
                            val s = penztargepkuldesek[i].replace("Command=", "")
                            if (i > 0) {
                                sor += "%01%01"
                            }
                            sor += s
                            kellTisztit = 1
                        } else {
                            sor += "\n\n" + penztargepkuldesek[i]
                                .replace("Command=pnft", "")
                        }
                    }
                }
                val s = penztargepkuldes(sor, 15000)
                val pv = priorvalasz.feldolgoz(s)
                // In this branch the codes retried above are reported at once, then celfr is sent
                // without resending the text.
                if (pv.errorCode == "F092" || pv.errorCode == "F090") {
                    priorcashkozos.hibajelzes(
                        App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(
                            pv
                        )
                    )
                    Thread.sleep(500)
                    try {
                        penztargepkuldes("Command=celfr")
                    } catch (e: Exception) {
                        priorlog("===\t" + curtime() + "\t" + e.message)
                        hiba(e.message + stacktrace(e))
                    }
                } else if (pv.errorCode != "F000") {
                    priorcashkozos.hibajelzes(
                        App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(
                            pv
                        )
                    )
                }else{
                    // On success, any status text the register returned is shown to the user.
                    var uzit=statusfeldolgozas(pv.status)
                    if(uzit!="")
                        ablakuzenet(uzit)
                }
            }
        }catch(e:Exception){
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            hiba(e.message+stacktrace(e))
        }
    }

}
