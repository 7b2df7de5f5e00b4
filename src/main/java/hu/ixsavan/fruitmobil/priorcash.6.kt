package hu.ixsavan.fruitmobil

import android.database.Cursor

class priorcash {

    // Prints the order on the kitchen printer of the cash register: builds the print lines
    // (delivery data, header, courses, products, modifiers) and sends them to the machine.
    // Failures are recorded on the returned object.
    fun konyhanyomtato(ujparam: printparameters2, sikertelennyomtatas:String?):priorcashblokknyomvisszatype {
        var okx : String = ""

        val result = priorcashblokknyomvisszatype()
        result.sikertelennyomtatas = sikertelennyomtatas

        try {
            var lf = UrlEncode("") + '\r'
            val lfDupla = UrlEncode("")  + '\r'

            var csoportszavakszama = szamlarendez("")

            var lf2 = ""
            if(szamlarendez("") / 16 > 1.5){lf2 = lf}


            var ctrl2  = if (csoportszavakszama / 16 > 1.5) "" else ""


            val toprint = ArrayList<String>()

            toprint.add("Command=onfr")
            var kotojelsor =  ""
            for(i in 0..40) kotojelsor+="-"

            if (ujparam.hazhozszallitas) {


                ujparam.woltid?.takeIf { it != "" }?.apply { toprint.add("Command=pnft" + lf2 + UrlEncode(this.Subs(63))) }
                ujparam.hazhoznev?.takeIf { it != "" }?.apply { toprint.add("Command=pnft" + lf2 + UrlEncode(specikarakterek(this.Subs(63)))) }
                ujparam.hazhozcim?.takeIf { it != "" }?.apply { val ezcim = szodarabolas_prior(specikarakterek(this), 42)
                    for (t in 0 until ezcim.size)
                        toprint.add("Command=pnft" + lf2 + UrlEncode(ezcim[t].Subs(63)))
                }
                ujparam.hazhoztel?.takeIf { it != "" }?.apply {  toprint.add("Command=pnft" + lf2 + UrlEncode(specikarakterek(this.Subs(63)))) }
                ujparam.hazhozfutar?.takeIf { it != "" }?.apply { toprint.add("Command=pnft" + lf2 + UrlEncode("Futár: " + this.Subs(63))) }
                ujparam.hazhozmegj?.takeIf { it != "" }?.apply { toprint.add("Command=pnft" + lf2 + UrlEncode(specikarakterek(this.Subs(63)))) }
                ujparam.hazhozmegj2?.takeIf { it != "" }?.apply { toprint.add("Command=pnft" + lf2 + UrlEncode(specikarakterek(this.Subs(63)))) }
                ujparam.hazhozmegj3?.takeIf { it != "" }?.apply { toprint.add("Command=pnft" + lf2 + UrlEncode(specikarakterek(this.Subs(63)))) }
                toprint.add(ctrl2 + UrlEncode(kotojelsor))
            }

            ujparam.fejlec!!.split(*charArrayOf()).forEach {  if (it.trim().length > 0) {toprint.add("Command=pnft" + lf2 + UrlEncode(it.Subs(63)))}  }

            toprint.add(ctrl2 + UrlEncode(kotojelsor))


            if (ujparam.stornoblokk)
            {toprint.add("Command=pnft" + lfDupla + UrlEncode(""))}



            if (ujparam.kovkorblokk)
            {
                toprint.add("Command=pnft" + lfDupla + UrlEncode(App.szava("KÉREM A")))
                toprint.add("Command=pnft" + lfDupla + UrlEncode(App.szava("Fogás") + " " + (termekfelutes.aktiv?.minkor ?: 0) + ""))
                toprint.add("Command=pnft" + lfDupla + UrlEncode((termekfelutes.aktiv?.asztalnev ?: "") + " " + App.szava("")))
                if (beall("rendeles_osszegzes") == "1")
                {
                    toprint.add("Command=pnft" + lfDupla + UrlEncode(App.szava("")))
                }
            }



            if (!ujparam.kovkorblokk || beall("rendeles_osszegzes") == "1")
            {
                var ezadatbazis = adatbazis.kapcsolat()

                var kor = -1
                var vendeg = 0
                for(t in 0 until ujparam.termeklista.size) {

                    val dr = ujparam.termeklista[t]

                    if (kor != dr.kor_szam && (dr.kor_szam != -1 && !ujparam.kovkorblokk))
                    { toprint.add("Command=pnft" + lfDupla + UrlEncode(App.szava("Fogás") + " " + dr.kor_szam + ":"))
                        kor = dr.kor_szam
                        vendeg = 0
                    }
                    if (vendeg != dr.vendeg && (beall("rendvendegbontas") == "1"))
                    { toprint.add("Command=pnft" + lf + UrlEncode(App.szava("Vendég") + dr.vendeg + ":"))
                        vendeg = dr.vendeg
                    }

                    if (dr.menu == 1) {
                        val print1 = UrlEncode("  " + dr.darab + " " + dr.nev + " " + dr.kiszerelesnev)
                        toprint.add("Command=pnft" + ctrl2 + print1!!.Subs(63))
                    } else {
                        val print1 = UrlEncode(dr.darab.toString() + " " + dr.nev + " " + dr.kiszerelesnev)
                        toprint.add("Command=pnft" + ctrl2 + print1!!.Subs(63))}

                    if (dr.modositok != "" || dr.extra_modos != "")
                    {

                        var tomb = ArrayList<String>()
                        if (dr.modositok != "")
                        {

                            val modlst = dr.modositok.split(*charArrayOf()).get(0).split(",")
                            var modossz = "SELECT -1 as modosito_id "
                            for(idxtl in 0 until modlst.size) { val lst  = modlst.get(idxtl)
                                val ilst = lst.trim().toLongOrNull()
                                if(ilst != null) {modossz += " UNION ALL SELECT " + ilst}



                            }
                            val kifelist = "SELECT modosito_nev || '(' || SUM(1) || ')' as modnev  FROM  (" + modossz + ") t JOIN modositok ON  modositoid = modosito_id GROUP by modositoid"
                            adatbazis.ExecuteReader(ezadatbazis,kifelist).use {

                                while ((it as Cursor).moveToNext()) {
                                    val mnev = App.ekezetconvert(adatbazis.mezo(it, "modnev"))
                                    tomb.add(mnev)

                                }
                            }


                        }
                        if (dr.extra_modos != "")
                        {
                            tomb.add(App.ekezetconvert(dr.extra_modos).replace("\n", "").replace("${13.toChar()}", ""))
                        }

                        for(j in 0 until tomb.size) {tomb.apply { val print2 = UrlEncode("      " + tomb[j])
                            toprint.add("Command=pnft" + ctrl2 + print2!!.Subs(63))}}
                    }
                }

            }

            if (ujparam.stornoblokk)
            {toprint.add("Command=pnft" + lfDupla + UrlEncode(""))}


            toprint.add("Command=cnfr")
            if (beall("penztartipus") != "6" && (beall("penztartipus") != "11"))
            {

                var darab = 0;
                var i = 0
                while (i < toprint.size) {
                    if (result.volthiba != 0) {
                        break;
                    }

                    val visszax = priorvalasz.feldolgoz(penztargepkuldes(toprint[i],15000))
                    if ((visszax.errorCode == "" || visszax.errorCode == "") && darab < 4) {
                        Thread.sleep(500);
                        darab += 1;
                        if (darab == 2) {try{penztargepkuldes("Command=celfr")

                        }
                        catch(ee:Exception){
                            val xcurtime = globals.curtime()
                            priorlog("===\t" + xcurtime + "\t" + ee.message)
                            globals.hiba(ee.message+ globals.stacktrace(ee))
                        }}
                        // send every line again from the first one
                        i = -1
                    } else if (visszax.errorCode != "") {
                        priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(visszax))
                        result.sikertelennyomtatas = (result.sikertelennyomtatas ?: "") + globals.curtime() + " Sikertelen\n"
                        result.volthiba = 1
                    }
                    i++
                }


            } else {

                var sbprint = StringBuilder("Command=")

                var nyomtat = false
                var toprintelt = 0
                var ok: String


                for(index in 0 until toprint.size ) {var nyomtatfelulir = false

                    ok = toprint[index]

                    if (ok.indexOf("Command=pnft") == -1)
                    { var mondjparancs = ok.replace("Command=","")
                        if(index > 0){sbprint.append("%01%01")}
                        sbprint.append(mondjparancs)
                        nyomtat = false

                    }
                    else {toprintelt++;
                        if (toprintelt > 10 && nyomtat)
                        {
                            nyomtatfelulir = true
                        }
                        if (nyomtat == false || nyomtatfelulir)
                        { var mondjparancs = ok.replace("Command=","");
                            if(index > 0){sbprint.append("%01%01")}
                            sbprint.append(mondjparancs)
                            nyomtat = true
                        }
                        else
                        {sbprint.append("\n\n").append(ok.replace("Command=pnft",""))
                        }
                    }

                }
                val dtxx= sbprint.toString()
                var koz = penztargepkuldes(dtxx, 15000)
                val visszax = priorvalasz.feldolgoz(koz)
                if(visszax.errorCode!="" && visszax.errorCode!="") {
                    if(visszax.errorCode!="") {
                        priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(visszax))
                        result.sikertelennyomtatas = (result.sikertelennyomtatas ?: "") + globals.curtime() + " Sikertelen\n"
                        result.volthiba = 1
                    }
                    else{

                        val sttus = statusfeldolgozas(visszax.status)
                        if(sttus != ""){
                            result.sikertelennyomtatas = (result.sikertelennyomtatas ?: "") + globals.curtime() + " Sikertelen\n"
                            result.volthiba = 1
                            ablakuzenet(sttus)
                        }}

                }
                else {
                    priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(visszax))


                    Thread.sleep(500);
                    try {
                        penztargepkuldes("Command=celfr")
                    }
                    catch(ee:Exception){
                        priorlog("===\t" + globals.curtime() + "\t" + ee.message)
                        globals.hiba(ee.message + globals.stacktrace(ee))
                    }

                    result.sikertelennyomtatas = (result.sikertelennyomtatas ?: "") + globals.curtime() + " Sikertelen\n"
                    result.volthiba = 1}
            }

            if (result.volthiba == 0) {

                result.sikertelennyomtatas = (result.sikertelennyomtatas ?: "") + globals.curtime() + " Sikeres"
            }
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" +   priorcashkozos.kivetelszoveg(e))
            result.volthiba = 1
            result.sikertelennyomtatas = (result.sikertelennyomtatas ?: okx) + globals.curtime() + " Sikertelen\n"

            globals.hiba(e.message+ globals.stacktrace(e))
        } finally {
            if (result.volthiba == 1)
            {

                try {penztargepkuldes("Command=cnfr")


                }
                catch(ee:Exception){
                    val xcurtime = globals.curtime()
                    priorlog("===\t" + xcurtime + "\t" + ee.message)
                    globals.hiba(ee.message+ globals.stacktrace(ee))
                }
            }
        }

        return result
    }


}
