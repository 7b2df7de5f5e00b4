/*
 * Builds printable text for receipt printers, mostly as control sequences and fixed-width lines.
 * szamlaKepcsere-style substitution happens in szamlakepcsere, which fills the !:...:! tokens of
 * location templates from the order, VIP customer and machine data. afaosszevonas merges VAT rows
 * that have the same rate and service kind. szamlanyomtatas reads this machine's printer row,
 * prepares a cloned item list, and then appends in order the delivery or hotel block, headers,
 * items, discount, service, courier fee, VAT table, totals and footers, before sending the text
 * through konyhanyomtato.nyomtatas. feltoltesblokk uses the same printer lookup to print a shorter
 * balance top-up slip, and both printers log failures through globals.hiba instead of throwing.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.fizetestype
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap
import hu.ixsavan.fruitmobil.tableload.vivovalasz
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Treats a column that is missing from the cursor (index -1) the same as a NULL value, so optional
 * columns can be checked without an exception.
 */
private fun Cursor.nul(mezo: String): Boolean {
    val i = getColumnIndex(mezo)
    return i < 0 || isNull(i)
}

// A szamlaresz !:...:! jeleinek cserelese a rendeles, a VIP ugyfel es a gep adataira
fun globals.szamlakepcsere(
    szamlaresz0: String,
    asztalnev: String,
    datum0: Date?,
    szamlakid: Long?,
    asztalrendelesid: Long,
    vegosszeg: Double?,
    vipfizetosszeg: Double?,
    aktnyelv: Int,
    aktjova: Double,
    database: SQLiteDatabase
): String {
    // Each token block below runs its query only when the token is present, and each has its own
    // try, so one failing query only blanks or defaults its own token.
    var szamlaresz = szamlaresz0
    try {
        if (szamlaresz.indexOf("!:pincer2:!") != -1) {
            try {
                // GROUP_CONCAT DISTINCT joins the names of every user who placed an item on this
                // table order into one comma list. IFNULL and the ?: fallback both turn "no
                // waiter" into an empty string.
                val pincerek = adatbazis.ExecuteScalar(database, "select IFNULL(GROUP_CONCAT(DISTINCT user.nev), '') as pincerek from rendeles join user on rendeles.user_id = userid WHERE asztal_rendeles_id = ?", asztalrendelesid) ?: ""
                // An empty list removes the token entirely. Otherwise the translated label for the
                // active language is put before the names.
                if (pincerek == "") szamlaresz = szamlaresz.replace("!:pincer2:!", "") else
                    szamlaresz = szamlaresz.replace("!:pincer2:!", App.szava("Pincér:", aktnyelv) + (App.ekezetconvert(pincerek)))
            } catch (ex: Exception) {
                // A failed query still removes the token, so the raw placeholder never reaches the
                // printer.
                szamlaresz = szamlaresz.replace("!:pincer2:!", "")
            }
        }
        if (szamlaresz.indexOf("!:pincer:!") != -1) {
            try {
                val pincer = adatbazis.ExecuteScalar(database, "select user.nev as pincer from rendeles_szamlak join user on user_id = userid WHERE szamlakid = ?", szamlakid)
                // When no waiter is stored for this bill, or the converted name is empty, the
                // currently logged-in user is printed instead.
                if (pincer == null || App.ekezetconvert(pincer) == "") szamlaresz = szamlaresz.replace("!:pincer:!", App.szava("Fizettetve:", aktnyelv) + (globals.username))
                else szamlaresz = szamlaresz.replace("!:pincer:!", App.szava("Fizettetve:", aktnyelv) + (App.ekezetconvert(pincer)))
            } catch (ex: Exception) {
                // The same logged-in-user fallback is used when the query throws.
                szamlaresz = szamlaresz.replace("!:pincer:!", App.szava("Fizettetve:", aktnyelv) + (globals.username))
            }
        }
        if (szamlaresz.indexOf("!:rendelesszam:!") != -1) {
            try {
                var rendszam = adatbazis.ExecuteScalar(database, "SELECT IFNULL(rendeles_szam, '') as rendeles_szam FROM asztal_rendeles WHERE asztalrendelesid = ?", asztalrendelesid) ?: ""
                // An order number made only of whitespace is treated as absent and prints nothing.
                if (rendszam.trim() == "") rendszam = ""
                szamlaresz = szamlaresz.replace("!:rendelesszam:!", rendszam)
            } catch (ex: Exception) {
                szamlaresz = szamlaresz.replace("!:rendelesszam:!", "")
            }
        }
        // vipcim and vipadat are filled by the first VIP block and reused at the !:vipcim:!
        // replacement further down. vipbetoltve records that the VIP query already returned a row,
        // so that replacement does not query again.
        var vipcim = ""
        var vipadat = ""
        var vipbetoltve = false
        if (szamlaresz.indexOf("") != -1) {
            try {
                var vipszoveg = ""
                var szemelyzet = -1
                // Only the first row of the order-to-VIP-customer-to-person join is read.
                adatbazis.ExecuteReader(database, "select vip_szemely.nev, ifnull(szemelyzet, -1) as szemelyzet, cim, tel from asztal_rendeles join vip_ugyfel on vip_id = ugyfelid join vip_szemely on szemelyid = szemely_id WHERE asztalrendelesid = ?", asztalrendelesid).use { cursor ->
                    if (cursor.moveToFirst()) {
                        if (adatbazis.mezo(cursor, "").trim() != "") {
                            vipszoveg = App.ekezetconvert(adatbazis.mezo(cursor, ""))
                            // mezo returns text, so szemelyzet is parsed as a double and then
                            // truncated. A missing or non-numeric value becomes -1.
                            szemelyzet = (adatbazis.mezo(cursor, "szemelyzet").toDoubleOrNull() ?: -1.0).toInt()
                        }
                        if (!cursor.nul("")) vipcim = App.ekezetconvert(adatbazis.mezo(cursor, ""))
                        if (!cursor.nul("")) vipadat = App.ekezetconvert(adatbazis.mezo(cursor, ""))
                        // Set as soon as a row exists, even when the name was empty.
                        vipbetoltve = true
                    }
                }
                // A value of 0 chooses the VIP label and 1 the staff label in front of the name.
                // Any other value, including the -1 default for no row, takes the else branch.
                szamlaresz = when (szemelyzet) {
                    0 -> szamlaresz.replace("", App.szava("VIP:", aktnyelv) + " " + (vipszoveg))
                    1 -> szamlaresz.replace("", App.szava("Személyzet:", aktnyelv) + " " + (vipszoveg))
                    else -> szamlaresz.replace("", "")
                }
            } catch (ex: Exception) {
                szamlaresz = szamlaresz.replace("", "")
            }
        }
        if (szamlaresz.indexOf("!:vipegy:!") != -1) {
            var vipegyenlegstr = ""
            try {
                var szemelyzet = -1
                var vipid = 0L
                var jovairas = 0.0
                // Reads the staff flag, the customer id and the credit percentage jovairas; IFNULL
                // makes a missing percentage 0.
                adatbazis.ExecuteReader(database, "select ifnull(vip_ugyfel.szemelyzet, -1) as szemelyzet, vip_ugyfel.ugyfelid, IFNULL(vip_ugyfel.jovairas, 0) as jovairas from asztal_rendeles  join vip_ugyfel on asztal_rendeles.vip_id = vip_ugyfel.ugyfelid join vip_szemely on vip_szemely.szemelyid = vip_ugyfel.szemely_id WHERE asztal_rendeles.asztalrendelesid = ?", asztalrendelesid).use { c ->
                    if (c.moveToFirst()) {
                        szemelyzet = (adatbazis.mezo(c, "szemelyzet").toDoubleOrNull() ?: -1.0).toInt()
                        vipid = (adatbazis.mezo(c, "ugyfelid").toDoubleOrNull() ?: 0.0).toLong()
                        // A decimal comma is turned into a dot before parsing, so "2,5" is read as
                        // 2.5.
                        jovairas = (adatbazis.mezo(c, "jovairas").replace(',', '.').toDoubleOrNull() ?: 0.0)
                    }
                }
                // Az egyenleg lekerdezese nem futhat a fo szalon
                if (szemelyzet == 0 && vipid != 0L && vegosszeg != null && Looper.myLooper() != Looper.getMainLooper()) {
                    val egyenlegtype: vipvalasztype? = App.vipegyenleg(vipid)
                    if (egyenlegtype != null) {
                        // Worked example: balance 10000 and vipfizetosszeg 3000 give 7000. With
                        // jovairas 5 and vegosszeg 4000, jvegosszeg is 1000, so Round(5 / 100 *
                        // 1000) = 50 is credited and the balance becomes 7050. After rounding, an
                        // aktjova of 20 leaves 7030.
                        var vipegyenleg = egyenlegtype.egyenleg
                        if (vipfizetosszeg != null) vipegyenleg -= vipfizetosszeg
                        if (jovairas != 0.0) {
                            var jvegosszeg: Double = vegosszeg
                            if (vipfizetosszeg != null) jvegosszeg -= vipfizetosszeg
                            // The credit percentage is applied only to the part of the total that
                            // was not paid from the balance.
                            vipegyenleg += hu.ixsavan.fruitmobil.tableload.Math.Round(jovairas / 100 * jvegosszeg)
                        }
                        vipegyenleg = hu.ixsavan.fruitmobil.tableload.Math.Round(vipegyenleg, App.alappenzkerek)
                        // aktjova is subtracted after rounding to App.alappenzkerek, and only when
                        // it is positive.
                        if (aktjova > 0) vipegyenleg -= aktjova
                        vipegyenlegstr = App.szava("Egyenleg:", aktnyelv) + " " + hu.ixsavan.fruitmobil.tableload.Math.ToString(vipegyenleg)
                    }
                }
            } catch (ex: Exception) {
                // An error is logged and the balance text stays empty.
                globals.hiba(ex.message + globals.stacktrace(ex))
                vipegyenlegstr = ""
            }
            // This replacement sits outside the try, so the token is replaced whether or not the
            // balance could be computed. It becomes empty when the staff, id, total or thread
            // conditions were not met.
            szamlaresz = szamlaresz.replace("!:vipegy:!", vipegyenlegstr)
        }
        if (szamlaresz.indexOf("!:vipcim:!") == -1 && szamlaresz.indexOf("") == -1) szamlaresz = szamlaresz.replace("!:vipcim:!", "").replace("", "") else {
            // A VIP adatokat csak akkor kerdezzuk le ujra, ha meg nem toltottuk be oket
            if (!vipbetoltve) {
                adatbazis.ExecuteReader(database, "select vip_szemely.nev, ifnull(szemelyzet, -1) as szemelyzet, cim, tel from asztal_rendeles join vip_ugyfel on vip_id = ugyfelid join vip_szemely on szemelyid = szemely_id WHERE asztalrendelesid = ?", asztalrendelesid).use { c ->
                    if (c.moveToFirst()) {
                        if (!c.nul("")) vipcim = App.ekezetconvert(adatbazis.mezo(c, ""))
                        if (!c.nul("")) vipadat = App.ekezetconvert(adatbazis.mezo(c, ""))
                    }
                }
            }
            szamlaresz = szamlaresz.replace("!:vipcim:!", vipcim).replace("", vipadat)
        }
        // The !:futar:! token, and !:vevohivo:! in the return below, are always removed here with
        // no value.
        szamlaresz = szamlaresz.replace("!:futar:!", "")
        if (asztalnev != "") szamlaresz = szamlaresz.replace("", App.szava("", aktnyelv) + asztalnev)
        else szamlaresz = szamlaresz.replace("", "")
        // The location name App.helyszinnev and the machine id App.gepid follow their translated
        // labels.
        szamlaresz = szamlaresz.replace("!:pult:!", App.szava("Pult:", aktnyelv) + App.helyszinnev)
        szamlaresz = szamlaresz.replace("!:terminal:!", App.szava("Terminál", aktnyelv) + ": " + App.gepid)
        // A null date means the current time. Every call in this document passes null, so header
        // and footer dates show the print moment.
        val datum = datum0 ?: Date()
        val egyedi = (Locale.getDefault().getLanguage() == "")
        // When egyedi holds, fixed patterns are used (year. month. day. with H:mm:ss, or the date
        // only). Otherwise the default locale's SHORT/MEDIUM date-time and SHORT date formats are
        // used.
        val sdf = if (egyedi) SimpleDateFormat("yyyy. MM. dd. H:mm:ss", Locale.getDefault())
        else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
        val sdf2 = if (egyedi) SimpleDateFormat("yyyy. MM. dd.", Locale.getDefault())
        else DateFormat.getDateInstance(DateFormat.SHORT)
        // !:datum:! receives the date and time, while !:datu:! receives only the date.
        szamlaresz = szamlaresz.replace("!:datum:!", sdf.format(datum))
        szamlaresz = szamlaresz.replace("!:datu:!", sdf2.format(datum))
        szamlaresz = szamlaresz.replace("", "")
        szamlaresz = szamlaresz.replace("", if (szamlakid == null) "" else (App.szava("", aktnyelv) + szamlakid))
        return szamlaresz.replace("!:vevohivo:!", "")
    } catch (ex: Exception) {
        // On any other failure the text is returned as far as it was substituted, so tokens
        // handled before the error stay replaced.
        globals.hiba(ex.message + globals.stacktrace(ex))
        return szamlaresz
    }
}

