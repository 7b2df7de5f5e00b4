/*
 * Prints a copy of a stored invoice on the machine's invoice printer. It reads the invoice row,
 * the printer settings for App.gepid and the location's header and footer texts from the forgalmi
 * connection, closing that connection before any template work. The four texts are then filled in
 * by globals.szamlakepcsere on a separate adatbazis connection. The receipt is built as
 * fixed-width text, with column widths taken from the printer's character count and alignment and
 * highlight flags read from the "szamlarendez" setting through the private helpers. The text goes
 * to konyhanyomtato.nyomtatas, and any exception is logged through globals.hiba instead of being
 * thrown.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Runs as an Activity extension so it can post messages with runOnUiThread and App.uzenet. It
 * returns without printing when the invoice, its item text or the printer row is missing.
 */
fun Activity.szamlanyomtatass(
    asztalnev:        String,
    szamlakid:        Long,
    asztalrendelesid: Long,
    szamlamasolat:    Int,
    nyomtatasiadatok: String?,
) {
    try {
        val printertype  = konyhanyomtato.printertype()
        val forgalmikapcs = adatforras.megnyitforgalmi()
        var szamlatetelek = ""
        var afabontas     = ""
        var vegossz       = ""
        var nyomtatkep    = ""
        var datum: Date?  = null
        var fejlec        = ""
        var fejlec2       = ""
        var szamlainfo    = ""
        var lablec        = ""
        // The finally block closes forgalmikapcs on every exit from this block, including the
        // early returns.
        try {
            // Számla adatok
            var tomb = forgalmikapcs.query(
                "SELECT rendeles_szamlak.gep_id as szamlagepid, rendeles_szamlak.nyomtatkep as nyomtatkep, "
                + "rendeles_szamlak.afabontas as afabontas, rendeles_szamlak.vegossz as vegossz, "
                + "IFNULL(rendeles_szamlak.fizetoeszkozok, '') as fizetoeszkozok, "
                + "rendeles_szamlak.datum as datum FROM rendeles_szamlak WHERE rendeles_szamlak.szamlakid = '$szamlakid'"
            )
            // An unknown szamlakid ends the call silently, with no message to the user.
            if (tomb.isEmpty()) return

            szamlatetelek  = tomb[0][""] ?: ""
            afabontas      = tomb[0]["afabontas"] ?: ""
            vegossz        = tomb[0][""] ?: ""
            nyomtatkep     = App.ekezetconvert(tomb[0][""] ?: "")
            // Dots in the stored date are turned into dashes to fit the pattern. A parse failure
            // leaves datum null, and that null is passed on to szamlakepcsere.
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                datum = sdf.parse((tomb[0]["datum"] ?: "").replace(".", "-"))
            } catch (ex: Exception) { }

            if (szamlatetelek == "") return

            val gepid = App.gepid
            // Nyomtató
            tomb = forgalmikapcs.query("SELECT * FROM printer_gep_szamla JOIN printer ON printer_gep_szamla.printer_id = printer.printerid WHERE printer_gep_szamla.gep_id = '$gepid'")
            if (tomb.isEmpty()) {
                runOnUiThread { App.uzenet(this, App.szava("Nincs beállítva számla nyomtató ehhez a géphez!"), null) }
                return
            }
            // Numeric columns are parsed as Double and then truncated, so "42.0" is read as 42.
            // Missing or invalid values fall back to 42 characters and 0 for the rest.
            printertype.karakterszam    = tomb[0]["karakterszam"]?.toDoubleOrNull()?.toInt() ?: 42
            printertype.eleje_sor_szam  = tomb[0][""]?.toDoubleOrNull()?.toInt() ?: 0
            printertype.vege_sor_szam   = tomb[0][""]?.toDoubleOrNull()?.toInt() ?: 0
            printertype.tipus           = tomb[0]["tipus"]?.toDoubleOrNull()?.toInt() ?: 0
            printertype.margo           = tomb[0]["margo"]?.toDoubleOrNull()?.toInt() ?: 0
            printertype.printernev      = tomb[0]["printernev"] ?: ""
            // The first part of the address is the IP. The port comes from the second part when
            // one exists and parses as an integer, otherwise it is 9100.
            val ip2                     = (tomb[0][""] ?: "").split(*charArrayOf())
            printertype.ip              = ip2[0].trim()
            printertype.port            = (if (ip2.size != 1) ip2[1].trim().toIntOrNull() else null) ?: 9100

            // Helyszín
            tomb = forgalmikapcs.query(
                "SELECT IFNULL(helyszin.fejlec, '') as fejlec, IFNULL(helyszin.fejlec2, '') as fejlec2, "
                + "IFNULL(helyszin.lablec, '') as lablec, IFNULL(helyszin.szamlainfo, '') as szamlainfo "
                + "FROM helyszin WHERE helyszin.helyszinid = ${App.helyszin}"
            )
            // With no location row, all four texts stay empty and their print sections are skipped
            // later.
            fejlec      = tomb.firstOrNull()?.get("fejlec") ?: ""
            fejlec2     = tomb.firstOrNull()?.get("fejlec2") ?: ""
            szamlainfo  = tomb.firstOrNull()?.get("szamlainfo") ?: ""
            lablec      = tomb.firstOrNull()?.get("lablec") ?: ""
        } finally { forgalmikapcs.close() }

        val db  = adatbazis.kapcsolat()
        fejlec      = globals.szamlakepcsere(fejlec,     asztalnev, datum, szamlakid, asztalrendelesid, null, null, App.aktnyelv, 0.0, db)
        fejlec2     = globals.szamlakepcsere(fejlec2,    asztalnev, datum, szamlakid, asztalrendelesid, null, null, App.aktnyelv, 0.0, db)
        szamlainfo  = globals.szamlakepcsere(szamlainfo, asztalnev, datum, szamlakid, asztalrendelesid, null, null, App.aktnyelv, 0.0, db)
        lablec      = globals.szamlakepcsere(lablec,     asztalnev, datum, szamlakid, asztalrendelesid, null, null, App.aktnyelv, 0.0, db)

        // Only printer types 2 and 4 are printed from here. Any other type is logged and the user
        // is warned.
        if (printertype.tipus != 2 && printertype.tipus != 4) {
            globals.hiba("szamlanyomtatass: a(z) ${App.ekezetconvert(printertype.printernev)} (tipus ${printertype.tipus}) nyomtatóra Androidról nem nyomtatható")
            runOnUiThread { App.uzenet(this, App.ekezetconvert(printertype.printernev) + ": " + App.szava("erre a nyomtatóra a telefonról nem lehet nyomtatni."), null) }
            return
        }

        val rendezes     = (App.beallitasok?.ertek("szamlarendez") ?: "").split(*charArrayOf())
        val karszam      = printertype.karakterszam
        // Widths are truncated fractions of the line length. For 42 characters: eloszlopa 9,
        // mennyiseg 19, ar 24, mennyisegno 13.
        val eloszlopa    = (karszam * 0.22).toInt()
        val mennyiseg    = (karszam * 0.453).toInt()
        val ar           = (karszam * 0.58).toInt()
        val mennyisegno  = (karszam * 0.31).toInt()
        val eredmeny     = StringBuilder("")

        repeat(printertype.eleje_sor_szam) { eredmeny.append('\n') }

        // Fejléc nyomtatása
        if (fejlec != "") {
            eredmeny.append(igazitas("", "", "", rendezes, "fejlec"))
            eredmeny.append(htmlszoveg.htmlfeldolgoz(fejlec, karszam))
        }
        eredmeny.append("")
        if (fejlec2 != "") {
            eredmeny.append(igazitas("", "", "", rendezes, "fejlec2"))
            eredmeny.append(htmlszoveg.htmlfeldolgoz(fejlec2, karszam))
        }
        eredmeny.append("")

        val kotojel = "-".repeat(karszam) + "\n"
        var elozo_kategoria = ""
        // "Tétel" is padded to eloszlopa, then "Menny." is padded to mennyiseg+1, and the rest is
        // padded so that "Összeg" ends exactly at column karszam.
        eredmeny.append(
            "" +
            igazit(igazit(igazit(App.szava("Tétel"), eloszlopa) + App.szava("Menny."), mennyiseg + 1) + App.szava(""), karszam - App.szava("Összeg").length) + App.szava("Összeg") +
            "" + kotojel
        )

        val resz2 = szamlatetelek.split(*charArrayOf())
        for (mp in resz2) {
            val pont = mp.replace("\r", "").split(*charArrayOf()).toMutableList()
            // Item records without exactly five fields are skipped.
            if (pont.size != 5) continue
            // A record that has the same non-empty category as the previous one and a non-empty
            // field 3 prints as a continuation: wrapped text indented three spaces, then field 1
            // at eloszlopa. An empty field 3 prints field 1 and the trimmed text on one line. Any
            // other record starts a new category.
            if ((pont[0] != "" && pont[0] == elozo_kategoria) || pont[3] == "") {
                if (pont[0] == elozo_kategoria && pont[0] != "" && pont[3] != "") {
                    for (line in konyhanyomtato.darabolas(App.ekezetconvert(pont[4]), karszam - 3)) {
                        eredmeny.append("   $line\n")
                    }
                    eredmeny.append(" ".repeat(eloszlopa) + pont[1] + "\n")
                } else if (pont[3] == "") {
                    eredmeny.append("" + pont[1] + " " + App.ekezetconvert(pont[4]).trim() + "")
                }
            } else {
                // Storing the category makes the following records with the same key print as
                // continuations.
                elozo_kategoria = pont[0]
                val formaz = konyhanyomtato.darabolas(App.ekezetconvert(pont[4]), karszam)
                for (line in formaz) eredmeny.append("$line\n")
                if (pont[1] == "") pont[1] = ""
                val db_ = szam(pont[3])
                val sum = if (db_ != null) hu.ixsavan.fruitmobil.tableload.Math.ToString(hu.ixsavan.fruitmobil.tableload.Math.Round(db_, App.alappenzkerek)) + App.alappenznem else pont[3]
                val elsoresz = igazit(" ".repeat(eloszlopa) + pont[1], mennyiseg + 1) + sum
                val arr  = if (db_ == 0.0 || db_ == null) null else szam(pont[1])
                val sum2 = if (db_ == null || arr == null) "" else hu.ixsavan.fruitmobil.tableload.Math.ToString(hu.ixsavan.fruitmobil.tableload.Math.Round(db_ * arr, App.alappenzkerek, MidpointRounding.AwayFromZero)) + App.alappenznem
                eredmeny.append(igazit(elsoresz, karszam - sum2.length) + sum2 + "\n")
            }
        }

        // ÁFA bontás
        if (App.beallitasok?.ertek("afabontasnyom") == "1") {
            eredmeny.append(kotojel + "")
            val resz5 = igazit(igazit(" ".repeat(mennyisegno) + App.szava("Nettó"), ar) + App.szava(""), karszam - App.szava("Bruttó").length) + App.szava("Bruttó")
            eredmeny.append("" + resz5 + "" + kotojel)
            val afa = afabontas.split(*charArrayOf())
            for (a in afa) {
                val apont = a.replace("\r", "").split(*charArrayOf())
                if (apont.size != 5) continue
                val resz6 = igazit(if (apont[1] != "") App.ekezetconvert(apont[0]) + " (" + apont[1] + "%)" else App.ekezetconvert(apont[0]), mennyisegno)
                eredmeny.append(igazit(igazit(resz6 + apont[2], ar) + apont[3], karszam - apont[4].length) + apont[4] + "\n")
            }
        }

        eredmeny.append("" + kotojel)

        // Összeg részek nyomtatása
        val fo = szamlarendez(rendezes, "forintkiemeles")
        val po = szamlarendez(rendezes, "eurokiemeles")
        val osszeg = vegossz.split(*charArrayOf())
        var szorzo = -1
        var hely2  = -1
        // hely2 ends as the last index that matches the check, or -1 if none does.
        repeat(osszeg.size) { m ->
            val r = osszeg[m].replace("\r", "").split(*charArrayOf())
            if (r.size == 2 && r[1] == "") hely2 = m
        }
        // a forint sor a hely2 előtti sor, ha van ilyen, különben az utolsó
        val hely1 = if (hely2 > 0) hely2 - 1 else osszeg.size - 1

        repeat(osszeg.size) { m ->
            val r = osszeg[m].replace("\r", "").split(*charArrayOf())
            // Total rows without exactly two fields are skipped, but they still count as indices.
            if (r.size != 2) return@repeat
            // On highlighted rows the length is counted double, so padding stops at about half the
            // width. Example: with karszam 42 and an 8-character amount, the label grows to 13
            // characters, because 13*2+16 is not below 42, giving a 21-character row.
            if ((m == hely2 && po == 1) || (m == hely1 && fo == 1)) szorzo = 2 else szorzo = 1
            var ujnev = App.ekezetconvert(r[1])
            // With szorzo 1, a 5-character label and a 7-character amount, the label is padded to
            // 35, so the row fills 42.
            while (ujnev.length * szorzo + r[0].length * szorzo < karszam) ujnev += " "
            ujnev += r[0]
            eredmeny.append(
                when (m) {
                    // hely2 is matched before hely1. These two rows get their wrappers without the
                    // newline added to other rows. When hely2 is -1, only hely1 is special.
                    hely2     -> "" + (if (po == 1) "" else "") + ujnev + ""
                    hely1     -> "" + (if (fo == 1) "" else "") + ujnev + ""
                    else      -> "$ujnev\n"
                }
            )
        }
        eredmeny.append("")

        // Lábléc nyomtatása
        if (szamlainfo != "") {
            eredmeny.append(igazitas("", "", "", rendezes, "szamlainfo"))
            eredmeny.append(htmlszoveg.htmlfeldolgoz(szamlainfo, karszam)).append("\n")
        }
        if (lablec != "") {
            eredmeny.append(igazitas("", "", "", rendezes, "lablec"))
            eredmeny.append(htmlszoveg.htmlfeldolgoz(lablec, karszam)).append("\n")
        }
        // The stored print image is appended after the footer texts.
        if (nyomtatkep != "") eredmeny.append("" + nyomtatkep)

        // Egyéb adatok nyomtatása
        if (!nyomtatasiadatok.isNullOrEmpty()) {
            eredmeny.append("" + kotojel + "\n" + nyomtatasiadatok + "\n" + kotojel + "\n")
        }
        // A value of 1 in szamlamasolat adds one extra line feed.
        if (szamlamasolat == 1) eredmeny.append("\n")

        repeat(printertype.vege_sor_szam) { eredmeny.append('\n') }

        // The whole text is converted once by stringtoprinterformat and sent with a count of 1.
        konyhanyomtato.nyomtatas(this, konyhanyomtato.stringtoprinterformat(eredmeny.toString()), printertype, 1)
    } catch (ex: Exception) {
        globals.hiba(ex.message + globals.stacktrace(ex))
    }
}

