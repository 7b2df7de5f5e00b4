package hu.ixsavan.fruitmobil

import android.database.Cursor
import hu.ixsavan.fruitmobil.tableload.vivovalasz

// Cash register operations: the day close, the payment-in and the payment-out, plus helpers for printing
// and for reading columns from a cursor.
class epriorcash {

    /**
     * Sends the day close with a 15000 timeout. Returns 1 on success and 0 on any failure, after
     * the user has been told.
     */
    fun napzaras(): Int {
        try {
            val res = priorcashkozos.kuldes("Request2", "command=pgr\t1\t19&ver=v2", 15000) { it }
            var pv = priorvalasz.feldolgoz(res)
            // F030 counts as success for the day close as well as F000. The payment-in and
            // payment-out accept only F000.
            if (pv.errorCode != "F000" && pv.errorCode != "F030") {
                uzenet("Pénztárgép nap zárás sikertelen!\n" + priorcashkozos.hibaszoveg(pv))
                return 0
            } else {
                // A non-empty status text still fails the close even though the error code was
                // accepted.
                var s = statusfeldolgozas(pv.status)
                if (s != "") {
                    uzenet(s)
                    return 0
                }
                return 1
            }
        } catch (e: Exception) {
            epriorlog("===\t" + globals.curtime() + "\t" + e.message)
            var s = App.szava("Pénztárgép nap zárás sikertelen!")
            priorcashkozos.hibajelzes(s + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }
    }

    /**
     * Books a payment-in, optionally preceded by a card-transaction slip. Returns 1 only on F000
     * with an empty status text.
     */
    fun befizetes(osszeg: Double, penznem5: String = "P", tipus: String = "0", peldany: Int = 2, tranzakcioadatok: vivovalasz? = null, kellnyitas: Int = 0, recpttype: Int = 1): Int {
        var osszeg = osszeg
        try {
            // Rounds to the nearest multiple of 5: 1232 becomes 1230 and 1233 becomes 1235, so a
            // remainder up to 2 rounds down. Kotlin's % keeps the sign of the dividend, so a
            // negative amount always moves toward zero (-1233 becomes -1230).
            if (osszeg % 5.0 != 0.0) {
                if (osszeg % 5.0 <= 2) {
                    osszeg = osszeg - (osszeg % 5.0)
                } else {
                    osszeg = osszeg + ( 5.0 - (osszeg % 5.0))
                }
            }
            var szelesseg = tryparse(getSetting("adougyikarszam"))
            var s = ""
            if (tranzakcioadatok != null) {
                try {
                    if (tranzakcioadatok.tid != null) {
                        s = s + kitolt("Terminal ID:", szelesseg - (tranzakcioadatok.tid ?: "").length) + (tranzakcioadatok.tid ?: "") + "\n\r"
                    }
                    if (tranzakcioadatok.datumstring != "") {
                        // The !! here and below throws on a null field. The inner catch then keeps
                        // the lines built so far, and the request is still sent with that partial
                        // slip text.
                        s = s + kitolt("Ido/Time:", szelesseg - tranzakcioadatok.datumstring!!.length) + tranzakcioadatok.datumstring + "\n\r"
                    } else {
                        s = s + kitolt("Ido/Time:", szelesseg - (tranzakcioadatok.datum ?: "").length) + (tranzakcioadatok.datum ?: "") + "\n\r"
                    }
                    s = s + kitolt("TXID:", szelesseg - tranzakcioadatok.transzam!!.length) + tranzakcioadatok.transzam + "\n\r"
                    s = s + kitolt("Kartya/Card:", szelesseg - tranzakcioadatok.cardtype!!.length) + tranzakcioadatok.cardtype + "\n\r"
                    var kartyaszam = tranzakcioadatok.cardnum
                    var expirationdate = tranzakcioadatok.expirationdate
                    if (kartyaszam != null && kartyaszam != "") {
                        var kartyaszamsavolszamitas = kartyaszam.trim().length
                        if (expirationdate != null && expirationdate.trim() != "") { kartyaszamsavolszamitas = kartyaszamsavolszamitas + 1 + expirationdate.trim().length }
                        // Centres the card number and expiry on the line. With width 42, a
                        // 16-digit number, a space and a 5-character expiry take 22, leaving 20,
                        // so 10 spaces go in front. A line wider than the paper gets no indent.
                        var eleresav = szelesseg - kartyaszamsavolszamitas
                        if (eleresav < 0) eleresav = 0
                        var pre = ""
                        for (i in 0 until eleresav / 2) pre = pre + " "
                        var kartyasavtartalom = kartyaszam.trim()
                        if (expirationdate != null && expirationdate.trim() != "") { kartyasavtartalom = kartyasavtartalom + " " + expirationdate.trim() }
                        s = s + pre + kartyasavtartalom + "\n\r"
                    }
                    if (tranzakcioadatok.respMessageResp != null && tranzakcioadatok.respMessageResp != "") {
                        s = s + kitolt("Valasz/Resp:", szelesseg - (tranzakcioadatok.respMessageResp ?: "").length) + (tranzakcioadatok.respMessageResp ?: "") + "\n\r"
                    }
                    if (tranzakcioadatok.auth != null && tranzakcioadatok.auth != "") {
                        s = s + kitolt("Eng.sz/Auth:", szelesseg - (tranzakcioadatok.auth ?: "").length) + (tranzakcioadatok.auth ?: "") + "\n\r"
                    }
                    // The length check keeps substring(1, 2) from throwing. The name is printed
                    // only when the second character is "1".
                    if (tranzakcioadatok.cardholderprint != null && tranzakcioadatok.cardholderprint != "" && (tranzakcioadatok.cardholderprint?.length ?: 0) > 1) {
                        if (tranzakcioadatok.cardholderprint?.substring(1, 2) == "1" && tranzakcioadatok.cardholdername != "") {
                            s = s + (tranzakcioadatok.cardholdername ?: "") + "\n\r"
                        }
                    }
                    if (tranzakcioadatok.orderCode != null && tranzakcioadatok.orderCode != "") {
                        s = s + kitolt("ORDER:", szelesseg - (tranzakcioadatok.orderCode ?: "").length) + (tranzakcioadatok.orderCode ?: "") + "\n\r"
                    }
                    if (tranzakcioadatok.stan != null && tranzakcioadatok.stan != "") {
                        s = s + kitolt("STAN:", szelesseg - (tranzakcioadatok.stan ?: "").length) + (tranzakcioadatok.stan ?: "") + "\n\r"
                    }
                    if (tranzakcioadatok.fizosszeg != 0.0) {
                        s = s + kitolt("Osszeg/Total:", szelesseg - (formatDouble(tranzakcioadatok.fizosszeg).length)) + formatDouble(tranzakcioadatok.fizosszeg) + "\n\r"
                    }
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }
            var hosszuvonal = ""
            // 0..40 is inclusive, so the rule has 41 dashes.
            for (i in 0..40) hosszuvonal = hosszuvonal + "-"
            var napizaras = ""
            if (s != "") {
                napizaras = "B\r" + hosszuvonal + "\nB\r         \nB\r" + s.replace("[LF]", "\n")
            }
            var lekerdezo = ""
            if (napizaras != "") {
                // With slip text, the payment-in is chained after the print command using the
                // %01%01 separator in the same request.
                lekerdezo = "Command=pcd\tT\t" + napizaras
                // Only peldany == 1 adds |COPY1; every other count adds nothing.
                lekerdezo += "%01%01ra\t" + tipus + "\t\t\t" + recpttype + "\t\t\n" + penznem5 + "," + formatDouble(osszeg) + (if (peldany == 1) "|COPY1" else "")
                // "od" is appended only when kellnyitas is 1, in both branches.
                if (kellnyitas == 1) {
                    lekerdezo += "%01%01od"
                }
            } else {
                lekerdezo = "Command=ra\t" + tipus + "\t\t\t" + recpttype + "\t\t\n" + penznem5 + "," + formatDouble(osszeg) + (if (peldany == 1) "|COPY1" else "")
                if (kellnyitas == 1) {
                    lekerdezo += "%01%01od"
                }
            }
            var tartalom = penztargepkuldes(lekerdezo)
            var pv = priorvalasz.feldolgoz(tartalom)
            if (pv.errorCode == "F000") {
                var s = statusfeldolgozas(pv.status)
                if (s != "") {
                    uzenet(s)
                    return 0
                } else {
                    return 1
                }
            } else {
                try {
                    uzenet("Pénztárgép befizetés sikertelen!\n" + priorcashkozos.hibaszoveg(pv))
                    return 0
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                    uzenet(App.szava("Hiba!") + " " + priorcashkozos.kivetelszoveg(e))
                    return 0
                }
            }
        } catch (e: Exception) {
            var s = App.szava("Pénztárgép befizetés sikertelen!")
            priorcashkozos.hibajelzes(s + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }
    }

    /**
     * Books a payment-out. Returns 1 only on F000 with an empty status text.
     */
    fun kifizetes(osszeg: Double, peldany: Int = 2, tranzakcioadatok: vivovalasz? = null, penznem5: String = "P", recpttype: Int = 0): Int {
        try {
            var s = ""
            if (tranzakcioadatok != null) {
                try {
                    // Line width here is a fixed 42, not the adougyikarszam setting that befizetes
                    // uses.
                    s = s + kitolt("TID:" + (tranzakcioadatok.tid ?: ""), 42 - (tranzakcioadatok.datum ?: "").length) + (tranzakcioadatok.datum ?: "") + "[LF]\n"
                    s = s + kitolt("TXID:", 42 - tranzakcioadatok.transzam!!.length) + tranzakcioadatok.transzam + "[LF]\n"
                    s = s + (tranzakcioadatok.cardtype ?: "") + "[LF]\n"
                    if (tranzakcioadatok.respMessageResp != "") {
                        s = s + (tranzakcioadatok.respMessageResp ?: "") + "[LF]\n"
                    }
                    // These !! and the substring throw on null fields or a cardholderprint shorter
                    // than 2 characters. The inner catch then leaves s partly built.
                    s = s + kitolt(tranzakcioadatok.cardnum!!, 42 - tranzakcioadatok.expirationdate!!.length) + tranzakcioadatok.expirationdate + "[LF]\n"
                    if (tranzakcioadatok.cardholderprint!!.substring(1, 2) == "1" && tranzakcioadatok.cardholdername != "") {
                        s = s + (tranzakcioadatok.cardholdername ?: "") + "[LF]\n"
                    }
                    s = s + kitolt("STAN:", 42 - tranzakcioadatok.stan!!.length) + tranzakcioadatok.stan + "[LF]\n"
                    s = s + kitolt("STORNO:", 42 - formatDouble(hu.ixsavan.fruitmobil.tableload.Math.Round(tranzakcioadatok.fizosszeg, App.alappenzkerek)).length) + formatDouble(hu.ixsavan.fruitmobil.tableload.Math.Round(tranzakcioadatok.fizosszeg, App.alappenzkerek)) + "[LF]\n         [LF]\n"
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }
            var hosszuvonal = ""
            for (i in 0..40) hosszuvonal = hosszuvonal + "-"
            val nyugta = ""
            if (s != "") {
                // built but not sent with the command
                val nyugtaszoveg = "\nB\r         \nB\r" + hosszuvonal + "\nB\r         \nB\r" + s.replace("[LF]", "\n")
            }
            var lekerdezo = ""
            // Unlike befizetes, the amount is rounded with App.alappenzkerek, not to a multiple of
            // 5. The payment type is fixed at 10.
            lekerdezo = "Command=po\t10\t\t\t" + recpttype + "\t\t\n" + penznem5 + "," + formatDouble(hu.ixsavan.fruitmobil.tableload.Math.Round(osszeg, App.alappenzkerek)) + (if (peldany == 1) "|COPY1" else "")
            if (nyugta != "") {
                lekerdezo = lekerdezo + "%01%019T\t"
            }
            var tartalom = penztargepkuldes(lekerdezo)
            var pv = priorvalasz.feldolgoz(tartalom)
            if (pv.errorCode == "F000") {
                var s = statusfeldolgozas(pv.status)
                if (s != "") {
                    uzenet(s)
                    return 0
                } else {
                    // The pause runs only for recpttype 0 and blocks the calling thread. A
                    // negative setting is clamped to no wait.
                    if (recpttype == 0) {
                        var varakozas = 0
                        varakozas = tryparse(getSetting("priorcashwait"))
                        if (varakozas < 0) varakozas = 0
                        Thread.sleep(varakozas.toLong())
                    }
                    return 1
                }
            } else {
                try {
                    uzenet("Pénztárgép kifizetés sikertelen!\n" + priorcashkozos.hibaszoveg(pv))
                    return 0
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                    uzenet(App.szava("Hiba!") + " " + priorcashkozos.kivetelszoveg(e))
                    return 0
                }
            }
        } catch (e: Exception) {
            var s = App.szava("Pénztárgép kifizetés sikertelen!")
            priorcashkozos.hibajelzes(s + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }
    }

    /**
     * A column missing from the cursor (index -1) is treated as null instead of throwing.
     */
    private fun Cursor.isNull(column: String): Boolean {
        val index = getColumnIndex(column)
        return index < 0 || this.isNull(index)
    }

    /**
     * A count of 0 uses the one-argument App.szava overload; any other count is passed through.
     */
    private fun szamlanyomtatoSzoveg( peldanyszam: Int, szoveg: String):String
    {
        if (peldanyszam == 0)
        {
            return App.szava(szoveg)
        } else
        {
            return App.szava(szoveg, peldanyszam)
        }
    }

}