/**
 * Az Afa es/vagy Szerviz sorok osszevonasa
 */
fun globals.afaosszevonas(afalist: List<afabonttype>): MutableList<afabonttype> {
    // When no settings are loaded, a new FruitBeallitas is used, so the name lookups below still
    // have a source.
    val beallitasok = App.beallitasok ?: FruitBeallitas()
    val ujafalist = mutableListOf<afabonttype>()
    for (afa in afalist) {
        // Rows are grouped by the pair (afa_ertek, szervizdije). The first row of a group becomes
        // the new entry and later rows only add their brutto, netto and afa. Example: two 27%
        // goods rows with brutto 1270 and 635 merge into one row with brutto 1905.
        val kereses = ujafalist.firstOrNull { it.afa_ertek == afa.afa_ertek && it.szervizdije == afa.szervizdije }
        if (kereses != null) {
            kereses.brutto += afa.brutto
            kereses.netto += afa.netto
            kereses.afa += afa.afa
        } else {
            // New objects are created, so the input rows are never changed. drse is copied from
            // the group's first row only and is not summed.
            ujafalist.add(afabonttype(beallitasok.ertek("szernev")).also {
                it.afa_ertek = afa.afa_ertek
                it.brutto = afa.brutto
                it.netto = afa.netto
                it.drse = afa.drse
                it.afa = afa.afa
                // The label depends on the row kind: 0 gives "rate%", 1 gives the service name
                // setting with the rate, and 2 gives the delivery-fee name setting with the rate.
                // Any other value leaves afanev as the constructor set it.
                when (afa.szervizdije) {
                    0 -> it.afanev = hu.ixsavan.fruitmobil.tableload.Math.ToString(afa.afa_ertek) + "%"
                    1 -> it.afanev = beallitasok.ertek("szernev") + " (" + hu.ixsavan.fruitmobil.tableload.Math.ToString(it.afa_ertek) + "%)"
                    2 -> it.afanev = beallitasok.ertek("futardijmegnevezes") + " (" + hu.ixsavan.fruitmobil.tableload.Math.ToString(it.afa_ertek) + "%)"
                }
                it.szervizdije = afa.szervizdije
            })
        }
    }
    // The output keeps groups in the order of their first appearance in afalist.
    return ujafalist
}

/**
 * Builds the full receipt in one StringBuilder and prints it. It returns without printing when
 * settings are missing, when this machine has no printer row, or when the printer type is not 2, 3
 * or 4. Every exception is logged and never reaches the caller.
 */
