package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.tableload.vivovalasz

class priorcash {

    // Builds the card-payment print commands from the transaction data, sends them to the cash
    // register, and handles retries and errors. Returns null if an exception occurs.
    fun bankkartyaadat(tranzakcioadatok: vivovalasz, tipus: Int): priorcashblokknyomvisszatype? {
        var listsorszam: Int
        val ret =
            priorcashblokknyomvisszatype()
        try {
            val sorhossz = inttryparse(beall("adougyikarszam"))
            val receiptlist =
                ArrayList<String>()
            // Only the two heading lines use this prefix. The field lines below use a literal,
            // already percent-encoded prefix.
            val prefix = UrlEncode("\t\u0098")+"\r"
            // Fejlec
            receiptlist.add("Command=onfr")
            var nyomtat = ""
            // Only tipus 0 and 1 print a heading line; any other value prints none.
            if (tipus == 0) {
                // Centring: 23 is the length of "Sikertelen/Unsuccessful", e.g. sorhossz 42 gives
                // 9 leading spaces. When sorhossz is below 23 the count is negative and no spaces
                // are added.
                listsorszam = (sorhossz - 23) / 2
                for(i in 0 until listsorszam) {
                    nyomtat += " "
                }
                nyomtat += "Sikertelen/Unsuccessful"
                receiptlist.add("Command=pnft$prefix"+UrlEncode(nyomtat.Subs(63)))
            }
            if (tipus == 1) {
                //Storno
                listsorszam = (sorhossz - 6) / 2
                // 6 is the length of "STORNO", e.g. sorhossz 42 gives 18 leading spaces.
                for(i in 0 until listsorszam) {
                    nyomtat += " "
                }
                nyomtat += "STORNO"
                receiptlist.add("Command=pnft$prefix"+UrlEncode(nyomtat.Subs(63)))
            }
            // A null or empty nyomtatasiadatok builds the receipt from the separate fields;
            // otherwise the supplied print lines are used as they are.
            if ((tranzakcioadatok.nyomtatasiadatok == "")||(tranzakcioadatok.nyomtatasiadatok == null)) {
                nyomtat = "Terminal ID:"
                // Right-aligns the value against the 12-character label, e.g. an 8-character tid
                // with sorhossz 42 gives 22 spaces. A null tid throws, and the whole method
                // returns null.
                for(i in tranzakcioadatok.tid!!.length+12 until sorhossz) {
                    nyomtat += " "
                }
                nyomtat += tranzakcioadatok.tid
                receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                    nyomtat.Subs(63)
                ))
                try {
                    nyomtat = "Ido/Time:"
                    // A null datumstring passes the empty check and throws at !!. The inner catch
                    // then drops only the time line.
                    val idotext: String =
                        if (tranzakcioadatok.datumstring != "") {
                            tranzakcioadatok.datumstring!!
                        } else {
                            vivodatum(tranzakcioadatok.datum)
                        }
                    for(i in 9+idotext.length  until sorhossz) {
                        nyomtat += " "
                    }
                    nyomtat += idotext
                    receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                        nyomtat.Subs(63)
                    ))
                } catch (d: Exception) {
                }
                nyomtat = "TXID:"
                // A null transzam throws and makes the method return null.
                for(i in tranzakcioadatok.transzam!!.length+5 until sorhossz) {
                    nyomtat += " "
                }
                nyomtat += tranzakcioadatok.transzam
                receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                    nyomtat.Subs(63)
                ))
                if ((tranzakcioadatok.cardtype != null) && (tranzakcioadatok.cardtype != "")) {
                    nyomtat = "Kartya/Card:"
                    for(i in (tranzakcioadatok.cardtype ?: "").length+12 until sorhossz) {
                        nyomtat += " "
                    }
                    nyomtat += tranzakcioadatok.cardtype
                    receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                        nyomtat.Subs(63)
                    ))
                    if ((tranzakcioadatok.cardnum != null) && (tranzakcioadatok.cardnum != "")) {
                        var maszkoltbankkartya: String = tranzakcioadatok.cardnum ?: ""
                        // The card number and the expiration date, plus one separating space, are
                        // centred together as one block.
                        var xxxsize = maszkoltbankkartya.trim().length
                        if ((tranzakcioadatok.expirationdate != null) && (tranzakcioadatok.expirationdate!!.trim() != "")) {
                            xxxsize += (""+tranzakcioadatok.expirationdate).trim().length +1
                        }
                        // centrirozas
                        listsorszam = (sorhossz - xxxsize) / 2
                        var btsend_space = ""
                        for(i in 0 until listsorszam) {
                            btsend_space += " "
                        }
                        maszkoltbankkartya = btsend_space+""+maszkoltbankkartya.trim()
                        if ((tranzakcioadatok.expirationdate != null) && (tranzakcioadatok.expirationdate!!.trim() != "")) {
                            maszkoltbankkartya += " "+tranzakcioadatok.expirationdate?.trim()
                        }
                        receiptlist.add("Command=pnft%09%c2%88\r" + UrlEncode(
                            maszkoltbankkartya.Subs(63)
                        ))
                    }
                }
                if ((tranzakcioadatok.respMessageResp != null) && (tranzakcioadatok.respMessageResp != "")) {
                    nyomtat = "Valasz/Resp:"
                    for(i in (tranzakcioadatok.respMessageResp ?: "").length+12 until sorhossz) {
                        nyomtat += " "
                    }
                    nyomtat += tranzakcioadatok.respMessageResp
                    receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                        nyomtat.Subs(63)
                    ))
                }
                if ((tranzakcioadatok.auth != null) && (tranzakcioadatok.auth != "")) {
                    nyomtat = "Eng.sz/Auth:"
                    for(i in (tranzakcioadatok.auth ?: "").length+12 until sorhossz) {
                        nyomtat += " "
                    }
                    nyomtat += tranzakcioadatok.auth
                    receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                        nyomtat.Subs(63)
                    ))
                }
                if ((tranzakcioadatok.cardholderprint != null) && (tranzakcioadatok.cardholderprint != "")) {
                    if (tranzakcioadatok.cardholderprint!!.length > 1) {
                        // The second character of cardholderprint decides whether the name is
                        // printed. The name is printed without padding, and a null name becomes an
                        // empty string.
                        val s = tranzakcioadatok.cardholderprint!!.substring(1, 2) // A masodik bit jelzi, hogy a kuldott nevet nyomtasson-e?
                        if (s == "1") {
                            if (tranzakcioadatok.cardholdername != "") {
                                receiptlist.add(
                                    "Command=pnft%09%c2%88\r" + UrlEncode(
                                        (tranzakcioadatok.cardholdername ?: "").Subs(
                                            63
                                        )
                                    )
                                )
                            }
                        }
                    }
                }
                if ((tranzakcioadatok.orderCode != null) && (tranzakcioadatok.orderCode != "")) {
                    nyomtat = "ORDER:"
                    // This line pads to a fixed 42 columns, not to sorhossz.
                    for(i in (tranzakcioadatok.orderCode ?: "").length+6 until 42) {
                        nyomtat += " "
                    }
                    nyomtat += tranzakcioadatok.orderCode
                    receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                        nyomtat.Subs(63)
                    ))
                }
                if ((tranzakcioadatok.stan != null) && (tranzakcioadatok.stan != "")) {
                    nyomtat = "STAN:"
                    // This line also pads to a fixed 42 columns, not to sorhossz.
                    for(i in (tranzakcioadatok.stan ?: "").length+5 until 42) {
                        nyomtat += " "
                    }
                    nyomtat += tranzakcioadatok.stan
                    receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                        nyomtat.Subs(63)
                    ))
                }
                // A zero amount prints no total line.
                if (tranzakcioadatok.fizosszeg != 0.0) {
                    nyomtat = "Osszeg/Total:"
                    val fizosszeg = hu.ixsavan.fruitmobil.tableload.Math.ToString(tranzakcioadatok.fizosszeg)
                    // 13 is the length of "Osszeg/Total:".
                    for(i in fizosszeg.length+13 until sorhossz) {
                        nyomtat += " "
                    }
                    nyomtat += fizosszeg
                    receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                        nyomtat.Subs(63)
                    ))
                }
            } else {
                // Bankkartyafizetes - nyomtatasi adatok listajaval...
                var sor: List<String> = tranzakcioadatok.nyomtatasiadatok!!.replace("\n","").split('\r')
                // Each \r-separated line becomes one print command, with \n removed first. A
                // trailing \r yields an empty final line.
                for(i in sor.indices) {
                    receiptlist.add("Command=pnft"+"%09"+"%c2"+"%88"+"\r" +UrlEncode(
                        sor[i].Subs(63)))
                }
            }
            // "cnfr" closes the block that "onfr" opened and is always the last command.
            receiptlist.add("Command=cnfr")
            // Register types 6 and 11 get every command in a single request; all others get one
            // request per command.
            if ((beall("penztartipus") == "6")||(beall("penztartipus") == "11")) {
                // Minden parancs egy kuldesben
                var header = false
                var cmd = "Command="
                for(j in receiptlist.indices) {
                    // In one-send mode, commands without "pnft" ("onfr", "cnfr") are joined after
                    // a %01%01 separator and end any open print block. The first print line of a
                    // block keeps its "pnft" name. Later lines drop "Command=pnft" and are joined
                    // with "\n\n", keeping their own line prefix.
                    if (receiptlist[j].indexOf("Command=pnft") == -1) {
                        // A header
                        header = false
                        val s = receiptlist[j].replace("Command=", "")
                        if (j > 0) {
                            cmd += "%01%01" // Sortores!
                        }
                        cmd += s
                    } else {
                        // A nyomtato parancs
                        if (!header) {
                            header = true
                            val ny = receiptlist[j].replace("Command=", "")
                            if (j > 0) {
                                cmd += "%01%01" // Sortores!
                            }
                            cmd += ny
                        } else {
                            cmd += "\n\n"+receiptlist[j].replace("Command=pnft","")
                        }
                    }
                }
                val response_iphone = penztargepkuldes(cmd, 15000)
                val ret_vlasz = priorvalasz.feldolgoz(response_iphone)
                // In one-send mode F092/F090 is not retried. It is reported, "celfr" is sent after
                // 500 ms, and the receipt is marked as failed.
                if ((ret_vlasz.errorCode == "F092")||(ret_vlasz.errorCode == "F090")) {
                    priorcashkozos.hibajelzes(
                        App.szava(
                            "Pénztárgép nyomtatás sikertelen!")+"\n"+priorcashkozos.hibaszoveg(
                            ret_vlasz))
                    Thread.sleep(500)
                    try {
                        penztargepkuldes("Command=celfr")
                    } catch (e: Exception) {
                        priorlog("===\t" + globals.curtime() + "\t" + e.message)
                        globals.hiba(e.message + globals.stacktrace(e))
                    }
                    // Failure lines accumulate with a timestamp rather than replacing earlier
                    // ones.
                    ret.sikertelennyomtatas = (ret.sikertelennyomtatas ?: "") + (globals.curtime()+ " Sikertelen\n")
                    ret.volthiba = 1
                } else {
                    if (ret_vlasz.errorCode != "F000") {
                        // Egyeb hibakod
                        priorcashkozos.hibajelzes(
                            App.szava(
                                "Pénztárgép nyomtatás sikertelen!")+"\n"+priorcashkozos.hibaszoveg(
                                ret_vlasz))
                        ret.sikertelennyomtatas = (ret.sikertelennyomtatas ?: "") + (globals.curtime()+ " Sikertelen\n")
                        ret.volthiba = 1
                    } else {
                        // Elvileg OK
                        val xyz = statusfeldolgozas(ret_vlasz.status)
                        if (xyz != "") {
                            ret.sikertelennyomtatas = (ret.sikertelennyomtatas ?: "") + (globals.curtime()+ " Sikertelen\n")
                            ret.volthiba = 1
                            ablakuzenet(xyz)
                        }
                    }
                }
            } else {
                // Parancsonkenti kuldes
                var varakozas = 0
                listsorszam = 0
                while (listsorszam < receiptlist.size) {
                    // Stops at the first failed command, so the commands after it are never sent.
                    if (ret.volthiba != 0)
                        break

                    val feldolg = penztargepkuldes(receiptlist[listsorszam], 15000)
                    val ret_vlasz = priorvalasz.feldolgoz(feldolg)
                    if (((ret_vlasz.errorCode == "F092")||(ret_vlasz.errorCode == "F090"))&&(varakozas < 4)) {
                        // Varakozas, majd ujrakuldes az elso parancstol
                        Thread.sleep(500)
                        varakozas++
                        if (varakozas == 2) {
                            // Only on the second restart is "celfr" sent before resending. A
                            // failure here is logged and the retry goes on anyway.
                            try {
                                penztargepkuldes("Command=celfr")
                            } catch (e: Exception) {
                                priorlog("===\t" + globals.curtime() + "\t" + e.message)
                                globals.hiba(e.message + globals.stacktrace(e))
                            }
                        }
                        // Setting -1 makes the increment below yield 0, so the whole receipt is
                        // resent from "onfr". At most 4 such restarts happen; a fifth F092/F090
                        // falls to the else branch and is reported as an error.
                        listsorszam = -1
                    } else {
                        if (ret_vlasz.errorCode != "F000") {
                            // Egyeb hibakod
                            priorcashkozos.hibajelzes(
                                App.szava(
                                    "Pénztárgép nyomtatás sikertelen!")+"\n"+priorcashkozos.hibaszoveg(
                            ret_vlasz))
                            ret.sikertelennyomtatas = (ret.sikertelennyomtatas ?: "") + (globals.curtime() + " Sikertelen\n")
                            ret.volthiba = 1
                        }
                    }
                    listsorszam++
                }
            }
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(
                App.szava(
                    "Pénztárgép nyomtatás sikertelen!")+"\n"+priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            // Any exception returns null instead of ret, so the caller gets no volthiba or failure
            // text.
            return null
        }
        return ret
    }

}
