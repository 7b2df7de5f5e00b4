package hu.ixsavan.fruitmobil

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.fruitlista
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap
import org.json.JSONObject

// This excerpt shows part of the object epriorcash: the receipt printing routine,
// which builds the printable lines of a bill and sends them to the cash register.
// Members used here but declared elsewhere in the object:
//   private fun b(kulcs: String): String
//   private fun tryparse(s: String): Int
//   private fun ts(x: Double): String
//   private fun String.Subs(hossz: Int): String
//   private fun kitolt(s: String, hossz: Int): String
//   private fun UrlEncode(str: String): String
//   private fun szamlarendez(mit: String): Int
//   private fun szamlanyomtatoNull(cursor: Cursor, s: String): Boolean
//   private fun szamlanyomtatoSz(i: Int, s: String): String
//   fun statusfeldolgozas(s: String): String
//   fun penztargepkuldes(str: String, timeout: Int): String  (timeout has a default value)
//   fun epriorlog(uzenet: String)
//   fun vezerlokarakterkiszed(str: String): String
//   uzenet(...)
object epriorcash {

    fun szamlanyomtato(parama: printparameters): Int {
        var eredmeny = 1
        val lines: MutableList<String> = ArrayList<String>()
        var kilep: Boolean
        var ugyfelnev = ""
        var nyelv: Int
        var hatarozo: String
        var gridmodosito: fruitlista<termekgridtyp_alap>
        var x: Int
        var muvelet: String
        var sor: Int
        var sor2: Int
        var afalist: List<afabonttype>
        // az utoljára futtatott lekérdezés, a hibanaplóhoz
        var sqlStr = ""
        var adott_futard: Double = 0.0
        try {
            lines.add("Command=onfr")
            val szinUFF = StringBuilder(41)
            while (szinUFF.length < 41) {
                szinUFF.append("-")
            }
            val asztalrendelesid = parama.asztalrendelesid
            // --- Házhozszállítás ---
            if (parama.hazhozszallitas == 1) {
                sqlStr =
                    "select hazhoz_ugyfel.nev as ugyfelnev, IFNULL(telefonszam2, '') || telefonszam as telefonszam, " +
                            "hazhoz_cimek.varos as varos, utca, hazszam, hazhoz_cimek.emelet, ajto, kapucsengo, futarnev, " +
                            "asztalrendelesid, asztal_rendeles_megjegyzes, elonyugta_penznem, hosszunev, " +
                            "megjegyzesszamla, IFNULL(hazhoz_futardij, 0) as hazhoz_futardij, " +
                            "hazhoz_netpincer.details as ndetails  " +
                            "FROM asztal_rendeles ar  " +
                            "JOIN hazhoz_cimek ON hazhozcim_id = cimekid  " +
                            "JOIN hazhoz_ugyfel ON hazhoz_ugyfel.ugyfelid = ugyfel_id  " +
                            "LEFT JOIN fizetoeszkoz ON fizetoeszkozid = elonyugta_penznem  " +
                            "LEFT JOIN hazhoz_futar ON hazhozfutar_id = futarid  " +
                            "LEFT JOIN hazhoz_netpincer ON hazhoz_netpincer.asztal_rendeles_id = ar.asztalrendelesid  " +
                            "WHERE asztalrendelesid = ?"
                val adatbazis0: SQLiteDatabase = adatbazis.kapcsolat()
                val cursor: Cursor = adatbazis.ExecuteReader(adatbazis0, sqlStr, asztalrendelesid)
                cursor.use {
                    if (cursor.moveToFirst()) {
                        val adott_futard_valt: String = adatbazis.mezo(cursor, "")
                        adott_futard = Math.Round(adott_futard_valt.toDoubleOrNull() ?: 0.0, App.alappenzkerek)
                        var adott_naet_rend_id: String = ""
                        try {
                            if (!szamlanyomtatoNull(cursor, "ndetails")) {
                                val ndet = JSONObject(globals.Base64Decode(adatbazis.mezo(cursor, "ndetails")))
                                val shortCode = ndet.optString("shortCode", "")
                                if (shortCode != "") {
                                    adott_naet_rend_id = "#" + shortCode + " "
                                }
                            }
                        } catch (ignored: Exception) {
                        }
                        lines.add(UrlEncode((adott_naet_rend_id + App.ekezetconvert(adatbazis.mezo(cursor, ""))).Subs(63)))
                        ugyfelnev = App.ekezetconvert(adatbazis.mezo(cursor, "varos") + " " + adatbazis.mezo(cursor, "utca") + " " + adatbazis.mezo(cursor, ""))
                        if (!szamlanyomtatoNull(cursor, "emelet")) {
                            if ((adatbazis.mezo(cursor, "emelet") != "")) {
                                ugyfelnev =
                                    ugyfelnev + " " + App.szava("Emelet:") + App.ekezetconvert(adatbazis.mezo(cursor, "emelet"))

                            }
                        }
                        if (!szamlanyomtatoNull(cursor, "")) {
                            if ((adatbazis.mezo(cursor, "") != "")) {
                                ugyfelnev = ugyfelnev + " " + App.szava("Ajtó:") + App.ekezetconvert(adatbazis.mezo(cursor, ""))

                            }
                        }
                        if (!szamlanyomtatoNull(cursor, "kapucsengo")) {
                            if ((adatbazis.mezo(cursor, "kapucsengo") != "")) {
                                ugyfelnev =
                                    ugyfelnev + " " + App.szava("Kapucsengő:") + App.ekezetconvert(adatbazis.mezo(cursor, "kapucsengo"))

                            }
                        }
                        lines.add(UrlEncode(ugyfelnev.Subs(63)))
                        lines.add(UrlEncode(adatbazis.mezo(cursor, "telefonszam").Subs(63)))
                        if (!szamlanyomtatoNull(cursor, "futarnev")) {
                            if ((adatbazis.mezo(cursor, "futarnev") != "")) {
                                lines.add(UrlEncode((App.szava("Futár:") + " " + App.ekezetconvert(adatbazis.mezo(cursor, "futarnev"))).Subs(63)))

                            }
                        }
                        if (!szamlanyomtatoNull(cursor, "")) {
                            if ((adatbazis.mezo(cursor, "") != "")) {
                                lines.add(UrlEncode(App.ekezetconvert(adatbazis.mezo(cursor, "")).Subs(63)))

                            }
                        }
                        if (!szamlanyomtatoNull(cursor, "asztal_rendeles_megjegyzes")) {
                            if ((adatbazis.mezo(cursor, "asztal_rendeles_megjegyzes") != "")) {
                                lines.add(UrlEncode(
                                        App.ekezetconvert(adatbazis.mezo(cursor, "asztal_rendeles_megjegyzes")).Subs(63)))

                            }
                        }
                    }
                }
            }
            // --- Házhozszállítás ---

            // --- Hotel modul ---
            val vanhotel: Boolean = (parama.vanhotel == 1)
            if (vanhotel) {
                sqlStr =
                    "select roomnumber, roomguest  " +
                            "FROM asztal_rendeles ar  " +
                            "JOIN rendeles_szamlak ON sz_asztal_rendeles_id = asztalrendelesid  " +
                            "WHERE asztalrendelesid = ? " +
                            "AND roomnumber IS NOT NULL AND roomguest IS NOT NULL "
                val adatbazis0: SQLiteDatabase = adatbazis.kapcsolat()
                val cursor: Cursor = adatbazis.ExecuteReader(adatbazis0, sqlStr, asztalrendelesid)
                cursor.use {
                    if (cursor.moveToFirst()) {
                        var szobaszam: String
                        ugyfelnev = adatbazis.mezo(cursor, "roomnumber")
                        szobaszam = adatbazis.mezo(cursor, "roomguest")
                        if (szobaszam.indexOf("|") != -1) {
                            val split = szobaszam.split(*CharArray(0))
                            if (split[0] != "" && split[1] != "") {
                                szobaszam = split[0]
                                ugyfelnev = split[1]
                            }
                        }

                        if (ugyfelnev != "" && szobaszam != "") {
                            lines.add(UrlEncode(szobaszam.Subs(63)))
                            lines.add(UrlEncode((App.szava("") + " " + ugyfelnev).Subs(63)))
                        }
                    }
                }
            }
            // --- Hotel modul ---

            // --- Cimsor start ---
            x = tryparse(b(""))
            nyelv = parama.aktnyelv
            var split: List<String> = vezerlokarakterkiszed(htmlszoveg.htmlfeldolgoz(parama.fejlec ?: "", x)).split(*CharArray(0))
            val split2: List<String> =
                vezerlokarakterkiszed(htmlszoveg.htmlfeldolgoz(parama.fejlec2 ?: "", x)).split(*CharArray(0))
            for (l in split) {
                muvelet = l.Subs(63)
                lines.add(UrlEncode((" ".repeat(((x - muvelet.length) / 2).coerceAtLeast(0))) + muvelet))
            }
            for (l in split2) {
                muvelet = l.Subs(63)
                lines.add(UrlEncode((" ".repeat(((x - muvelet.length) / 2).coerceAtLeast(0))) + muvelet))
            }
            // --- Cimsor end ---

            // oszlopszélességek a sorhosszhoz mérten
            sor = (x * 0.22).toInt()
            sor2 = (x * 0.453).toInt()
            val sor3: Int = (x * 0.58).toInt()
            val sor4: Int = (x * 0.31).toInt()
            hatarozo = kitolt(szamlanyomtatoSz(nyelv, "Tétel"), sor) + szamlanyomtatoSz(nyelv, "Menny.")
            hatarozo = kitolt(kitolt(hatarozo, sor2 + 1) + szamlanyomtatoSz(nyelv, ""),
                    x - szamlanyomtatoSz(nyelv, "Összeg").length)
            lines.add(UrlEncode(hatarozo.Subs(63)))
            lines.add(UrlEncode(szinUFF.toString().Subs(63)))
            var szervizmertek = parama.szervizdij_ertek ?: 0.0
            val szervizszaz = parama.szervizszazalek
            gridmodosito = parama.fizetgrid!!.termekek
            val lista_feltetel: ArrayList<Long> = ArrayList<Long>()
            // nullás menütételek összegyűjtése
            if (b("nullaforintos") == "0") {
                // termékek beolvasása
                for (i in 0 until gridmodosito.size) {
                    if (gridmodosito.get(i).menu_id != null && (gridmodosito.get(i).menu_id == gridmodosito.get(i).rendelesid) && (gridmodosito.get(i).teljesarmod == 0.0)) {
                        // tároljuk el a vizsgálandó rendelesid t
                        lista_feltetel.add(gridmodosito.get(i).rendelesid)
                    }
                }
            }
            var kedv_osszeg: Double = 0.0
            var osszeg_brutto_feltetelekkel: Double = 0.0
            var termek_gridmodosito_idx: Int = 0
            // termekek felsorolása
            while (termek_gridmodosito_idx < gridmodosito.size) {
                val menu_id = gridmodosito.get(termek_gridmodosito_idx).menu_id
                if (menu_id != null) {
                    // ha nullas tetel akkor átugrik
                    kilep = false
                    for (puffer in lista_feltetel) {
                        if (puffer == menu_id) {
                            kilep = true
                        }
                    }
                    if (kilep) {
                        termek_gridmodosito_idx++
                        continue
                    }
                }
                if ((menu_id == null) && (b("nullaforintos") != "1") && (gridmodosito.get(termek_gridmodosito_idx).teljesarmod == 0.0)) {
                    termek_gridmodosito_idx++
                    continue
                }

                // főtétel: nem tartozik menühöz, vagy maga a menü
                val main: Boolean = (menu_id == null || menu_id == gridmodosito.get(termek_gridmodosito_idx).rendelesid)

                if (main) {
                    // a kedvezmenyes osszeget hozzáadom az osszeghez
                    osszeg_brutto_feltetelekkel += Math.Round(
                        (gridmodosito.get(termek_gridmodosito_idx).teljesarmod * gridmodosito.get(termek_gridmodosito_idx).termekdarab),
                        (App.alappenzkerek), MidpointRounding.AwayFromZero
                    )
                    // a kedvezmény összege
                    kedv_osszeg += Math.Round(
                        (gridmodosito.get(termek_gridmodosito_idx).teljesarmod * gridmodosito.get(termek_gridmodosito_idx).termekdarab),
                        (App.alappenzkerek), MidpointRounding.AwayFromZero
                    ) - Math.Round(
                        (gridmodosito.get(termek_gridmodosito_idx).termekarmod * gridmodosito.get(termek_gridmodosito_idx).termekdarab),
                        (App.alappenzkerek), MidpointRounding.AwayFromZero
                    )
                    if (gridmodosito.get(termek_gridmodosito_idx).termekarmod > 0.0 && gridmodosito.get(
                            termek_gridmodosito_idx
                    ).termekszerviz == 0) {
                        if (b("elvitelszerviz") == "1" && gridmodosito.get(termek_gridmodosito_idx).elviteles != 0) {
                            // elviteles tételre nem számolunk szervizdíjat
                        } else if (parama.szervizdij_ertek == null) {
                            szervizmertek += Math.Round(
                                (gridmodosito.get(termek_gridmodosito_idx).termekarmod * gridmodosito.get(termek_gridmodosito_idx).termekdarab),
                                MidpointRounding.AwayFromZero
                            ) * szervizszaz / 100
                        }
                    }
                }
                muvelet = gridmodosito.get(termek_gridmodosito_idx).termeknev_teljes
                val beallitasok = App.beallitasok
                if (beallitasok != null && (beallitasok.forditottszerviz == 2 && gridmodosito.get(
                        termek_gridmodosito_idx
                    ).elviteles == 1)
                ) {
                    muvelet += " elvitel"
                }
                if (main) {
                    for (darabolt in konyhanyomtato.darabolas(muvelet, x)) {
                        lines.add(UrlEncode(darabolt.Subs(63)))
                    }
                } else {
                    for (darabolt in konyhanyomtato.darabolas(muvelet, x - 3)) {
                        lines.add(UrlEncode("   " + darabolt.Subs(63)))
                    }
                }

                // menü részénél csak a mennyiség, egyébként egységár és összeg is
                val behuzas: String = " ".repeat(sor.coerceAtLeast(0))
                if (!main) {
                    lines.add(UrlEncode((behuzas + ts(Math.Round(gridmodosito.get(termek_gridmodosito_idx).termekdarab, 3)) + "").Subs(63)))
                } else {
                    var kiirt_termsz: String = behuzas + gridmodosito.get(termek_gridmodosito_idx).darab
                    kiirt_termsz = if ((gridmodosito.get(termek_gridmodosito_idx).teljesarmod >= 0.0)) (kitolt(kiirt_termsz, sor2 + 1)) else (kitolt(kiirt_termsz, sor2))
                    kiirt_termsz = kiirt_termsz + ts(Math.Round(gridmodosito.get(termek_gridmodosito_idx).teljesarmod, (App.alappenzkerek + 2), MidpointRounding.AwayFromZero)) + App.alappenznem
                    val osszar: String = ts(Math.Round(gridmodosito.get(termek_gridmodosito_idx).teljesarmod * gridmodosito.get(termek_gridmodosito_idx).termekdarab, (App.alappenzkerek), MidpointRounding.AwayFromZero)) + App.alappenznem
                    kiirt_termsz = kitolt(kiirt_termsz, x - osszar.length) + osszar
                    lines.add(UrlEncode(kiirt_termsz.Subs(63)))
                }

                // módosítók kiírása
                if (gridmodosito.get(termek_gridmodosito_idx).modositok.size != 0) {
                    muvelet = ""
                    for (m in gridmodosito.get(termek_gridmodosito_idx).modositok) {
                        if ((m.modosito_tipus == 1)) {
                            val kiirtreszar: Double = m.modosito_darab * m.modosito_mennyiseg
                            if (kiirtreszar > 0.0) {
                                val muveltar: String = if (kiirtreszar > 0.0) {
                                    "+" + ts(kiirtreszar) + " " + gridmodosito.get(
                                        termek_gridmodosito_idx
                                    ).kiszerelesnev + " " + m.modosito_nev + " (" + ts(Math.Round(kiirtreszar * gridmodosito.get(
                                        termek_gridmodosito_idx
                                    ).teljesarmod, App.alappenzkerek)) + ")"
                                } else {
                                    ts(kiirtreszar) + " " + gridmodosito.get(
                                        termek_gridmodosito_idx
                                    ).kiszerelesnev + " " + m.modosito_nev + " (" + ts(Math.Round(kiirtreszar * gridmodosito.get(
                                        termek_gridmodosito_idx
                                    ).teljesarmod, App.alappenzkerek)) + ")"
                                }
                                for (dd in konyhanyomtato.darabolas(muveltar, x - 3)) {
                                    muvelet = muvelet + UrlEncode("   " + dd).Subs(63) + "\n\n"
                                }
                            }
                        } else if (m.modosito_teljesar != 0.0) {
                            val muveltar: String =
                                m.modosito_darab.toString() + "" + m.modosito_nev + " (" + ts(m.modosito_teljesar) + ")"
                            for (dd in konyhanyomtato.darabolas(muveltar, x - 3)) {
                                muvelet = muvelet + UrlEncode("   " + dd).Subs(63) + "\n\n"
                            }
                        }
                    }
                    if (muvelet != "") {
                        lines.add("" + muvelet.Subs(63))
                    }
                }
                termek_gridmodosito_idx++
            }
            // kedvezmény sor
            if (kedv_osszeg > 0.0) {
                // kedvezmény levonása
                osszeg_brutto_feltetelekkel =
                    osszeg_brutto_feltetelekkel - kedv_osszeg
                // kedvezmeny neve
                var kedvezmenyneve: String = ""
                try {
                    val adatbazis0: SQLiteDatabase = adatbazis.kapcsolat()
                    sqlStr =
                        "SELECT kedvezmeny_nev FROM asztal_rendeles JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid " +
                                "WHERE kedvezmeny_id IS NOT null " +
                                "AND asztalrendelesid = ?"
                    val cursor: Cursor = adatbazis.ExecuteReader(adatbazis0, sqlStr, asztalrendelesid)
                    cursor.use {
                        while (cursor.moveToNext()) {
                            kedvezmenyneve = App.ekezetconvert_vissza(adatbazis.mezo(cursor, "kedvezmeny_nev"))
                        }
                    }
                } catch (ex: Exception) {
                    globals.hiba(ex.message + globals.stacktrace(ex))
                }
                lines.add(UrlEncode((szamlanyomtatoSz(nyelv, "Kedvezmény") + (if ((kedvezmenyneve != "")) (" (" + kedvezmenyneve + ")") else (""))).Subs(63)))

                //mennyiség részét helyettesítjük
                var kedvtemp: String = kitolt((" ".repeat(sor.coerceAtLeast(0))) + "", sor2) +
                        "-" + ts(Math.Round(kedv_osszeg, App.alappenzkerek)) + App.alappenznem
                // bruttó részét helyettesítjük
                val kedvosszeg_str: String = "-" + ts(Math.Round(kedv_osszeg, App.alappenzkerek)) + App.alappenznem
                kedvtemp = kitolt(kedvtemp, x - kedvosszeg_str.length) + kedvosszeg_str
                lines.add(UrlEncode(kedvtemp.Subs(63)))
            }
            // szervizdij hozzaadva
            if (szervizmertek > 0.0) {
                val szervizdij: Double = Math.Round(szervizmertek, App.alappenzkerek)
                osszeg_brutto_feltetelekkel =
                    osszeg_brutto_feltetelekkel + szervizdij
                lines.add(UrlEncode(b("szernev").Subs(63)))
                hatarozo = kitolt((" ".repeat(sor.coerceAtLeast(0))) + "", sor2 + 1) + ts(Math.Round(szervizdij, App.alappenzkerek)) + App.alappenznem
                val szervizdij_str: String = ts(Math.Round(szervizdij, App.alappenzkerek)) + App.alappenznem
                hatarozo = kitolt(hatarozo, x - szervizdij_str.length) + szervizdij_str
                lines.add(UrlEncode(hatarozo.Subs(63)))
            }
            // futárdíj hozzáadva
            if (adott_futard != 0.0) {
                osszeg_brutto_feltetelekkel += adott_futard
                lines.add(UrlEncode(b("futardijmegnevezes").Subs(63)))
                hatarozo = kitolt((" ".repeat(sor.coerceAtLeast(0))) + "", sor2 + 1) + ts(Math.Round(adott_futard, App.alappenzkerek)) + App.alappenznem
                val futardij_str: String = ts(Math.Round(adott_futard, App.alappenzkerek)) + App.alappenznem
                hatarozo = kitolt(hatarozo, x - futardij_str.length) + futardij_str
                lines.add(UrlEncode(hatarozo.Subs(63)))
            }
            if (parama.extraszoveg == App.szava("")) {
                val trans: SQLiteDatabase = adatbazis.kapcsolat()
                trans.beginTransaction()
                try {
                    val fruizfsor: fruitlogtype = fruitlogtype()
                    fruizfsor.hivatkozas_id = parama.asztalrendelesid
                    fruizfsor.asztal_id = parama.asztal_id
                    fruizfsor.tipus = "elonyugta"
                    fruizfsor.field1 = ts(osszeg_brutto_feltetelekkel)
                    App.fruigloginsert(fruizfsor, trans)
                    trans.setTransactionSuccessful()
                } catch (ex: Exception) {
                    val message = ex.message + sqlStr + globals.stacktrace(ex)
                    globals.hiba(message)
                }
                finally {
                    trans.endTransaction()
                }
            }

            lines.add(UrlEncode(szinUFF.toString().Subs(63)))

            // áfabontas:
            if (b("afabontasnyom") == "1") {
                afalist = parama.afalist!!
                hatarozo = kitolt((" ".repeat(sor4.coerceAtLeast(0))) + szamlanyomtatoSz(nyelv, "Nettó"), sor3) + szamlanyomtatoSz(nyelv, "")
                val brutto_fejlec: String = szamlanyomtatoSz(nyelv, "Bruttó")
                hatarozo = kitolt(hatarozo, (x - brutto_fejlec.length)) + brutto_fejlec
                lines.add(UrlEncode(hatarozo.Subs(63)))
                lines.add(UrlEncode(szinUFF.toString().Subs(63)))
                // afa adatok sorban
                var konyhanyomtato_abontott_afa_osszesen_brutto: Double = 0.0
                var konyhanyomtato_abontott_afa_osszesen_netto: Double = 0.0
                var konyhanyomtato_abontott_afa_osszesen_afa: Double = 0.0
                for (k in afalist) {
                    k.brutto = Math.Round(k.brutto, App.alappenzkerek)
                    k.netto = Math.Round(k.brutto / (1 + k.afa_ertek / 100), App.alappenzkerek)
                    k.afa = Math.Round(k.brutto - k.netto, App.alappenzkerek)
                    konyhanyomtato_abontott_afa_osszesen_netto += k.netto
                    konyhanyomtato_abontott_afa_osszesen_brutto += k.brutto
                    konyhanyomtato_abontott_afa_osszesen_afa += k.afa
                    if (k.brutto == 0.0) {
                        continue
                    }
                    val afanev: String = k.afanev ?: ""
                    hatarozo = kitolt(kitolt(kitolt(afanev, sor4) + ts(k.netto), sor3) + ts(k.afa),
                            (x - (ts(k.brutto)).length)) + ts(k.brutto)
                    lines.add(UrlEncode(hatarozo.Subs(63)))
                }
                hatarozo = kitolt(kitolt(kitolt("", sor4) + ts(konyhanyomtato_abontott_afa_osszesen_netto), sor3) +
                        ts(konyhanyomtato_abontott_afa_osszesen_afa),
                        (x - (ts(konyhanyomtato_abontott_afa_osszesen_brutto)).length)) +
                        ts(konyhanyomtato_abontott_afa_osszesen_brutto)
                lines.add(UrlEncode(hatarozo.Subs(63)))
                lines.add(UrlEncode(szinUFF.toString().Subs(63)))
            }
            // végösszeg
            szamlarendez("forintkiemeles")
            szamlarendez("eurokiemeles")
            hatarozo = szamlanyomtatoSz(nyelv, "Fizetendő:")
            var temp: String = ts(Math.Round(parama.szamlaosszeg, App.alappenzkerek)) + App.alappenznem
            lines.add(UrlEncode((kitolt(hatarozo, x - temp.length) + temp).Subs(63)))
            // euróban is kiírjuk, ha van árfolyam
            val euroar = App.euroar
            if (euroar != null) {
                val energon: String = App.szava("")
                temp = ts(Math.Round(parama.szamlaosszeg / euroar, 2)) + ""
                lines.add(UrlEncode((kitolt(energon, x - temp.length) + temp).Subs(63)))
            }

            split = vezerlokarakterkiszed(htmlszoveg.htmlfeldolgoz(parama.szamlainfo ?: "", x)).split(*CharArray(0))
            val lablec = vezerlokarakterkiszed(htmlszoveg.htmlfeldolgoz(parama.lablec ?: "", x)).split(*CharArray(0))
            for (l in split) {
                muvelet = l.Subs(63)
                lines.add(UrlEncode((" ".repeat(((x - muvelet.length) / 2).coerceAtLeast(0))) + muvelet))
            }
            for (l in lablec) {
                muvelet = l.Subs(63)
                lines.add(UrlEncode((" ".repeat(((x - muvelet.length) / 2).coerceAtLeast(0))) + muvelet))
            }
            lines.add("Command=pnft ")
            lines.add("Command=pnft ")
            lines.add("Command=pnft ")
            lines.add(UrlEncode(szinUFF.toString().Subs(63)))
            lines.add("Command=cnfr")

            if (b("penztartipus") != "6" && b("penztartipus") != "11") {
                // soronkénti küldés
                var sorindex: Int = 0
                var nyomtatasleallt: Boolean = false
                var probalkozas: Int = 0
                while (sorindex < lines.size && !nyomtatasleallt) {
                    val valasz: priorvalasz = priorvalasz.feldolgoz(penztargepkuldes(lines[sorindex], 15000))
                    if ((valasz.errorCode == "" || valasz.errorCode == "") && probalkozas < 4) {
                        // várunk, és az elejéről újraküldjük a sorokat; a második próbánál törlést is kérünk
                        Thread.sleep(500L)
                        probalkozas++
                        if (probalkozas == 2) {
                            try {
                                penztargepkuldes("Command=celfr")
                            } catch (ex: Exception) {
                                epriorlog("===\t" + globals.curtime() + "\t" + ex.message)
                                globals.hiba(ex.message + globals.stacktrace(ex))
                            }
                        }
                        sorindex = 0
                        continue
                    }
                    if (valasz.errorCode != "") {
                        // Ha van hibakód, akkor részletesen kiírjuk az okát
                        priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" +
                                priorcashkozos.hibaszoveg(valasz))
                        nyomtatasleallt = true
                        eredmeny = 0
                    }
                    sorindex++
                }
            } else {
                // csomagokba fűzött küldés
                var i: Int = 0
                var nyomtatasleallt: Boolean = false
                kuldes@ while (!nyomtatasleallt) {
                    if (i > 0) {
                        var sleep_ido: Int =
                            tryparse(b("priorcashwait")) + 100
                        if (sleep_ido < 0) {
                            sleep_ido = 0
                        }
                        Thread.sleep(sleep_ido.toLong())
                    }
                    var parancs: String = "Command="
                    var pnftszamlalo: Int = 0
                    var inditassal: Boolean = false
                    while (true) {
                        // legfeljebb 512 karakteres csomagokat állítunk össze, az utolsó két sor még belefér
                        if (i < lines.size && (parancs.length < 512 || i >= lines.size - 2)) {
                            val fs: String = lines.get(i)
                            if (fs.indexOf("Command=pnft") == -1) {
                                if (i > 0) {
                                    parancs = parancs + "%01%01"
                                }
                                parancs = parancs + fs.replace("Command=", "")
                                inditassal = false
                            } else {
                                // legfeljebb 10 soremelés fűzhető egy parancshoz
                                if (++pnftszamlalo > 10 && inditassal) {
                                    inditassal = false
                                }
                                if (inditassal == false) {
                                    if (i > 0) {
                                        parancs = parancs + "%01%01"
                                    }
                                    parancs = parancs + fs.replace("Command=", "")
                                    pnftszamlalo = 0
                                    inditassal = true
                                } else {
                                    parancs = parancs + "\n\n" + fs.replace("Command=pnft", "")
                                }
                            }
                            i++
                            continue
                        }
                        if ((i == lines.size)) {
                            nyomtatasleallt = true
                        }

                        val valasz: priorvalasz = priorvalasz.feldolgoz(penztargepkuldes(parancs, 15000))
                        if (valasz.errorCode != "" && valasz.errorCode != "") {
                            if (valasz.errorCode != "") {
                                // Ha van hibakód, akkor részletesen kiírjuk az okát
                                priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" +
                                        priorcashkozos.hibaszoveg(valasz))
                                eredmeny = 0
                                continue@kuldes
                            }
                            val statusz: String = statusfeldolgozas(valasz.status)
                            if (statusz == "") {
                                continue@kuldes
                            }
                            eredmeny = 0
                            uzenet(statusz)
                            eredmeny = 0
                            continue@kuldes
                        }
                        priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" +
                                priorcashkozos.hibaszoveg(valasz))
                        Thread.sleep(500L)
                        try {
                            penztargepkuldes("Command=celfr")
                        } catch (ex: Exception) {
                            epriorlog("===\t" + globals.curtime() + "\t" + ex.message)
                            globals.hiba(ex.message + globals.stacktrace(ex))
                        }
                        eredmeny = 0
                        continue@kuldes
                    }
                }
            }
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" +
                    priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
        }

        return finish(eredmeny)
    }

    // sikertelen nyomtatás után lezárjuk a nyugtát
    private fun finish(result: Int): Int {
        val return_value = result
        if (return_value == 0) {
            try {
                penztargepkuldes("Command=" + "cnfr")
            } catch (ex: Exception) {
                epriorlog("===\t" + globals.curtime() + "\t" + ex.message)
                val message = ex.message + globals.stacktrace(ex)
                globals.hiba(message)
            }
        }
        return return_value
    }

}