fun Activity.szamlanyomtatas(asztalrendelesid: Long, szamlakid: Long, database: SQLiteDatabase, afalist: List<afabonttype>, fizetgrid2: List<termekgridtyp_alap>, extraszoveg: String, rsz_fizetoeszkozok: String, kerekitesosszeg: Double, szervizszazalek: Double, borravalo: Double, hazhozszallitas: Int, aktnyelv: Int, vanhotel: Int, fizetoeszkozok: List<fizetestype>?, szamlaosszeg: Double, van_vip_fizetes: Double, aktjova: Double, visszajaro: Int, szervizdij_ertek: Double?, fizvalassz: vivovalasz?, asztal_id: Long, asztalnev: String, viptipus: Long, autovipfizet: Int = -1) {
    try {
        val beallitasok = App.beallitasok ?: return
        val kerekmod = MidpointRounding.AwayFromZero
        val kerekites = App.alappenzkerek
        val alapnem = App.alappenznem

        // The items are cloned, so the translated names and merged quantities below do not change
        // the caller's fizetgrid2.
        var fizetgrid: List<termekgridtyp_alap> = fizetgrid2.map { it.Clone() }

        // Idegen nyelvu szamlan a termekek forditott neve jelenik meg
        if (aktnyelv != 1 && aktnyelv != 0) {
            // One query runs per item. The language id is concatenated into the SQL, while
            // rendelesid is bound. IFNULL falls back to the original product and packaging names
            // when no translation exists.
            for (t in fizetgrid) {
                adatbazis.ExecuteReader(database, "select IFNULL(sz1.forditas, termek.nev) || ' ' || IFNULL(sz2.forditas, kiszerelesnev) as fordnev, sz1.forditas as sz11, sz2.forditas as sz22 from rendeles JOIN termek ON rendeles.termek_id = termekid JOIN termek_kiszereles on ter_ki_id = termekkiszerelesid JOIN kiszereles ON kiszereles_id = kiszerelesid LEFT JOIN szavak sz1 ON rendeles.termek_id = sz1.tablaid AND sz1.tablanev = 'termek' AND sz1.nyelvid = " + aktnyelv + " AND sz1.forditas != '' AND sz1.forditas is not null LEFT JOIN szavak sz2 ON kiszerelesid = sz2.tablaid AND sz2.tablanev = 'kiszereles' AND sz2.nyelvid = " + aktnyelv + " AND sz2.forditas != '' AND sz2.forditas is not null WHERE rendelesid = ?", t.rendelesid)
                    .use { cursor ->
                        while (cursor.moveToNext()) {
                            if (cursor.nul("") && cursor.nul("")) continue
                            // Every returned row overwrites the name, so the last row wins.
                            t.termeknev_teljes = App.ekezetconvert(adatbazis.mezo(cursor, "fordnev"))
                        }
                    }
            }
        }

        // Azonos tetelek osszevonasa
        if (beallitasok.ertek("osszevon") == "1") {
            // Merging only applies to non-menu items (menu_id null on both sides) whose product,
            // name, modifiers, prices, VAT and takeaway flag all match. The first occurrence keeps
            // its fields and takes the added termekdarab and szervizdijment. Example: two separate
            // 1x coffees become one line of 2.
            val osszemenny = mutableListOf<termekgridtyp_alap>()
            for (oknekell in fizetgrid) {
                val ok = osszemenny.firstOrNull { it.termekkiszerelesid == oknekell.termekkiszerelesid && it.termeknev_teljes == oknekell.termeknev_teljes && it.menu_id == null && oknekell.menu_id == null && it.modositonevek == oknekell.modositonevek && it.teljesarmod == oknekell.teljesarmod && it.afa_ertek == oknekell.afa_ertek && (it.termekarmod == oknekell.termekarmod) && it.elviteles == oknekell.elviteles }
                if (ok != null) {
                    ok.termekdarab += oknekell.termekdarab
                    ok.szervizdijment += oknekell.szervizdijment
                } else osszemenny.add(oknekell)
            }
            fizetgrid = osszemenny
        }
        val p = konyhanyomtato.printertype()
        var vantomb = false
        // Only the first printer row assigned to this machine is used. Numeric columns are parsed
        // as doubles and truncated, and missing values become 0.
        adatbazis.ExecuteReader(database, "SELECT * FROM printer_gep_szamla JOIN printer ON printer_id = printerid WHERE gep_id = ?", App.gepid).use { cursor ->
            if (cursor.moveToFirst()) {
                p.karakterszam = (adatbazis.mezo(cursor, "karakterszam").toDoubleOrNull() ?: 0.0).toInt()
                p.eleje_sor_szam = (adatbazis.mezo(cursor, "").toDoubleOrNull() ?: 0.0).toInt()
                p.vege_sor_szam = (adatbazis.mezo(cursor, "").toDoubleOrNull() ?: 0.0).toInt()
                p.tipus = (adatbazis.mezo(cursor, "tipus").toDoubleOrNull() ?: 0.0).toInt()
                p.margo = (adatbazis.mezo(cursor, "margo").toDoubleOrNull() ?: 0.0).toInt()
                p.printernev = adatbazis.mezo(cursor, "printernev")
                if (p.tipus == 2) {
                    val tomb = adatbazis.mezo(cursor, "").split(*charArrayOf())
                    p.ip = tomb[0]
                    // For type 2, the port is 9100 when the value yields only one part or when the
                    // second part is not an integer.
                    p.port = if (tomb.size == 1) 9100 else (tomb[1].trim().toIntOrNull() ?: 9100)
                } else if (p.tipus == 3) {
                    p.ip = adatbazis.mezo(cursor, "")
                }
                vantomb = true
            }
        }
        // With no printer assigned, nothing is printed and nothing is logged.
        if (!vantomb) return

        // Types other than 2, 3 and 4 are logged as Windows printers and skipped.
        if (p.tipus != 2 && p.tipus != 3 && p.tipus != 4) {
            globals.hiba("szamlanyomtatas: a(z) " + App.ekezetconvert(p.printernev) + " Windows nyomtató, Androidról nem nyomtatható")
            return
        }

        // ESC/POS vezerlokodok
        val nagygo = szamlaC(0x1B, 0x74, 18)
        val logo = szamlaC(0x1C, 0x70, 1, 0)
        val vastag = szamlaC(0x1B, 0x21, 8)
        val modositofont = szamlaC(0x1B, 0x21, 64)
        val normal = szamlaC(0x1B, 0x21, 0)
        val full2 = szamlaC(0x1B, 0x40) + szamlaC(0x1B, 0x74, 0x02)
        val alignleft = szamlaC(0x1B, 0x61, 0x00)
        val alignmiddle = szamlaC(0x1B, 0x61, 0x01)
        val alignright = szamlaC(0x1B, 0x61, 0x02)
        val cut = szamlaC(0x1D, 0x56, 0x01)
        val normalfont = szamlaC(0x1D, 0x21, 0x00)
        val bold = szamlaC(0x1D, 0x21, 0x11)

        // Column positions are fractions of the printer's line width. For 48 characters: szambefu
        // 10, mennyszel 21 (21.74 truncated), mennyszi 27 and mennyigenszel 14. rest is a line of
        // 48 dashes, and maxOf guards against a negative width.
        val szaml = p.karakterszam
        val rest = "-".repeat(maxOf(0, szaml)) + "\n"
        val szambefu = (szaml * 0.22).toInt()
        val mennyszel = (szaml * 0.453).toInt()
        val mennyszi = (szaml * 0.58).toInt()
        // This default applies when the location row is absent: every character is '2', so each of
        // the four template parts is centered through szamlaRendez.
        var rendez = listOf<String>("2222", "")
        val mennyigenszel = (szaml * 0.31).toInt()
        val szamla = StringBuilder(nagygo)

        // eleje_sor_szam blank lines are fed before any content, and vege_sor_szam lines are fed
        // before the cut near the end.
        for (i in 0 until p.eleje_sor_szam) szamla.append("\n")

        var cimstr = ""
        var cim2str = ""
        var szamlainfo = ""
        var lablec = ""
        // IFNULL guarantees empty strings, which makes the != "" checks further down the only test
        // for whether a template is printed.
        adatbazis.ExecuteReader(database, "SELECT IFNULL(fejlec, '') as fejlec, IFNULL(fejlec2, '') as fejlec2, IFNULL(lablec, '') as lablec, IFNULL(szamlainfo, '') as szamlainfo, IFNULL(szamlarendez, '') as szamlarendez FROM helyszin WHERE helyszinid = ?", App.helyszin).use { cursor ->
            if (cursor.moveToFirst()) {
                cimstr = adatbazis.mezo(cursor, "fejlec")
                cim2str = adatbazis.mezo(cursor, "fejlec2")
                szamlainfo = adatbazis.mezo(cursor, "szamlainfo")
                lablec = adatbazis.mezo(cursor, "lablec")
                rendez = adatbazis.mezo(cursor, "szamlarendez").split(*charArrayOf())
                // Without payment methods, vegosszeg is passed as null, which makes szamlakepcsere
                // skip the balance calculation for !:vipegy:!.
                val vegosszeg = if (fizetoeszkozok == null) null else szamlaosszeg
                val vipfizetes = if (fizetoeszkozok == null) null else van_vip_fizetes
                // Each of the four templates is substituted separately, so the token queries can
                // run once per template that contains them.
                cimstr = globals.szamlakepcsere(cimstr, asztalnev, null, szamlakid, asztalrendelesid, vegosszeg, vipfizetes, aktnyelv, aktjova, database)
                cim2str = globals.szamlakepcsere(cim2str, asztalnev, null, szamlakid, asztalrendelesid, vegosszeg, vipfizetes, aktnyelv, aktjova, database)
                szamlainfo = globals.szamlakepcsere(szamlainfo, asztalnev, null, szamlakid, asztalrendelesid, vegosszeg, vipfizetes, aktnyelv, aktjova, database)
                lablec = globals.szamlakepcsere(lablec, asztalnev, null, szamlakid, asztalrendelesid, vegosszeg, vipfizetes, aktnyelv, aktjova, database)
            }
        }

        // Hazhozszallitas: futardij, Foodora es WOLT adatok, szallitasi cim
        var futardij = 0.0
        var rendszerdij = 0.0
        var foodorakedv = 0.0
        var woltkedv = 0.0
        if (hazhozszallitas == 1) {
            adatbazis.ExecuteReader(database, "", asztalrendelesid).use { cursor ->
                if (cursor.moveToFirst()) {
                    // Delivery fees are rounded to the base currency rounding kerekites as they
                    // are read.
                    futardij = hu.ixsavan.fruitmobil.tableload.Math.Round(adatbazis.mezo(cursor, "").toDoubleOrNull() ?: 0.0, kerekites)
                    rendszerdij = hu.ixsavan.fruitmobil.tableload.Math.Round(adatbazis.mezo(cursor, "").toDoubleOrNull() ?: 0.0, kerekites)
                    foodorakedv = hu.ixsavan.fruitmobil.tableload.Math.Round(adatbazis.mezo(cursor, "foodora_kedvezmeny").toDoubleOrNull() ?: 0.0, kerekites)
                    if (adatbazis.mezo(cursor, "wdetails") != "") {
                        try {
                            // wdetails holds Base64-encoded UTF-8 JSON.
                            // cash_payment.total_paid_by_other_methods.amount is divided by 100.
                            // Any decoding or parsing error is swallowed and leaves woltkedv at 0.
                            val fdet = JSONObject(globals.Base64DecodeUTF8(adatbazis.mezo(cursor, "wdetails"))).optJSONObject("cash_payment")
                                ?.optJSONObject("total_paid_by_other_methods")
                            if (fdet != null) woltkedv = fdet.optDouble("amount", 0.0) / 100
                        } catch (ex: Exception) {
                        }
                    }
                    val rv = adatbazis.mezo(cursor, "")
                    // "10" and "11" print only a fixed bold source name. Every other value prints
                    // the full customer, address, phone and courier block.
                    when (rv) {
                        "10" -> szamla.append(alignleft + vastag + "KIOSK\n" + normal)
                        "11" -> szamla.append(alignleft + vastag + "BrandApp\n" + normal)
                        else -> {
                            szamla.append(alignleft + vastag + App.ekezetconvert(adatbazis.mezo(cursor, "")) + "\n" + normal)
                            // City, street and the next column are joined, and floor, door and
                            // doorbell are added only when they are non-empty. The result is
                            // wrapped to the line width.
                            var uts = App.ekezetconvert(adatbazis.mezo(cursor, "varos") + " " + adatbazis.mezo(cursor, "utca") + " " + adatbazis.mezo(cursor, ""))
                            if (adatbazis.mezo(cursor, "emelet") != "") uts += " " + App.szava("Emelet:") + App.ekezetconvert(adatbazis.mezo(cursor, "emelet"))
                            if (adatbazis.mezo(cursor, "") != "") uts += " " + App.szava("Ajtó:") + App.ekezetconvert(adatbazis.mezo(cursor, ""))
                            if (adatbazis.mezo(cursor, "kapucsengo") != "") uts += " " + App.szava("Kapucsengő:") + App.ekezetconvert(adatbazis.mezo(cursor, "kapucsengo"))
                            val rsorok = konyhanyomtato.darabolas(uts, szaml)
                            for (sor in rsorok) szamla.append(sor + "\n")
                            szamla.append(App.ekezetconvert(adatbazis.mezo(cursor, "telefonszam")) + "\n")
                            var futar = ""
                            if (adatbazis.mezo(cursor, "futarnev") != "") futar = App.szava("Futár:") + " " + App.ekezetconvert(adatbazis.mezo(cursor, "futarnev"))
                            if (!cursor.nul("")) {
                                val futarinfo = App.ekezetconvert(adatbazis.mezo(cursor, ""))
                                // The courier info is right-aligned on the courier line when both
                                // fit within szaml - 2. Example: width 48, a 20-character courier
                                // text and 10-character info give 18 spaces. If they do not fit,
                                // the info goes on its own line.
                                if (futar.length + futarinfo.length > szaml - 2) {
                                    futar += "\n" + vastag + futarinfo + normal
                                } else futar += " ".repeat(maxOf(0, szaml - futar.length - futarinfo.length)) + vastag + futarinfo + normal
                            }
                            szamla.append(futar + "\n")
                            if (adatbazis.mezo(cursor, "") != "") {
                                val rarsorok = konyhanyomtato.darabolas(App.ekezetconvert(adatbazis.mezo(cursor, "")), szaml)
                                for (sor in rarsorok) szamla.append(sor + "\n")
                            }
                            if (adatbazis.mezo(cursor, "asztal_rendeles_megjegyzes") != "") {
                                val cgmsorok = konyhanyomtato.darabolas(App.ekezetconvert(adatbazis.mezo(cursor, "asztal_rendeles_megjegyzes")), szaml)
                                for (sor in cgmsorok) szamla.append(sor + "\n")
                            }
                            // The delivery block ends with the normal font and a dashed separator.
                            szamla.append(normal + rest)
                        }
                    }
                }
            }
        }
        // Szallodai vendeg es szoba
        if (vanhotel == 1) {
            // Only bill rows where both room number and guest name are non-null are considered,
            // and only the first one is read.
            adatbazis.ExecuteReader(database, "select rendeles_szamlak.roomnumber, rendeles_szamlak.roomguest FROM asztal_rendeles ar JOIN rendeles_szamlak ON rendeles_szamlak.sz_asztal_rendeles_id = ar.asztalrendelesid  WHERE ar.asztalrendelesid = ? AND rendeles_szamlak.roomnumber IS NOT NULL AND rendeles_szamlak.roomguest IS NOT NULL", asztalrendelesid).use { cursor ->
                if (cursor.moveToFirst()) {
                    var szoba = adatbazis.mezo(cursor, "roomnumber")
                    var vendeg = adatbazis.mezo(cursor, "roomguest")
                    if (vendeg.indexOf("|") != -1) {
                        val hostel = vendeg.split(*charArrayOf())
                        if (hostel[0] != "" && hostel[1] != "") {
                            vendeg = hostel[0]
                            szoba = hostel[1]
                        }
                    }
                    // The hotel block prints only when both values are non-empty.
                    if (szoba != "" && vendeg != "") {
                        szamla.append(alignleft + "Vendég: " + vastag)
                        var lk = 0
                        // The guest name wraps to szaml - 8. Continuation lines are indented 8
                        // spaces so they line up under the text after the 8-character "Vendég: "
                        // label.
                        for (sor in konyhanyomtato.darabolas(vendeg, szaml - 8)) {
                            szamla.append((if (lk > 0) "        " else "") + sor + "\n")
                            lk++
                        }
                        szamla.append(normal + alignleft + "" + vastag)
                        lk = 0
                        // The room value wraps to szaml - 7, with continuation lines indented 7
                        // spaces.
                        for (sor in konyhanyomtato.darabolas(szoba, szaml - 7)) {
                            szamla.append((if (lk > 0) "       " else "") + sor + "\n")
                            lk++
                        }
                        szamla.append(normal + rest)
                    }
                }
            }
        }
        // Parts 0, 1, 2 and 3 of rendez set the alignment of the header, second header, info and
        // footer templates. Each template is passed through htmlszoveg.htmlfeldolgoz with the line
        // width.
        if (cimstr != "") szamla.append(szamlaRendez(rendez, alignleft, alignmiddle, alignright, 0)).append(htmlszoveg.htmlfeldolgoz(cimstr, szaml))
        // The logo sequence is always printed centered between the two headers, even when both
        // headers are empty.
        szamla.append(alignmiddle + logo + alignleft)
        if (cim2str != "") szamla.append(szamlaRendez(rendez, alignleft, alignmiddle, alignright, 1)).append(htmlszoveg.htmlfeldolgoz(cim2str, szaml))
        szamla.append(alignleft)
        // Builds the column header. "Tétel" is padded to szambefu and "Menny." is appended. The
        // result is padded to mennyoszlop for the next label, and "Összeg" is right-aligned at
        // szaml minus its length.
        var fejlec = szamlaIgazit(szamlaSzoveg(aktnyelv, "Tétel"), szambefu) + szamlaSzoveg(aktnyelv, "Menny.")
        val mennyoszlop = mennyszel + 1
        fejlec = szamlaIgazit(fejlec, mennyoszlop) + szamlaSzoveg(aktnyelv, "")
        val osszegfelirat = szamlaSzoveg(aktnyelv, "Összeg")
        szamla.append(vastag + szamlaIgazit(fejlec, szaml - osszegfelirat.length) + osszegfelirat + normal + "\n" + rest)
        // A fixed service amount from the caller is the starting value. Per-item service is only
        // added when szervizdij_ertek is null.
        var szerviz = szervizdij_ertek ?: 0.0
        val elvitelszerviz = beallitasok.ertek("elvitelszerviz")
        // A 0 Ft-os menuk elemei nem kerulnek a szamlara
        val termarkelhagy = mutableListOf<Long>()
        if (beallitasok.ertek("nullaforintos") == "0") {
            // With "nullaforintos" set to "0", menu header rows (menu_id equal to their own
            // rendelesid) with a zero full price are collected. All rows belonging to those menus
            // are then skipped, header included.
            for (i in fizetgrid.indices) if (fizetgrid[i].menu_id != null && fizetgrid[i].menu_id == fizetgrid[i].rendelesid && fizetgrid[i].teljesarmod == 0.0) termarkelhagy.add(fizetgrid[i].rendelesid)
        }
        var arkedvezmenyosszeg = 0.0
        var tetelosszeg = 0.0
        for (i in fizetgrid.indices) {
            if (!(fizetgrid[i].menu_id != null && termarkelhagy.contains(fizetgrid[i].menu_id))) {
                // Menu rows always pass this test. Standalone zero-price items pass only when
                // "nullaforintos" is "1".
                if (fizetgrid[i].menu_id != null || beallitasok.ertek("nullaforintos") == "1" || fizetgrid[i].teljesarmod != 0.0) {
                    // Onallo tetel vagy menu fejsora arral, menu elem csak mennyiseggel
                    val arasnyomtat = fizetgrid[i].menu_id == null || fizetgrid[i].menu_id == fizetgrid[i].rendelesid
                    if (arasnyomtat) {
                        // tetelosszeg adds each line's rounded full price and arkedvezmenyosszeg
                        // adds the full-minus-actual difference. Example: teljesarmod 1000,
                        // termekarmod 900 and 2 pieces add 2000 and 200.
                        tetelosszeg += hu.ixsavan.fruitmobil.tableload.Math.Round(fizetgrid[i].teljesarmod * fizetgrid[i].termekdarab, kerekites, kerekmod)
                        arkedvezmenyosszeg += hu.ixsavan.fruitmobil.tableload.Math.Round(fizetgrid[i].teljesarmod * fizetgrid[i].termekdarab, kerekites, kerekmod) - hu.ixsavan.fruitmobil.tableload.Math.Round(fizetgrid[i].termekarmod * fizetgrid[i].termekdarab, kerekites, kerekmod)
                        // Service is the percentage of the actual price times quantity. For
                        // example, 900 × 2 at 10% adds 180. It only applies to priced, serviceable
                        // items when no fixed service value was given.
                        if (fizetgrid[i].termekarmod > 0 && szamlaSzervizes(elvitelszerviz, fizetgrid[i]) && szervizdij_ertek == null) {
                            szerviz += hu.ixsavan.fruitmobil.tableload.Math.Round(fizetgrid[i].termekarmod * fizetgrid[i].termekdarab, kerekmod) * szervizszazalek / 100
                        }
                    }
                    var termeknev_teljes = fizetgrid[i].termeknev_teljes
                    // With forditottszerviz 2, takeaway items carry the suffix " elvitel" on the
                    // receipt.
                    if (beallitasok.forditottszerviz == 2 && fizetgrid[i].elviteles == 1) {
                        termeknev_teljes += " elvitel"
                    }
                    if (arasnyomtat) {
                        for (sor in konyhanyomtato.darabolas(termeknev_teljes, szaml)) szamla.append(sor + "\n")
                    } else {
                        // Menu elements are wrapped 3 columns narrower and indented by 3 spaces
                        // under their menu header.
                        for (sor in konyhanyomtato.darabolas(termeknev_teljes, szaml - 3)) szamla.append("   " + sor + "\n")
                    }
                    val szokozok = " ".repeat(maxOf(0, szambefu))
                    if (arasnyomtat) {
                        // The quantity is placed after szambefu spaces and padded to mennyoszlop.
                        // For negative prices it is padded to mennyszel, one column less.
                        val szum = szamlaIgazit(szokozok + fizetgrid[i].darabnyomtat, if (fizetgrid[i].teljesarmod >= 0) mennyoszlop else mennyszel)
                        // When service is not printed as its own line, the per-unit service is
                        // folded into the unit price and the line total. Example: 1000 at 10%
                        // shows 1100 per unit and 2200 for 2 pieces.
                        val akurzssz = if (szamlaSzervizes(elvitelszerviz, fizetgrid[i]))
                            hu.ixsavan.fruitmobil.tableload.Math.Round(fizetgrid[i].termekarmod, kerekites + 2, kerekmod) * szervizszazalek / 100 else 0.0
                        val ara = if (beallitasok.ertek("szervizdijszamlatetel") == "1")
                            szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(fizetgrid[i].teljesarmod, kerekites + 2, kerekmod)) + alapnem
                        else szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(fizetgrid[i].teljesarmod + akurzssz, kerekites + 2, kerekmod)) + alapnem
                        val teljesarosszeg = if (beallitasok.ertek("szervizdijszamlatetel") == "1")
                            szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(fizetgrid[i].teljesarmod * fizetgrid[i].termekdarab, kerekites, kerekmod)) + alapnem
                        else {
                            val akurzssz2 = if (szamlaSzervizes(elvitelszerviz, fizetgrid[i]))
                                hu.ixsavan.fruitmobil.tableload.Math.Round(fizetgrid[i].termekarmod * fizetgrid[i].termekdarab, kerekmod) * szervizszazalek / 100 else 0.0
                            szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(akurzssz2 + fizetgrid[i].teljesarmod * fizetgrid[i].termekdarab, kerekites, kerekmod)) + alapnem
                        }
                        // Quantity and unit price sit on the left, and the line total is
                        // right-aligned to the printer width.
                        szamla.append(szamlaIgazit(szum + ara, szaml - teljesarosszeg.length) + teljesarosszeg + "\n")
                    } else {
                        // Menu elements show only their quantity, rounded to 3 decimals.
                        szamla.append(szokozok + szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(fizetgrid[i].termekdarab, 3)) + "" + "\n")
                    }
                    if (fizetgrid[i].modositok.size != 0) {
                        val modsorok = StringBuilder()
                        for (m in fizetgrid[i].modositok) {
                            if (m.modosito_tipus == 1) {
                                // For type 1 modifiers, the shown quantity is darab × mennyiseg.
                                // For example, 2 × 0.5 gives "+1" followed by the packaging name,
                                // and the price is that quantity times the item's full unit price.
                                // Only positive quantities get a "+" added.
                                val akarosszeg = m.modosito_darab * m.modosito_mennyiseg
                                val ns = if (akarosszeg > 0) "+" else ""
                                val mods = ns + szamlaTs(akarosszeg) + " " + fizetgrid[i].kiszerelesnev + " " + m.modosito_nev + " (" + szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(akarosszeg * fizetgrid[i].teljesarmod, kerekites)) + ")"
                                for (sor in konyhanyomtato.darabolas(mods, szaml - 3))
                                    modsorok.append("   " + sor + "\n")
                            } else if (m.modosito_teljesar != 0.0) {
                                val modterar = "" + m.modosito_darab + "" + m.modosito_nev + " (" + szamlaTs(m.modosito_teljesar) + ")"
                                for (sor in konyhanyomtato.darabolas(modterar, szaml - 3)) modsorok.append("   " + sor + "\n")
                            }
                        }
                        // The modifier font is switched on only when at least one modifier line
                        // was produced, and the normal font is restored after them.
                        if (modsorok.isNotEmpty()) szamla.append(modositofont).append(modsorok).append(normal)
                    }
                }
            }
        }
        if (arkedvezmenyosszeg > 0) {
            // The discount is removed from the running item total. Its name comes from the last
            // matching kedvezmeny row, and a lookup error only drops the name.
            tetelosszeg -= arkedvezmenyosszeg
            var fbarkedvnev = ""
            try {
                adatbazis.ExecuteReader(database, "SELECT kedvezmeny_nev FROM asztal_rendeles JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid WHERE kedvezmeny_id IS NOT null AND asztalrendelesid = ?", asztalrendelesid).use { cursor ->
                    while (cursor.moveToNext())
                        fbarkedvnev = App.ekezetconvert_vissza(adatbazis.mezo(cursor, "kedvezmeny_nev"))
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
            szamla.append(szamlaSzoveg(aktnyelv, "Kedvezmény") + (if (fbarkedvnev != "") " ($fbarkedvnev)" else "") + "\n")
            // szamlaEgysor prints the amount twice: once at the quantity column and once
            // right-aligned.
            szamlaEgysor(szambefu, szaml, szamla, "-" + szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(arkedvezmenyosszeg, kerekites)) + alapnem, mennyszel)
        }
        // Service appears as a separate line only when "szervizdijszamlatetel" is "1". Otherwise
        // it was already folded into the item prices above.
        if (szerviz > 0 && beallitasok.ertek("szervizdijszamlatetel") == "1") {
            val szervizkerek = hu.ixsavan.fruitmobil.tableload.Math.Round(szerviz, kerekites)
            tetelosszeg += szervizkerek
            szamla.append(beallitasok.ertek("szernev") + " " + szamlaTs(szervizszazalek) + "%\n")
            szamlaEgysor(szambefu, szaml, szamla, szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(szervizkerek, kerekites)) + alapnem, mennyoszlop)
        }
        if (futardij != 0.0) {
            tetelosszeg += futardij
            szamla.append(beallitasok.ertek("futardijmegnevezes") + "\n")
            szamlaEgysor(szambefu, szaml, szamla, szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(futardij, kerekites)) + alapnem, mennyoszlop)
        }
        if (extraszoveg == App.szava("")) {
            // The log record of type "elonyugta" carries the item total and is written inside a
            // transaction. If the insert throws, setTransactionSuccessful is skipped and
            // endTransaction rolls it back, and the error is only logged.
            database.beginTransaction()
            try {
                val s = fruitlogtype()
                s.hivatkozas_id = asztalrendelesid
                s.asztal_id = asztal_id
                s.tipus = "elonyugta"
                s.field1 = szamlaTs(tetelosszeg)
                App.fruigloginsert(s, database)
                database.setTransactionSuccessful()
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            } finally {
                database.endTransaction()
            }
        }
        szamla.append(rest)
        // The VAT table recomputes each row from the rounded gross amount: netto = brutto / (1 +
        // rate / 100) and afa = brutto - netto. For example, 1270 at 27% gives 1000 and 270. These
        // values are written back into the caller's afalist objects.
        if (beallitasok.ertek("afabontasnyom") == "1") {
            val eloretott = szamlaIgazit(" ".repeat(maxOf(0, mennyigenszel)) + szamlaSzoveg(aktnyelv, "Nettó"), mennyszi) + szamlaSzoveg(aktnyelv, "")
            val bruttofelirat = szamlaSzoveg(aktnyelv, "Bruttó")
            szamla.append(vastag + szamlaIgazit(eloretott, szaml - bruttofelirat.length) + bruttofelirat + normal + "\n" + rest)
            var nettossz = 0.0
            var afaossz = 0.0
            var bruttossz = 0.0
            for (afa in afalist) {
                afa.brutto = hu.ixsavan.fruitmobil.tableload.Math.Round(afa.brutto, kerekites)
                afa.netto = hu.ixsavan.fruitmobil.tableload.Math.Round(afa.brutto / (1 + afa.afa_ertek / 100), kerekites)
                afa.afa = hu.ixsavan.fruitmobil.tableload.Math.Round(afa.brutto - afa.netto, kerekites)
                nettossz += afa.netto
                bruttossz += afa.brutto
                afaossz += afa.afa
                // Rows with zero gross are not printed, but they still pass through the sums.
                if (afa.brutto != 0.0) {
                    val afanev = afa.afanev ?: ""
                    // The name is padded to mennyigenszel and the net amount follows. That text is
                    // padded to mennyszi and the VAT follows, and the gross amount is
                    // right-aligned at the line end.
                    val afast = szamlaIgazit(szamlaIgazit(szamlaIgazit(afanev, mennyigenszel) + szamlaTs(afa.netto), mennyszi) + szamlaTs(afa.afa), szaml - szamlaTs(afa.brutto).length) + szamlaTs(afa.brutto)
                    szamla.append(afast + "\n")
                }
            }
            szamla.append(vastag)
            val afast = szamlaIgazit(szamlaIgazit(szamlaIgazit(szamlaSzoveg(aktnyelv, "Összesen"), mennyigenszel) + szamlaTs(nettossz), mennyszi) + szamlaTs(afaossz), szaml - szamlaTs(bruttossz).length) + szamlaTs(bruttossz)
            szamla.append(afast + "\n" + normal)
            szamla.append(rest)
        }
        szamla.append(normal + normalfont)
        // The total is shown before cash rounding, and the rounding appears on its own line.
        // Example: szamlaosszeg 1000 with kerekitesosszeg -2 prints 1002 and then -2.
        szamlaOsszegsor(szamla, szaml, szamlaSzoveg(aktnyelv, "Összesen:"), szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(szamlaosszeg - kerekitesosszeg, kerekites)) + alapnem)
        if (kerekitesosszeg != 0.0) szamlaOsszegsor(szamla, szaml, szamlaSzoveg(aktnyelv, "Kerekítés:"), szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(kerekitesosszeg, kerekites)) + alapnem)
        if (foodorakedv != 0.0)
            szamlaOsszegsor(szamla, szaml, szamlaSzoveg(aktnyelv, "Foodora kedvezmény:"), szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(-1 * foodorakedv, kerekites)) + alapnem)
        if (rendszerdij != 0.0) {
            val rendnev = if (aktnyelv == 0)
                App.szava("Foodora rendszerhasználati díj:")
            else App.szava("Foodora rendszerhasználati:", aktnyelv)
            szamlaOsszegsor(szamla, szaml, rendnev, szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(rendszerdij, kerekites)) + alapnem)
        }
        if (woltkedv != 0.0)
            szamlaOsszegsor(szamla, szaml, szamlaSzoveg(aktnyelv, "WOLT kedvezmény:"), szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(-1 * woltkedv, kerekites)) + alapnem)
        // A szamlarendez harmadik resze: a fizetendo es az euro osszeg kiemelese
        val rendezmod = beallitasok.ertek("szamlarendez").split(*charArrayOf()).getOrNull(2)?.split(',') ?: emptyList()
        // A missing or non-numeric part of the setting gives 0, which means no emphasis.
        val forintkiemel = rendezmod.getOrNull(0)?.trim()?.toIntOrNull() ?: 0
        val eurokiemel = rendezmod.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
        // The tip section prints only when the setting is "1", the tip is positive and visszajaro
        // is 0. In that case the emphasis moves from the payable line to the tip total line.
        val borravalonyomtat = beallitasok.ertek("szamla_borvegosszeg") == "1" && borravalo > 0 && visszajaro == 0
        val osszesenkiemel = if (borravalonyomtat) 0 else forintkiemel
        szamla.append(vastag + (if (osszesenkiemel == 1) bold else normalfont))
        // Platform discounts are taken off and the Foodora system fee is added. Example: 5000 -
        // 500 WOLT + 99 fee gives 4599.
        val fizetendo = hu.ixsavan.fruitmobil.tableload.Math.Round(szamlaosszeg - woltkedv - foodorakedv + rendszerdij, kerekites)
        szamlaKiemeltsor(szaml, szamla, szamlaSzoveg(aktnyelv, "Fizetendő:"), szamlaTs(fizetendo) + alapnem, osszesenkiemel)
        val euroar = App.euroar
        // The euro equivalent is fizetendo divided by App.euroar and rounded to 2 decimals. It is
        // only printed when a rate is set and the receipt is not a hotel one.
        if (euroar != null && vanhotel != 1) {
            szamla.append(vastag + (if (eurokiemel == 1) bold else normalfont))
            szamlaKiemeltsor(szaml, szamla, App.szava(""), szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(fizetendo / euroar, 2)) + "", eurokiemel)
        }
        if (borravalonyomtat) {
            szamla.append(vastag + normalfont)
            szamlaOsszegsor(szamla, szaml, szamlaSzoveg(aktnyelv, "Borravaló:"), szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(borravalo, kerekites)) + alapnem)
            val ossz = szamlaTs(hu.ixsavan.fruitmobil.tableload.Math.Round(fizetendo + borravalo - foodorakedv + rendszerdij, kerekites)) + alapnem
            var osszesen = szamlaSzoveg(aktnyelv, "Fizetendő összesen:")
            // Padding counts the value at (forintkiemel + 1) times its length, because an
            // emphasized value occupies wider columns, while the label stays at normal width.
            var hossz = osszesen.length + (forintkiemel + 1) * ossz.length
            while (hossz < szaml) {
                osszesen += " "
                hossz++
            }
            szamla.append(vastag + normalfont + osszesen + (if (forintkiemel == 1) bold else normalfont) + ossz + "\n")
        }
        szamla.append(normalfont)
        if (szamlainfo != "") {
            // The info and footer templates use alignment parts 2 and 3 of rendez.
            szamla.append(szamlaRendez(rendez, alignleft, alignmiddle, alignright, 2)).append(htmlszoveg.htmlfeldolgoz(szamlainfo, szaml)).append('\n')
        }
        if (lablec != "") {
            szamla.append(szamlaRendez(rendez, alignleft, alignmiddle, alignright, 3)).append(htmlszoveg.htmlfeldolgoz(lablec, szaml)).append('\n')
        }
        // The payment-method text arrives preformatted and is appended as it is, aligned left.
        if (rsz_fizetoeszkozok != "") {
            szamla.append(alignleft + rsz_fizetoeszkozok)
        }
        if (extraszoveg != "") {
            szamla.append(vastag + alignmiddle + extraszoveg + "\n")
        }
        if (beallitasok.ertek("") == "1" && viptipus != 1L) {
            szamla.append(full2 + alignmiddle)
        }
        try {
            // Extra print data from the payment selection is framed between two dashed lines, and
            // an error here is logged without stopping the print.
            val tt: String? = fizvalassz?.nyomtatasiadatok
            if (tt != null && tt != "") szamla.append(normal + normalfont + "\n" + rest + "\n" + tt + "\n" + rest + "\n")
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
        // Any viptipus other than -1 adds a blank line and a separator before the trailing feed.
        if (viptipus != -1L) {
            szamla.append("\n" + rest)
        }
        for (i in 0 until p.vege_sor_szam) szamla.append("\n")

        szamla.append(cut)

        // The text is converted by konyhanyomtato.stringtoprinterformat and sent with 2 as the
        // last argument for hotel receipts and 1 otherwise.
        konyhanyomtato.nyomtatas(this, konyhanyomtato.stringtoprinterformat(szamla.toString()), p, if (vanhotel == 1) 2 else 1)
    } catch (ex: Exception) {
        globals.hiba(ex.message + globals.stacktrace(ex))
    }
}