/**
 * Characters 0-3 of the first element hold the alignment digits for the header, second header,
 * invoice info and footer. Example: "2311" gives 2, 3, 1, 1, and a third element "1,0" gives
 * forintkiemeles 1 and eurokiemeles 0. A short string, a missing index or a non-digit yields 0.
 */
private fun szamlarendez(rendezes: List<String>, mit: String): Int {
    return try {
        when (mit) {
            "fejlec"           -> rendezes[0].substring(0, 1).toInt()
            "fejlec2"          -> rendezes[0].substring(1, 2).toInt()
            "szamlainfo"       -> rendezes[0].substring(2, 3).toInt()
            "lablec"           -> rendezes[0].substring(3, 4).toInt()
            "forintkiemeles"   -> if (rendezes.size >= 3) rendezes[2].split(',')[0].trim().toInt() else 0
            "eurokiemeles"     -> if (rendezes.size >= 3) rendezes[2].split(',')[1].trim().toInt() else 0
            else               -> 0
        }
    } catch (ex: Exception) { 0 }
}

/**
 * Code 2 picks bal and 3 picks jobb. Every other code, including the 0 from a failed lookup, picks
 * kozep.
 */
private fun igazitas(bal: String, jobb: String, kozep: String, rendezes: List<String>, mit: String): String =
    when (szamlarendez(rendezes, mit)) {
        2 -> bal; 3 -> jobb; else -> kozep
    }

/**
 * Pads on the right only and never truncates: igazit("abc", 6) gives "abc   ", while longer text
 * shifts the later columns.
 */
private fun igazit(mit: String, hanyas: Int): String =
    if (mit.length < hanyas) mit + " ".repeat(hanyas - mit.length) else mit

/**
 * A decimal comma is accepted, so "12,5" gives 12.5. Text that is not a number gives null.
 */
private fun szam(mit: String): Double? =
    mit.replace(",", ".").replace("", "").trim().toDoubleOrNull()
