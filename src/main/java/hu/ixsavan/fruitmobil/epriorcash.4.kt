package hu.ixsavan.fruitmobil

class epriorcash {

    private fun konyhanyomtatosikertelenhozzaad(blokk: priorcashblokknyomvisszatype,szoveg:String) {
        blokk.sikertelennyomtatas = (if (blokk.sikertelennyomtatas == null) "" else blokk.sikertelennyomtatas) + szoveg
    }

    fun zaroszalagnyomtatas(adminlista: MutableList<adminlisttype>) {
        var hiba = false
        try {

            var nyomtatas=priorcash.zaroszalagsorok(adminlista,"%09%c2%81\r","%09%c2%88\r")
            var proba = 0
            var i=0
            // After four restarts, F092 or F090 falls through to the failure branch like any other
            // non-F000 code.
            while (i < nyomtatas.size && !hiba) {
                val valasz = priorvalasz.feldolgoz(penztargepkuldes(nyomtatas[i], 15000))
                // F092/F090 esetén legfeljebb négyszer újrakezdi a nyomtatást az első sortól
                if ((valasz.errorCode == "F092" || valasz.errorCode == "F090") && proba < 4) {
                    Thread.sleep(500)
                    proba++
                    if (proba == 2) {
                        // a második próbálkozásnál Command=celfr küldése
                        try {
                            penztargepkuldes("Command=celfr")
                        } catch (e: Exception) {
                            epriorlog("===\t${globals.curtime()}\t${e.message}")
                            globals.hiba("${e.message}${globals.stacktrace(e)}")
                        }
                    }
                    // Set to -1 because the i++ at the end of the loop brings it to 0.
                    i=-1
                } else if (valasz.errorCode != "F000") {
                    priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(valasz))
                    hiba = true
                }

                i++
            }
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            hiba = true
            globals.hiba("${e.message}${globals.stacktrace(e)}")
        } finally {
            // Any failure, whether an error code or an exception, ends with a single Command=cnfr;
            // if sending it fails, that is only logged.
            if (hiba) {
                try {
                    penztargepkuldes("Command=cnfr")
                } catch (e: Exception) {
                    epriorlog("===\t${globals.curtime()}\t${e.message}")
                    globals.hiba("${e.message}${globals.stacktrace(e)}")
                }
            }
        }
    }
    fun szodarabolas_prior(str:String,hossz:Int): MutableList<String> {
        var sor = ""
        var sorok=mutableListOf<String>()
        try {
            for (c in str.split(' ')) {
                // Strict less-than with hossz 10: "alma korte" gives " alma" (5), then 5+1+5=11
                // starts a new line. A word longer than hossz stays whole on its own line.
                if (sor.length + 1 + c.length < hossz)
                    sor += " " + c
                else {
                    if (sor!="") sorok.add(sor.trim())
                    sor = c
                }
            }
            // An empty str still yields one empty line.
            if (sor!="") sorok.add(sor.trim())
        } catch (e:Exception) {
            globals.hiba("${e.message}${globals.stacktrace(e)}")
        }
        return sorok
    }

}