/**
 * Language 0 uses the default szava overload, and any other language id is passed explicitly.
 */
private fun szamlaSzoveg(aktnyelv: Int, i0: String): String {
    return if (aktnyelv == 0) App.szava(i0) else App.szava(i0, aktnyelv)
}

private fun szamlaTs(i0: Double): String {
    return hu.ixsavan.fruitmobil.tableload.Math.ToString(i0)
}

/**
 * Each int becomes one char, and the chars are joined. For example, szamlaC(0x1B, 0x21, 8) yields
 * a three-character string.
 */
private fun szamlaC(vararg i0: Int): String {
    return i0.joinToString("") { "" + it.toChar() }
}

/**
 * Right-pads with spaces to i1 and never truncates. For example, ("Tétel", 10) gives "Tétel"
 * followed by 5 spaces, while longer text comes back unchanged.
 */
private fun szamlaIgazit(i0: String, i1: Int): String {
    return if (i0.length < i1) i0 + " ".repeat(i1 - i0.length) else i0
}

// A szamlarendez elso resze reszenkent adja meg az igazitast: '2' kozep, '3' jobb, egyebkent bal
private fun szamlaRendez(rendez: List<String>, alap: String, kozep: String, jobb: String, i0: Int): String {
    // i0 selects one character of the first rendez part. Example: for "2312", index 1 is '3', so
    // the right alignment is returned. An empty list or a part shorter than i0 + 1 keeps the left
    // default.
    var res = alap
    val orv2 = rendez.firstOrNull() ?: ""
    if (rendez.isNotEmpty() && orv2.length > i0) {
        res = when (orv2[i0]) {
            '2' -> kozep
            '3' -> jobb
            else -> res
        }
    }
    return res
}

