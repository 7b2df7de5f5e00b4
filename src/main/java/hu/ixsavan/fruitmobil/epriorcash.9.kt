package hu.ixsavan.fruitmobil

import android.database.Cursor
import java.io.IOException

object epriorcash {

    // A státusz hexa bájtjait bitenként vizsgálja, és összerakja belőlük a hibaüzenetet
    fun statusfeldolgozas(status: String?): String
    {
        var uzi = ""
        try
        {
            val mezok = status!!.split(*charArrayOf())
            if (mezok.size == 6)
            {
                val statusz1 = Integer.toBinaryString(Integer.parseInt(mezok[1].trim(), 16))
                val statusz2 = Integer.toBinaryString(Integer.parseInt(mezok[2].trim(), 16))
                val statusz3 = Integer.toBinaryString(Integer.parseInt(mezok[3].trim(), 16))
                if (statusz1.length == 8 && statusz1[2] == '1')
                    uzi = "" + App.szava("")
                if (statusz2.length == 8)
                {
                    if (statusz2[6] == '1')
                        uzi = App.szava("")
                    if (statusz2[7] == '1')
                        uzi = uzi + App.szava("Adóügyi hiba!\nKifogyott a papír")
                }
                if (statusz3.length == 8)
                {
                    if (statusz3[6] == '1')
                        uzi = uzi + App.szava("Adóügyi hiba!\nVevőkijelző nem elérhető")
                    if (statusz3[3] == '1')
                        uzi = uzi + App.szava("")
                    if (statusz3[2] == '1')
                        uzi = uzi + App.szava("Adóügyi hiba!\nA nyomtató nem működik!")
                }
            }
        }
        catch (e: Exception)
        {
            globals.hiba(e.message + globals.stacktrace(e))
        }
        return uzi
    }

    fun napnyitas(valto: Double, euroarfolyam: Double): Int
    {
        try
        {

            // NAPZÁRÁS

            if (epriorcash.getstatus() == 1)
                napzaras()

            val adatok = adatbazis.kapcsolat()

            // NAPNYITÁS

            var kuldendo = ""
            var valasz: priorvalasz

            var valutaresz = ""
            var checkvaluta = 1
            var i = 1
            while (true)
            {
                if (i < 5 && checkvaluta == 1)
                {
                    var per = i
                    (adatbazis.ExecuteReader(adatok, "", App.aktmunkanap, "" + per) as Cursor).use { rowselect ->
                        if (rowselect.count > 0)
                        {
                            while (rowselect.moveToNext())
                            {
                                if (valutaresz != "") valutaresz += "\t"
                                var arfolyam = adatbazis.mezo(rowselect, "arfolyam")
                                var valtokod = App.ekezetconvert_vissza(adatbazis.mezo(rowselect, ""))
                                // Számként értelmezhető árfolyam formázva kerül át
                                arfolyam = arfolyam.toDoubleOrNull()?.let { ts(it) } ?: arfolyam
                                valutaresz += valtokod + "\t" + arfolyam
                            }
                        }
                        else checkvaluta = 0
                    }
                    i++
                }
                else
                {
                    kuldendo = if (valutaresz != "") "" + valutaresz else ""

                    if (kuldendo == "") kuldendo = "" + ts(valto).replace("", "")
                    else kuldendo = kuldendo + "" + ts(valto).replace("", "")
                    when
                    {                                   // Árfolyam
                        euroarfolyam != 0.0 ->  kuldendo = kuldendo + "" + ts(euroarfolyam).replace("", "")
                    }

                    // FIZETÉSI MÓDOK (adatbázisból)
                    var fizetesimodok = ""
                    var j = 1
                    checkvaluta = 1

                    while (j < 9 && checkvaluta == 1) {

                        //---- Fiz. mód lekérések
                        val adat = arrayOf("" + j)
                        (adatbazis.ExecuteReader(
                                adatok, "select * from fizetoeszkoz WHERE adoparos1 = ?",
                                *adat
                        ) as Cursor).use { rowselect ->
                            if (rowselect.count > 0) {
                                while (rowselect.moveToNext()) {
                                    if (fizetesimodok != "") fizetesimodok = fizetesimodok + "\n"
                                    var fizrsz =
                                            adatbazis.mezo(rowselect, "")
                                    fizetesimodok = fizetesimodok + App.ekezetconvert_vissza(fizrsz)
                                }
                            } else checkvaluta = 0
                        }
                        j++
                    }

                    var kuldendotmp = if (fizetesimodok != "") kuldendo + "" + fizetesimodok else kuldendo
                    kuldendo = penztargepkuldes(kuldendotmp)
                    valasz = priorvalasz.feldolgoz(kuldendo)

                    if (valasz.errorCode != "")
                    {
                        uzenet("Pénztárgép nap nyitás sikertelen!" + "\n" + priorcashkozos.hibaszoveg(valasz))
                        return 0
                    }

                    var statuszuzi = statusfeldolgozas(valasz.status)

                    if (statuszuzi != "")
                    {
                        uzenet(statuszuzi)
                        return 0
                    }
                    else
                        return 1
                }
            }
        }
        catch (e: Exception)
        {
            val hiba = "" + App.szava("Pénztárgép nap nyitás sikertelen!")
            priorcashkozos.hibajelzes(hiba + "\n" + priorcashkozos.kivetelszoveg(e))
            epriorlog("" + globals.curtime() + "\t" + e.message)
            globals.hiba("" + e.message + globals.stacktrace(e))

            return 0
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun penztargepkuldes(str: String, timeout: Int = 15000): String {
        return priorcashkozos.kuldes(
                "Request2", str.replace("", "") + "", timeout
        ) { vezerlokarakterkiszed(it) }
    }

    fun epriorlog(uzenet: String)
    {
        priorcashkozos.naplo("eprlogs", uzenet)
    }

    fun vezerlokarakterkiszed(str: String): String {
        var fn: String
        fn = str.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        fn = fn.replace(String(charArrayOf()), "")
        return fn
    }

    private fun afacode(afa_ertek: Double): String {
        var afakod = ""

        when {
            afa_ertek == 0.0     -> afakod = ""
            afa_ertek == 27.0    -> afakod = ""
            afa_ertek == 18.0   -> afakod = ""
            afa_ertek == 5.0    -> afakod = ""
        }
        return afakod
    }

    private class blokknevektype internal constructor(db: Int) {
        val termeknev: Array<String> = Array(db){""}
        val termeknev_teljes: Array<String> = Array(db){""}
        val kiszerelesnev: Array<String> = Array(db){""}
        val fizetosmodositonevek: Array<String> = Array(db){""}
        val modositonevek: Array<String> = Array(db){""}
    }

}
