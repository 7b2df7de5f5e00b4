package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.vivovalasz

object priorcash {

    /**
     * Character code 0, written before each carriage return in the slip framing.
     */
    private val kozeprerendez : Char = 0.toChar()

    fun kifizetes(osszeg : Double) : Int {
        // Defaults are 2 copies, no card data and currency "P". Any exception gives 0, like a
        // failed payout.
        return try { kifizetes(osszeg, 2, null, "P") }
        catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
            0
        }
    }

    fun kifizetes(osszeg: Double, peldany : Int, tranzakcioadatok : vivovalasz?, penznem5 : String) : Int {
        var nyomtatando = ""
        // Receipt building has its own catch. nyomtatando is assigned only at the end, so a null
        // !! field or a short cardholderprint leaves it empty and the payout still goes ahead.
        try {
            try {
                // Receipt lines are built only for types 6 and 11, and only with transaction data.
                // Otherwise the payout is sent without them.
                if ((beall("penztartipus") == "6" || beall("penztartipus") == "11") && tranzakcioadatok != null) {
                    //Nyugta nyomtatás
                    val transzakcioID = tranzakcioadatok.tid ?: ""
                    val transzakcioID_Datum_Atlag_Hossz = 42
                    var res = "TID:$transzakcioID"
                    var datumstring = vivodatum(tranzakcioadatok.datum)
                    //Dátum kiiratása
                    for (i in 1..(transzakcioID_Datum_Atlag_Hossz - datumstring.length - res.length)) res += " "
                    res += datumstring
                    res += "[LF]\n"
                    //Tranzakcioazonosítót itt adjuk hozzá a nyugtához.
                    res += ("TXID:")
                    // The 5 is the length of "TXID:". With width 42 and an id of 6 characters, 31
                    // spaces pad the line to exactly 42. If the value is longer, the range is
                    // empty and nothing is truncated.
                    for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 5 - tranzakcioadatok.transzam!!.length)) res += " "
                    res += tranzakcioadatok.transzam
                    res += "[LF]\n"
                    //Kártyatípus:
                    res += tranzakcioadatok.cardtype ?: ""
                    res += "[LF]\n"
                    //Válaszüzenet:
                    if (tranzakcioadatok.respMessageResp != "") res += (tranzakcioadatok.respMessageResp ?: "") + "[LF]\n"
                    //Kártyaszám:
                    datumstring = tranzakcioadatok.cardnum!!
                    for (i in 1..(transzakcioID_Datum_Atlag_Hossz - datumstring.length - tranzakcioadatok.expirationdate!!.length)) datumstring += " "
                    res += datumstring + tranzakcioadatok.expirationdate
                    res += "[LF]\n"
                    //Ha a PAN mellett a CardholderName a PFC értéke pedig 1, akkor hozzuk ki a bolt bizonylatán
                    if (tranzakcioadatok.cardholderprint!!.substring(1, 2) == "1" && tranzakcioadatok.cardholdername != "") res += (tranzakcioadatok.cardholdername ?: "") + "[LF]\n"
                    //STAN: Rendszerazonosító
                    res += "STAN:"
                    for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 5 - tranzakcioadatok.stan!!.length)) res+= " "
                    res += tranzakcioadatok.stan
                    res += "[LF]\n"
                    //STORNO: Itt a nyugtán egy stornóra utaló infót kell kirakni
                    //Itt a matematikai kerekítés kell.
                    res += "STORNO:"
                    var pragmatikusosszeg: String = Math.ToString(Math.Round(tranzakcioadatok.fizosszeg, App.alappenzkerek))
                    for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 7 - pragmatikusosszeg.length)) res += " "
                    res += pragmatikusosszeg
                    res += "[LF]\n         [LF]\n"
                    nyomtatando = res
                } else {
                    nyomtatando = ""
                }
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
            var res: String = ""

            // 0..40 is inclusive, so the separator is 41 dashes.
            for (i in 0..40) res += "-"
            if(nyomtatando != "" ){
                val nyomtatandopirosfekete = nyomtatando.replace("[LF]", "\n")
                nyomtatando = "\n" + kozeprerendez + "\r         \n" + kozeprerendez + "\r" + res + "\n" + kozeprerendez + "\r         \n" + kozeprerendez + "\r" + nyomtatandopirosfekete
            }
            //A nyugtaszöveg nem kerül a pénztárgépre
            nyomtatando = ""
            var valasz = ""
            // Type 11 expects an extra empty tab-separated field before the currency and amount.
            if (beall("penztartipus") == "11") {
                // The amount is rounded to App.alappenzkerek decimals before it is sent. The
                // deposit sends osszeg as rounded to 5.
                valasz = "Command=po\t10\t\t" + penznem5 + "," + Math.ToString(Math.Round(osszeg, App.alappenzkerek))
                // Only peldany 1 adds "|COPY1". The default of 2 sends no suffix.
                if (peldany == 1) valasz += "|COPY1"
            } else {
                valasz = "Command=po\t10\t" + penznem5 + "," + Math.ToString(Math.Round(osszeg, App.alappenzkerek))
                if (peldany == 1) valasz += "|COPY1"
            }
            if (nyomtatando != "") valasz += "%01%019T\t$nyomtatando"

            valasz = penztargepkuldes(valasz)
            var zart = hu.ixsavan.fruitmobil.priorvalasz.feldolgoz(valasz)
            // "F000" is the only success code. A non-empty status text still counts as failure, so
            // 1 is returned only when the code matches and the status yields no message.
            if (zart.errorCode == "F000") {
                val valaszolas = statusfeldolgozas(zart.status)
                if (valaszolas != "") {
                    ablakuzenet(valaszolas)
                    return 0
                }
                return 1
            } else {
                try {
                    ablakuzenet("Pénztárgép kifizetés sikertelen!\n" + priorcashkozos.hibaszoveg(zart))
                    return 0
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                    ablakuzenet(App.szava("Hiba!") + " " + priorcashkozos.kivetelszoveg(e))
                    return 0
                }
            }
        } catch (e: Exception) {
            // Any failure, including sending or parsing the reply, shows a message, is logged and
            // returns 0.
            priorcashkozos.hibajelzes(App.szava("Pénztárgép kifizetés sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }
    }

    //************************************************************************************************************************************************************************
    //BEFIZETÉS inditása
    //************************************************************************************************************************************************************************
    fun befizetes(osszeg: Double) : Int {
        // Defaults are currency "P", type "0", 2 copies and no card data.
        return try {befizetes(osszeg, "P", "0", 2, null)}
        catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
            0
        }
    }

    fun befizetes(osszeg: Double, penznem5: String, tipus: String, peldany: Int, tranzakcioadatok: vivovalasz?): Int {
        // kellnyitas 0 means no "od" step is chained.
        return try{befizetes(osszeg, penznem5, tipus, peldany, tranzakcioadatok, 0)}
        catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
            0
        }
    }

    fun befizetes(osszeg0: Double, penznem5: String, tipus: String, peldany: Int, tranzakcioadatok: vivovalasz?, kellnyitas : Int): Int {
        try {
            var osszeg = osszeg0
            var nyomtatando = ""
            //Kerekítés 5-re
            if (osszeg % 5 != 0.0) {
                if (osszeg % 5 <= 2) osszeg -= (osszeg % 5)
                else osszeg = (osszeg - (osszeg % 5)) + 5
            }
            //**********************************************************************
            //Tranzakcioadatok
            //**********************************************************************
            val transzakcioID_Datum_Atlag_Hossz :Int = inttryparse(beall("adougyikarszam"))
            // A formatting failure is only logged. The deposit command is still sent with whatever
            // lines were added before the failure, for example when a !! field is null.
            try {
                if (beall("penztartipus") == "6" || beall("penztartipus") == "11") {
                    if (tranzakcioadatok != null) {
                        var res : String
                        if (tranzakcioadatok.tid != null) {
                            //I. rész - Terminal ID
                            res = "Terminal ID:"
                            for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 12 - tranzakcioadatok.tid!!.length))  res+= " "
                            res += tranzakcioadatok.tid
                            nyomtatando += res + "\n\r"
                        }

                        //II. rész - dátum
                        res = "Ido/Time:"//Dátuma
                        var datumstring : String
                        if (tranzakcioadatok.datumstring != "") datumstring = tranzakcioadatok.datumstring!! else datumstring = vivodatum(tranzakcioadatok.datum)
                        for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 9 - datumstring.length)) res += " "
                        res += datumstring
                        nyomtatando += res + "\n\r"

                        //III. rész - Tranzakcioazonosító
                        res = "TXID:"
                        for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 5 - tranzakcioadatok.transzam!!.length)) res += " "
                        res += tranzakcioadatok.transzam
                        nyomtatando += res + "\n\r"

                        //IV. rész - kártyatípus infó
                        res = "Kartya/Card:"
                        for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 12 - tranzakcioadatok.cardtype!!.length)) res += " "
                        res += tranzakcioadatok.cardtype
                        nyomtatando += res + "\n\r"

                        //V. rész kártyaszám ha nem üres.
                        if (tranzakcioadatok.cardnum != null && tranzakcioadatok.cardnum != "") {
                            var kiiras = tranzakcioadatok.cardnum!!.trim().length
                            if (tranzakcioadatok.expirationdate != null)
                                if (tranzakcioadatok.expirationdate!!.trim() != "") kiiras+= tranzakcioadatok.expirationdate!!.trim().length + 1
                            // Centres the card number, plus a space and the expiry if present,
                            // with integer division. Width 42, a 16-digit PAN and "12/27" give
                            // (42-22)/2 = 10 leading spaces.
                            kiiras = (transzakcioID_Datum_Atlag_Hossz - kiiras) / 2
                            datumstring = ""
                            for (i in 1..kiiras) datumstring += " "
                            datumstring += tranzakcioadatok.cardnum!!.trim()
                            if (tranzakcioadatok.expirationdate != null)
                                if (tranzakcioadatok.expirationdate!!.trim() != "") datumstring += " " + tranzakcioadatok.expirationdate!!.trim()
                            nyomtatando += datumstring + "\n\r"
                        }
                        if (tranzakcioadatok.respMessageResp != null && tranzakcioadatok.respMessageResp != ""){
                            //VI. rész - válasz infó ha nem üres.
                            res = "Valasz/Resp:"
                            for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 12 - tranzakcioadatok.respMessageResp!!.length)) res += " "
                            res += tranzakcioadatok.respMessageResp
                            nyomtatando += res + "\n\r"
                        }
                        if(tranzakcioadatok.auth != null && tranzakcioadatok.auth != "") {
                            //VII. rész - Engedélyezési szám
                            res = "Eng.sz/Auth:"
                            for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 12 - tranzakcioadatok.auth!!.length)) res += " "
                            res += tranzakcioadatok.auth
                            nyomtatando += res + "\n\r"
                        }
                        if(tranzakcioadatok.cardholderprint != null && tranzakcioadatok.cardholderprint != "" && tranzakcioadatok.cardholderprint!!.length > 1)
                            if(tranzakcioadatok.cardholderprint!!.substring(1, 2) == "1" && tranzakcioadatok.cardholdername != "") nyomtatando += (tranzakcioadatok.cardholdername ?: "") + "\n\r"
                        if (tranzakcioadatok.orderCode != null && tranzakcioadatok.orderCode != "") {
                            //Ne legyen null,ne legyen üres
                            res = "ORDER:"
                            for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 6 - tranzakcioadatok.orderCode!!.length)) res += " "
                            res += tranzakcioadatok.orderCode
                            nyomtatando += res + "\n\r"
                        }
                        if (tranzakcioadatok.stan != null && tranzakcioadatok.stan != "") {
                            //IX. rész - Rendszer azonosító -
                            res = "STAN:"
                            for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 5 - tranzakcioadatok.stan!!.length)) res += " "
                            res += tranzakcioadatok.stan
                            nyomtatando += res + "\n\r"
                        }
                        if (tranzakcioadatok.fizosszeg != 0.0) {
                            //X. rész - összeg
                            res = "Osszeg/Total:"
                            // Unlike the payout slip, this amount is printed without rounding to
                            // App.alappenzkerek.
                            var aranyos = Math.ToString(tranzakcioadatok.fizosszeg)
                            for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 13 - aranyos.length)) res += " "
                            res += aranyos
                            nyomtatando += res + "\n\r"
                        }
                    } else nyomtatando = ""
                } else nyomtatando = ""
            } catch (e: Exception){
                globals.hiba(e.message + globals.stacktrace(e))
            }
            var res : String = ""
            for (i in 0..40) res += "-"
            if (nyomtatando != ""){
                val nyomtatandopirosfekete = nyomtatando.replace("[LF]", "\n")
                nyomtatando = kozeprerendez.toString() + "\r" + res + "\n" + kozeprerendez + "\r         \n" + kozeprerendez + "\r" + nyomtatandopirosfekete
            } else nyomtatando = ""
            var valasz: String
            if (nyomtatando == ""){
                if (beall("penztartipus") == "11") {
                    valasz = "Command=ra\t" + tipus + "\t\t" + penznem5 + "," + Math.ToString(osszeg)
                    if (peldany == 1) valasz += "|COPY1"
                    // The "od" step is chained only for type 11 and only when kellnyitas is 1.
                    if(kellnyitas == 1) valasz += "%01%01od"
                } else {
                    valasz = "Command=ra\t" + tipus + "\t" + penznem5 + "," + Math.ToString(osszeg)
                    if (peldany == 1) valasz += "|COPY1"
                }
            } else {
                // The slip is printed with pcd first. The ra deposit follows in the same message,
                // joined by "%01%01".
                valasz = "Command=pcd\tT\t" + nyomtatando
                if (beall("penztartipus") == "11") {
                    valasz += "%01%01ra\t" + tipus + "\t\t" + penznem5 + "," + Math.ToString(osszeg)
                    if (peldany == 1) valasz += "|COPY1"
                    if (kellnyitas == 1)  valasz += "%01%01od"
                } else {
                    valasz += "%01%01ra\t" + tipus + "\t" + penznem5 + "," + Math.ToString(osszeg)
                    if (peldany == 1) valasz += "|COPY1"
                }
            }
            valasz = penztargepkuldes(valasz)
            var zart = hu.ixsavan.fruitmobil.priorvalasz.feldolgoz(valasz)
            if (zart.errorCode == "F000") {
                val valaszolas = statusfeldolgozas(zart.status)
                if (valaszolas != "") {
                    ablakuzenet(valaszolas)
                    return 0
                }
                return 1
            }
            else {
                try {
                    ablakuzenet("Pénztárgép befizetés sikertelen!\n" + priorcashkozos.hibaszoveg(zart))
                    return 0
                }
                catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                    ablakuzenet(App.szava("Hiba!") + " " + priorcashkozos.kivetelszoveg(e))
                    return 0
                }
            }
        }
        catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép befizetés sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
        }
        return 0
    }
}