private fun szamlaSzervizes(elvitelszerviz: String, fizetgrid: termekgridtyp_alap): Boolean {
    // An item is serviceable when its own service flag is 0. When the "elvitelszerviz" setting is
    // "1", takeaway items are also excluded.
    return (fizetgrid.termekszerviz == 0 &&
            (elvitelszerviz != "1" || fizetgrid.elviteles == 0))
}

private fun szamlaEgysor(szambefu: Int, szaml: Int, szamla: StringBuilder, mindszr: String, oszlop: Int) {
    // The value is placed once at the given column and once again right-aligned at the line end.
    // If the left text already passes szaml minus the value length, no padding is added between
    // the two copies.
    var msz = " ".repeat(maxOf(0, szambefu)) + ""
    msz = szamlaIgazit(msz, oszlop)
    msz += mindszr
    msz = szamlaIgazit(msz, szaml - mindszr.length)
    msz += mindszr
    szamla.append(msz + "\n")
}

private fun szamlaOsszegsor(szamla: StringBuilder, szaml: Int, i0: String, i1: String): StringBuilder {
    // The label is padded so the value ends exactly at the printer width. A label that is too long
    // pushes the value past it.
    return szamla.append(szamlaIgazit(i0, szaml - i1.length) + i1 + "\n")
}

