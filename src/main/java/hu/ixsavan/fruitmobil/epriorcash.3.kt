package hu.ixsavan.fruitmobil

object epriorcash {

    // egy konyhai nyomtatas: osszeallitja a parancssorokat es elkuldi a penztargepnek
    fun konyhanyomtato(ujparam : printparameters2, sikertelennyomtatas : String?) : priorcashblokknyomvisszatype {
        var eredmeny= priorcashblokknyomvisszatype()
        eredmeny.sikertelennyomtatas=sikertelennyomtatas
        try {
            var ls= mutableListOf<String>()
            var parancs= ""
            val vkulcs=UrlEncode("") + "\r"
            val bkulcs=UrlEncode("")+"\r"

            var szklksz=szamlarendez("");
            var ppk=if (szamlarendez("")/16>1.5) vkulcs else "";
            var kppk=if (szklksz/16>1.5) "" else "";

            parancs="Command=onfr"
            ls.add(parancs)

            var elvalaszto="-".repeat(41)

            // hazhozszallitas
            if (ujparam.hazhozszallitas) {

                var woltid=ujparam.woltid
                var nev=ujparam.hazhoznev
                var cim=ujparam.hazhozcim
                var tel=ujparam.hazhoztel
                var futar=ujparam.hazhozfutar
                var subsize=63
                var woltmegj=ujparam.hazhozmegj
                var megj2=ujparam.hazhozmegj2
                var megj3=ujparam.hazhozmegj3

                if (woltid!=null && woltid!="") {
                    parancs="Command=pnft"+ppk+ UrlEncode(woltid.Subs(subsize))
                    ls.add(parancs)
                }
                if (nev!=null && nev!="") {
                    parancs="Command=pnft"+ppk+ UrlEncode(specikarakterek(nev.Subs(subsize)))
                    ls.add(parancs)
                }

                if (cim!=null && cim!="")  {
                    val csuszcim=  szodarabolas_prior(specikarakterek(cim),42)
                    for (c in csuszcim)
                    {
                        parancs="Command=pnft"+ppk+ UrlEncode(c.Subs(subsize))
                        ls.add(parancs)
                    }
                }

                if (tel!=null && tel!="") {
                    parancs="Command=pnft"+ppk+ UrlEncode(specikarakterek(tel.Subs(subsize)))
                    ls.add(parancs)
                }
                if (futar!=null && futar!="") {
                    parancs="Command=pnft"+ppk+ UrlEncode("Futár: "+futar.Subs(subsize))
                    ls.add(parancs)
                }

                if (woltmegj!=null && woltmegj!="") {
                    parancs="Command=pnft"+ppk+ UrlEncode(specikarakterek(woltmegj.Subs(subsize)))
                    ls.add(parancs)
                }
                if (megj2!=null && megj2!="") {
                    parancs="Command=pnft"+ppk+ UrlEncode(specikarakterek(megj2.Subs(subsize)))
                    ls.add(parancs)
                }
                if (megj3!=null && megj3!="") {
                    parancs="Command=pnft"+ppk+ UrlEncode(specikarakterek(megj3.Subs(subsize)))
                    ls.add(parancs)
                }

                parancs=""+UrlEncode(elvalaszto)
                ls.add(parancs)
            }

            var header=ujparam.fejlec

            var sorok=(header ?: "").split(*charArrayOf())
            for (ss in sorok) {
                if (ss.trim().length>0) {
                    parancs="Command=pnft"+ppk+ UrlEncode(ss.Subs(63))
                    ls.add(parancs)
                }
            }

            parancs=""+UrlEncode(elvalaszto)
            ls.add(parancs)

            val stornoblokk=ujparam.stornoblokk
            val kovkorblokk=ujparam.kovkorblokk

            if (stornoblokk)
            {
                parancs = "Command=pnft" + bkulcs + UrlEncode("")
                ls.add(parancs)
            }
            if (kovkorblokk)
            {
                parancs="Command=pnft"+bkulcs+UrlEncode(App.szava("KÉREM A"))
                ls.add(parancs)
                parancs="Command=pnft"+bkulcs+UrlEncode(App.szava("Fogás")+" "+(termekfelutes.aktiv?.minkor ?: 0)+"")
                ls.add(parancs)
                parancs="Command=pnft"+bkulcs+UrlEncode((termekfelutes.aktiv?.asztalnev ?: "")+" "+App.szava(""))
                ls.add(parancs)
                if (getSetting("rendeles_osszegzes")=="1")
                {
                    parancs="Command=pnft"+bkulcs+UrlEncode(App.szava(""))
                    ls.add(parancs)
                }
            }

            // termekek a modositoikkal
            if (!kovkorblokk || getSetting("rendeles_osszegzes")=="1") {
                val db3=adatbazis.kapcsolat()
                val termeklista=ujparam.termeklista ?: emptyList()
                var lastkor=-1
                var lastvendeg=0

                for (ps in termeklista) {
                    if (lastkor!=ps.kor_szam && ps.kor_szam!=-1 && !kovkorblokk)
                    {
                        parancs="Command=pnft"+bkulcs+ UrlEncode(App.szava("Fogás")+" "+ps.kor_szam+":")
                        ls.add(parancs)
                        lastkor=ps.kor_szam
                        lastvendeg=0
                    }

                    if (lastvendeg!=ps.vendeg && getSetting("rendvendegbontas")=="1")
                    {
                        parancs="Command=pnft"+vkulcs+ UrlEncode(App.szava("Vendég")+ps.vendeg+":")
                        ls.add(parancs)
                        lastvendeg=ps.vendeg
                    }

                    if (ps.menu == 1)
                        parancs="Command=pnft"+kppk+ UrlEncode("  "+ps.darab +" "+ ps.nev + " "+ ps.kiszerelesnev).Subs(63)
                    else
                        parancs="Command=pnft"+kppk+ UrlEncode(ps.darab +" "+ ps.nev + " "+ ps.kiszerelesnev).Subs(63)
                    ls.add(parancs)

                    var moy = ps.modositok ?: ""
                    var exmoy = ps.extra_modos ?: ""
                    if (moy == "" && exmoy == "")
                        continue

                    var modositokLista = mutableListOf<String>()

                    if (moy!="")
                    {
                        // a modosito azonositokbol darabszamos nevlista lekerdezese
                        var hhh=moy.split(*charArrayOf())[0].split(',')
                        var lekerdezes=StringBuilder("SELECT -1 as modosito_id ")
                        for (h in hhh)
                        {
                            if (h.trim()!="" && h.trim().toLongOrNull() != null)
                                lekerdezes.append(" UNION ALL SELECT ").append(h.trim())
                        }
                        moy="SELECT modosito_nev || '(' || COUNT(*) || ')' as modnev FROM ("+lekerdezes+") t JOIN modositok ON modositoid = modosito_id GROUP by modositoid"
                        adatbazis.ExecuteReader(db3,moy).use { rs ->
                            while (rs.moveToNext())
                            {
                                modositokLista.add(App.ekezetconvert(adatbazis.mezo(rs, "modnev")))
                            }
                        }
                    }

                    if (exmoy!="")
                    {
                        modositokLista.add(App.ekezetconvert(exmoy).replace("\n", "").replace("\r", ""))
                    }
                    for(acc in 0 until modositokLista.size){
                        parancs="Command=pnft"+kppk+ UrlEncode("      "+modositokLista[acc]).Subs(63)
                        ls.add(parancs)
                    }
                }
            }

            if (stornoblokk)
            {
                parancs = "Command=pnft" + bkulcs + UrlEncode("")
                ls.add(parancs)
            }

            parancs="Command=cnfr"
            ls.add(parancs)

            if (getSetting("penztartipus")=="6" || getSetting("penztartipus")=="11")
            {
                // egyetlen kuldesbe fuzi ossze a parancsokat, az egymast koveto pnft sorokat egy parancsba
                var egyben="Command="
                var pnftdb=0
                var pnftnyitva=false
                for (numm in 0 until ls.size) {
                    if (ls[numm].indexOf("Command=pnft")==-1)
                    {
                        val lh=ls[numm].replace("Command=", "")
                        if (numm>0) egyben=egyben+"%01%01"
                        egyben=egyben+lh
                        pnftnyitva=false
                    }
                    else
                    {
                        if (++pnftdb>10 && pnftnyitva) pnftnyitva=false
                        if (!pnftnyitva)
                        {
                            val lh=ls[numm].replace("Command=", "")
                            if (numm>0) egyben=egyben+"%01%01"
                            egyben=egyben+lh
                            pnftnyitva=true
                        }
                        else
                        {
                            egyben=egyben+"\n\n"+ls[numm].replace("Command=pnft", "")
                        }
                    }
                }

                val pv = priorvalasz.feldolgoz(penztargepkuldes(egyben, 15000))
                if (pv.errorCode=="" || pv.errorCode=="")
                {
                    priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(pv))
                    Thread.sleep(500);
                    try
                    {
                        penztargepkuldes("Command=celfr");
                    }
                    catch (ex:Exception)
                    {
                        epriorlog("===\t"+globals.curtime()+"\t"+ex.message)
                        globals.hiba(ex.message + globals.stacktrace(ex));
                    }
                    sikertelenhozzaad(eredmeny, globals.curtime()+" Sikertelen\n")
                    eredmeny.volthiba=1;
                }
                else if (pv.errorCode!="")
                {
                    priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(pv))
                    sikertelenhozzaad(eredmeny, globals.curtime()+" Sikertelen\n")
                    eredmeny.volthiba=1
                }
                else
                {
                    val statusz=statusfeldolgozas(pv.status)
                    if (statusz!="")
                    {
                        sikertelenhozzaad(eredmeny, globals.curtime()+" Sikertelen\n")
                        eredmeny.volthiba=1
                        uzenet(statusz)
                    }
                }
            }
            else
            {
                var numm=0
                var proba=0
                while (numm<ls.size && eredmeny.volthiba==0) {
                    val pv = priorvalasz.feldolgoz(penztargepkuldes(ls[numm], 15000))
                    if ((pv.errorCode=="" || pv.errorCode=="") && proba<4)
                    {
                        // ujraproba elolrol, a masodiknal Command=celfr is megy
                        Thread.sleep(500);
                        if (++proba==2)
                        {
                            try
                            {
                                penztargepkuldes("Command=celfr");
                            }
                            catch (ex:Exception)
                            {
                                epriorlog("===\t"+globals.curtime()+"\t"+ex.message)
                                globals.hiba(ex.message + globals.stacktrace(ex));
                            }
                        }
                        numm=-1
                    }
                    else if (pv.errorCode!="")
                    {
                        priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(pv))
                        sikertelenhozzaad(eredmeny, globals.curtime()+" Sikertelen\n")
                        eredmeny.volthiba=1
                    }
                    numm++
                }
            }

            if (eredmeny.volthiba==0)
                sikertelenhozzaad(eredmeny, globals.curtime()+" Sikeres")
        }
        catch ( e:Exception)
        {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            eredmeny.volthiba=1
            sikertelenhozzaad(eredmeny, globals.curtime()+" Sikertelen\n")

            globals.hiba(e.message + globals.stacktrace(e));
        }
        finally {

            if (eredmeny.volthiba==1)
            {
                try
                {
                    penztargepkuldes("Command=cnfr")
                }
                catch (ex:Exception)
                {
                    epriorlog("===\t"+globals.curtime()+"\t"+ex.message)
                    globals.hiba(ex.message + globals.stacktrace(ex));
                }
            }
        }
        return eredmeny;
    }


}