private fun szamlaKiemeltsor(szaml: Int, szamla: StringBuilder, felirat: String, ertek: String, kiemel: Int) {
    // Kiemelt sorban egy karakter tobb oszlopot foglal
    val szorzo = kiemel + 1
    var osszesen = felirat
    // Example: width 48, emphasis 1 (factor 2), a 10-character label and an 8-character value
    // start at 36. Each added space counts 2, so 6 spaces are added.
    var hossz = felirat.length * szorzo + ertek.length * szorzo
    while (hossz < szaml) {
        osszesen += " "
        hossz += szorzo
    }
    szamla.append(osszesen + ertek + "\n")
}

/**
 * Prints a top-up slip for a VIP customer using the same printer lookup and rejection rules as
 * szamlanyomtatas. It shows the name, date, user, deposited amount and, when given, the new
 * balance. Errors are only logged.
 */
fun Activity.feltoltesblokk(database: SQLiteDatabase, ugyfelid: Long, osszeg: Double, egyenleg: Double?) {
    try {
        val p = konyhanyomtato.printertype()
        var vantomb = false
        adatbazis.ExecuteReader(database, "SELECT * FROM printer_gep_szamla JOIN printer ON printer_id = printerid WHERE gep_id = ?", App.gepid).use { cursor ->
            if (cursor.moveToFirst()) {
                p.karakterszam = (adatbazis.mezo(cursor, "karakterszam").toDoubleOrNull() ?: 0.0).toInt()
                p.eleje_sor_szam = (adatbazis.mezo(cursor, "").toDoubleOrNull() ?: 0.0).toInt()
                p.vege_sor_szam = (adatbazis.mezo(cursor, "").toDoubleOrNull() ?: 0.0).toInt()
                p.tipus = (adatbazis.mezo(cursor, "tipus").toDoubleOrNull() ?: 0.0).toInt()
                p.margo = (adatbazis.mezo(cursor, "margo").toDoubleOrNull() ?: 0.0).toInt()
                p.printernev = adatbazis.mezo(cursor, "printernev")
                if (p.tipus == 2) {
                    val tomb = adatbazis.mezo(cursor, "").split(*charArrayOf())
                    p.ip = tomb[0]
                    p.port = if (tomb.size == 1) 9100 else (tomb[1].trim().toIntOrNull() ?: 9100)
                } else if (p.tipus == 3) {
                    p.ip = adatbazis.mezo(cursor, "")
                }
                vantomb = true
            }
        }
        if (!vantomb) return

        if (p.tipus != 2 && p.tipus != 3 && p.tipus != 4) {
            globals.hiba("feltoltesblokk: a(z) " + App.ekezetconvert(p.printernev) + " Windows nyomtató, Androidról nem nyomtatható")
            return
        }
        var vip = ""
        // The customer name is taken from the first matching row and stays empty when there is
        // none.
        adatbazis.ExecuteReader(database, "SELECT nev FROM vip_ugyfel JOIN vip_szemely ON szemelyid = szemely_id WHERE ugyfelid = ?", ugyfelid).use { c ->
            if (c.moveToFirst()) vip = App.ekezetconvert(adatbazis.mezo(c, ""))
        }

        val nagygo = feltoltesC(0x1B, 0x74, 18)
        val normal = feltoltesC(0x1B, 0x21, 8)
        val normal2 = feltoltesC(0x1B, 0x21, 0)
        val bal = feltoltesC(0x1B, 0x61, 0x00)
        val cent = feltoltesC(0x1B, 0x61, 0x01)
        val cut = feltoltesC(0x1D, 0x56, 1) // 0==teljes, 1=reszleges
        val reset = feltoltesC(0x1D, 0x21, 0)
        val norm = feltoltesC(0x1D, 0x21, 17)

        val szaml = p.karakterszam
        // Each separator starts with the reset sequence, so the dashes always print at normal
        // size.
        val rest = reset + "-".repeat(maxOf(0, szaml)) + "\n"
        val szamla = StringBuilder()
        szamla.append(nagygo)
        for (i in 0 until p.eleje_sor_szam) szamla.append("\n")
        szamla.append(norm + cent + normal + "")
        szamla.append("\n" + normal2 + bal + rest)
        szamla.append("")
        // The name is wrapped to szaml - 8 and each line is right-aligned. The first line is
        // padded 4 columns less than the following ones.
        val tomb = konyhanyomtato.darabolas(vip, szaml - 8)
        for (i in tomb.indices) {
            szamla.append(if (i == 0) feltoltesSzokoz(szaml - tomb[0].length - 4) else feltoltesSzokoz(szaml - tomb[i].length))
            szamla.append(tomb[i] + "\n")
        }
        val nap = globals.curtime()
        // Each value is right-aligned by subtracting its label length from the width: 6 for
        // "Dátum:", 7 for "Pincér:", 10 for "Befizetés:" and 9 for "Egyenleg:".
        szamla.append("Dátum:" + feltoltesSzokoz(szaml - nap.length - 6) + nap + "\n" + normal2)
        szamla.append("Pincér:" + feltoltesSzokoz(szaml - globals.username.length - 7) + globals.username + "\n" + normal2 + rest)
        var osszegs = hu.ixsavan.fruitmobil.tableload.Math.ToString(hu.ixsavan.fruitmobil.tableload.Math.Round(osszeg, App.alappenzkerek)) + App.alappenznem
        szamla.append(normal + "Befizetés:" + feltoltesSzokoz(szaml - osszegs.length - 10) + osszegs + "\n" + normal2)
        // The balance line appears only when a balance is passed in.
        if (egyenleg != null) {
            osszegs = hu.ixsavan.fruitmobil.tableload.Math.ToString(hu.ixsavan.fruitmobil.tableload.Math.Round(egyenleg, App.alappenzkerek)) + App.alappenznem
            szamla.append("Egyenleg:" + feltoltesSzokoz(szaml - osszegs.length - 9) + osszegs + "\n")
        }
        for (i in 0 until p.vege_sor_szam) szamla.append("\n")
        szamla.append("" + cut)
        konyhanyomtato.nyomtatas(this, konyhanyomtato.stringtoprinterformat(szamla.toString()), p, 1)
    } catch (ex: Exception) {
        globals.hiba(ex.message + globals.stacktrace(ex))
    }
}

private fun feltoltesC(vararg i0: Int): String {
    return i0.joinToString("") { "" + it.toChar() }
}

/**
 * Negative counts give an empty string instead of throwing, so overlong values simply lose their
 * padding.
 */
private fun feltoltesSzokoz(i0: Int): String {
    return " ".repeat(maxOf(0, i0))
}
