/*
 * Loads one table order and its items from SQLite into a rendelestetelek holder with the guest's
 * price, discount and service totals. rendelesbetolt first reads the order header: service
 * percent, the sale and customer discount ids, and the unseen-delivery flag. It may clear that
 * flag, then builds category discount maps through kategoriak. It then walks a joined query in
 * which several rows can share one rendelesid. A new rendelesid starts a termekgridtyp, later rows
 * add modifiers, and commit adds each finished item to the result and its totals. Any exception is
 * logged and yields null.
 */
package hu.ixsavan.fruitmobil

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import hu.ixsavan.fruitmobil.adatbazis.Companion.mezo
import hu.ixsavan.fruitmobil.globals.ertekl
import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.modositokgridtype
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap

object rendelesbetoltes {
    /**
     * The CASE turns 1 into 2 and 3 into 4 and keeps 2, 4 and NULL; having no ELSE, any other
     * value becomes NULL.
     */
    private val syncfelcase = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

    /**
     * Returns null when no header row matches statusz or when anything throws; statusz is pasted
     * into the SQL text as is, so it must be a valid condition on asztal_rendeles.
     */
    fun rendelesbetolt(
        database: SQLiteDatabase,
        asztalrendelesid: Long,
        megnezve: Boolean,
        statusz: String = "(status IS NULL OR status = 1 OR status = 3)"
    ): rendelestetelek? {
        // Declared outside the try so the catch can log the item query; it is still empty if the
        // failure happens while reading the header.
        var sql = ""
        try {
            val result = rendelestetelek()
            var eladaskedv: Long? = null
            var replkedv: Long? = null
            var hazhoznemvoltmeg = false
            // The LEFT JOIN keeps orders without a VIP customer, whose kedvezmeny is then null,
            // which leaves replkedv null.
            adatbazis.ExecuteReader(
                database,
                "SELECT IFNULL(hazhoznemvoltmeg, 0) as hazhoznemvoltmeg, kedvezmeny_id, szervizdij, vu1.kedvezmeny as kedvezmeny FROM asztal_rendeles LEFT JOIN vip_ugyfel vu1 ON vu1.ugyfelid = vip_id WHERE $statusz AND asztalrendelesid = ? LIMIT 1",
                asztalrendelesid)
                .use { cursor ->
                    if (!cursor!!.moveToFirst()) return null
                    // An empty or non-numeric service field counts as 0 percent.
                    result.aktszerviz =
                        adatbazis.mezo(cursor, "szervizdij").toDoubleOrNull() ?: 0.0
                    // Parsing as Double then converting to Long accepts text such as "5.0"; text
                    // that is not a number gives null, meaning no sale discount.
                    eladaskedv =
                        adatbazis.mezo(cursor, "kedvezmeny_id").toDoubleOrNull()?.toLong()
                    replkedv =
                        adatbazis.mezo(cursor, "kedvezmeny").toDoubleOrNull()?.toLong()
                    // The flag counts as set only when the text is exactly "1".
                    hazhoznemvoltmeg = adatbazis.mezo(cursor, "hazhoznemvoltmeg") == "1"
                }
            // Only a caller that passes megnezve clears the flag, and the same update marks the
            // row for upload through syncfelcase.
            if (megnezve && hazhoznemvoltmeg) {
                adatbazis.ExecuteNonQuery(
                    database,
                    "UPDATE asztal_rendeles SET hazhoznemvoltmeg = NULL, syncfel = $syncfelcase WHERE asztalrendelesid = ?",
                    asztalrendelesid)
            }
            // A null discount id gives a null map, which kedvezmenycheck treats as no category
            // discount.
            val eladaskategoriak = kategoriak(database, eladaskedv)
            val replkategoriak = kategoriak(database, replkedv)
            // Without loaded settings, a default FruitBeallitas supplies forditottszerviz and
            // elvitelszerviz.
            val beallitasok = App.beallitasok ?: FruitBeallitas()
            val fordszerv = beallitasok.forditottszerviz
            val elviteliszerviz = beallitasok.ertek("elvitelszerviz")
            // rendelesenkent tobb sor is johet, soronkent egy-egy modositoval
            sql = "SELECT IFNULL(termek_nev, '') AS termek_nev, IFNULL(termek_db, 0) AS termek_db, IFNULL(termek_ar, 0) AS ar, IFNULL(elvitel, 0) as elvitel,  rendeles.termek_id AS termek_id, rendelesid, ter_ki_id, IFNULL(kiszerelesnev, '') AS kiszereles, IFNULL(fizetett_ar, '') AS fizetett_ar,  IFNULL(modosito_osszeg, 0) AS modosito_osszeg, rendeles.menu_id AS menu_id, rendeles.rkapcsid AS rkapcsid, idoszakos_ar, IFNULL(rendeles.modositok, '') AS modositok,  IFNULL(extra_modos, '') AS extra_modos, IFNULL(nyomt, 0) AS nyomt, IFNULL(kategoriaid, '') AS kategoriaid, IFNULL(kategoriaszulo, '') AS kategoriaszulo,  IFNULL(termek.kapkedvez, 1) AS kapkedvez, 1 - IFNULL(K2.kedvezmeny_szazalek, 0) / 100.0 as k2szaz, rendeles.kedvezmeny_id as k2kedv,  IFNULL(rafaertek, afa_ertek) as afa_ertek, afaid, rendeles.user_id AS user_id, IFNULL(drs, 0) as drs,  rendelesmodositokid, modosito_id, IFNULL(mod_ar, 0) as mod_ar, mod_darab, modosito_nev, IFNULL(modosito_tipus, 0) as modosito_tipus,  IFNULL(modosito_mennyiseg, 0) as modosito_mennyiseg, IFNULL(rrepohar, IFNULL(repohar, 0)) as repohar, IFNULL(rtermekszerviz, IFNULL(termekszerviz, 0)) as termekszerviz  FROM asztal_rendeles JOIN rendeles ON rendeles.asztal_rendeles_id = asztalrendelesid  JOIN termek_kiszereles ON termekkiszerelesid = ter_ki_id JOIN kiszereles ON kiszereles_id = kiszerelesid  JOIN termek ON rendeles.termek_id = termek.termekid JOIN afa on afaid = termek.afa_id  LEFT JOIN rendeles_modositok on rendeles_modositok.rendeles_id = rendelesid AND rendeles_modositok.invalid IS NULL  LEFT JOIN modositok ON modositoid = rendeles_modositok.modosito_id  LEFT JOIN kedvezmeny_kategoria K2 ON K2.kedvezmeny_id = rendeles.kedvezmeny_id AND K2.kategoria_id = termek.szulo , kategoria  WHERE szulo = kategoriaid AND (storno_id = '' OR storno_id IS NULL OR storno_id = 0) AND asztalrendelesid = ?  ORDER BY rendelesido, rendeles.menu_id, rendelesid, modosito_nev"
            // prov is the item being built across rows; it is committed when rendelesid changes
            // and once more after the loop.
            var prov: termekgridtyp? = null
            adatbazis.ExecuteReader(database, sql, asztalrendelesid).use { cursor ->

                var lastrendeles: Long = -1
                while (cursor!!.moveToNext()) {
                    val uj = globals.ertekl(cursor, "rendelesid")
                    // uj rendeles eseten hozza adja a termekek gyujteményehez, eltarolja a darabszamot es egyeb adatokat amiket csak egyszer kell tarolni
                    if (uj != lastrendeles) {
                        lastrendeles = uj
                        // The previous item must be committed before prov is replaced, otherwise
                        // it would be lost.
                        if (prov != null) commit(result, elviteliszerviz, fordszerv, prov!!)
                        val ujprov = termekgridtyp()
                        prov = ujprov
                        ujprov.afaid = globals.ertekl(cursor, "afaid")
                        ujprov.repohar = cursor.stringFieldToInt("repohar")
                        ujprov.termekszerviz = cursor.stringFieldToInt("termekszerviz")
                        ujprov.elviteles = cursor.stringFieldToInt("elvitel")
                        ujprov.drs = cursor.stringFieldToInt("drs")
                        ujprov.extramodos =
                            App.ekezetconvert(cursor.stringField("extra_modos"))
                        ujprov.afa_ertek = cursor.doubleField("afa_ertek")
                        ujprov.termekdarab = cursor.doubleField("termek_db")
                        ujprov.rendelesid = uj
                        ujprov.termekid = globals.ertekl(cursor, "termek_id")
                        ujprov.termeknev =
                            App.ekezetconvert(cursor.stringField("termek_nev"))
                        ujprov.kiszerelesnev = App.ekezetconvert(cursor.stringField("kiszereles"))
                        ujprov.szulo = globals.ertekl(cursor, "kategoriaid")
                        ujprov.kapkedvez = cursor.stringFieldToInt("kapkedvez")
                        ujprov.kedvezmeny_id =
                            cursor.stringField("k2kedv").toDoubleOrNull()?.toLong()
                        ujprov.fokat = globals.ertekl(cursor, "kategoriaszulo")
                        ujprov.kedvezmeny_szaz = cursor.doubleField("k2szaz")
                        ujprov.termekkiszerelesid = globals.ertekl(cursor, "ter_ki_id")
                        // Rounded away from zero to two more decimals than the currency; with
                        // alappenzkerek 0, 123.456 becomes 123.46.
                        ujprov.teljesar = Math.Round(
                            cursor.doubleField("ar"),
                            App.alappenzkerek + 2,
                            MidpointRounding.AwayFromZero
                        )
                        ujprov.menu_id = cursor.stringField("menu_id").toDoubleOrNull()?.toLong()
                        ujprov.rkapcsid =
                            cursor.stringField("rkapcsid").toDoubleOrNull()?.toLong()
                        // An empty fizetett_ar means the price is worked out from the list price
                        // and discounts; otherwise the stored paid price is used.
                        var nincs_fetett_ar = cursor.stringField("fizetett_ar") == ""
                        ujprov.termekar = if (nincs_fetett_ar) {
                            // && binds tighter than ||, so this is true for a standalone item
                            // (menu_id null) or a menu head (menu_id equal to its own rendelesid);
                            // menu components keep teljesar with no discount.
                            if (ujprov.menu_id != null && ujprov.menu_id == ujprov.rendelesid || ujprov.menu_id == null)
                                kedvezmenycheck(
                                    cursor.doubleField("ar"),
                                    ujprov.szulo,
                                    ujprov.kedvezmeny_szaz,
                                    ujprov.kapkedvez,
                                    ujprov,
                                    eladaskategoriak,
                                    replkategoriak
                                ) else ujprov.teljesar
                        } else {
                            // For g and dkg only the modifier sum is divided by termekdarab before
                            // subtracting: paid 500, modifiers 100, quantity 2 gives 500 - 50 =
                            // 450.
                            if (ujprov.kiszerelesnev == "g" || ujprov.kiszerelesnev == "dkg")
                                Math.Round(
                                cursor.doubleField("fizetett_ar") - cursor.doubleField("modosito_osszeg") / ujprov.termekdarab,
                                    App.alappenzkerek
                            ) else
                                Math.Round(
                                cursor.doubleField("fizetett_ar") - cursor.doubleField("modosito_osszeg"),
                                    App.alappenzkerek
                            )
                        }
                        // A periodic price replaces termekar only on standalone or menu-head lines
                        // without a paid price, only when the product accepts discounts, and only
                        // when it is lower.
                        if (nincs_fetett_ar && (ujprov.menu_id == ujprov.rendelesid
                                    || ujprov.menu_id == null)
                        ) { // idoszakos ar, ha van es olcsobb
                            val cucc = cursor.stringField("idoszakos_ar")
                            if (cucc != "" && ujprov.kapkedvez == 1) {
                                var ia = cursor.doubleField("idoszakos_ar")
                                if (ia < ujprov.termekar) ujprov.termekar = ia
                            }
                        }
                        // nyomt and userid are copied for each item as they are stored;
                        // termeknev_teljes joins name and packaging with a space.
                        ujprov.tarifa = ""
                        ujprov.nyomt = cursor.stringFieldToInt("nyomt")
                        ujprov.userid = globals.ertekl(cursor, "user_id")
                        ujprov.termeknev_teljes = ujprov.termeknev + " " + ujprov.kiszerelesnev
                        // Text modifiers are read only when this row has no rendeles_modositok
                        // link, and only the first line of the field counts: "3,5,3\nx" gives
                        // modifier 3 twice and 5 once.
                        if (cursor.stringField("rendelesmodositokid") == ""
                            && cursor.stringField("modositok") != ""
                        ) {
                            // modositok a rendeles szoveges modositok mezojebol
                            val modosok =
                                cursor.stringField("modositok").split('\n')[0].split(',')
                            for (modidstring in modosok) {
                                val modid = modidstring.trim().toLongOrNull()
                                // Entries that are not numbers or are unknown to App.modositok are
                                // skipped.
                                if (modid == null) continue //nem szamot mentett el
                                val modatalab = App.modositok[modid] ?: continue
                                // Each id is added once, because its count already covers every
                                // occurrence in the list.
                                var voltmar = false
                                for (abas in ujprov.modositok)
                                    if (abas.modositoid == modid) {
                                        voltmar = true
                                        break
                                    }
                                if (voltmar) continue
                                val m = modositokgridtype()
                                m.modosito_nev = modatalab.modosito_nev
                                // Settings 0 and 2 use the total price; any other value uses the
                                // reversed-service price.
                                m.modosito_teljesar =
                                    if (fordszerv == 0 || fordszerv == 2) modatalab.modosito_teljesar_total else modatalab.modosito_teljesar_forditott_szerviz
                                m.modosito_darab =
                                    modosok.count { it.trim() == modidstring.trim() }
                                m.modositoid = modid
                                ujprov.modositok.add(m)
                            }
                        }
                    }
                    // Every row, including an item's first row, then adds its linked modifier;
                    // rows where the LEFT JOIN found no modifier add nothing.
                    var m = prov ?: continue
                    if (cursor.stringField("rendelesmodositokid") == "") continue
                    val modid = globals.ertekl(cursor, "modosito_id")
                    var mm = m.modositok.firstOrNull { x -> x.modositoid == modid }
                    // When the same modifier appears on several rows, mod_darab is summed into one
                    // entry instead of adding a duplicate.
                    if (mm != null) {
                        mm.modosito_darab += cursor.stringFieldToInt("mod_darab")
                    } else {
                        mm = modositokgridtype()
                        mm.modosito_nev =
                            App.ekezetconvert(cursor.stringField("modosito_nev"))
                        mm.modosito_teljesar = cursor.doubleField("mod_ar")
                        mm.modosito_darab = cursor.stringFieldToInt("mod_darab")
                        mm.modosito_tipus = cursor.stringFieldToInt("modosito_tipus")
                        mm.modosito_mennyiseg = cursor.doubleField("modosito_mennyiseg")
                        mm.modositoid = modid
                        m.modositok.add(mm)
                    }
                }
            }
            // fontos a datareaderbol kilepes utan hogy commitoljon
            val utolso = prov
            if (utolso != null) commit(result, elviteliszerviz, fordszerv, utolso)
            return result
        } catch (e: Exception) {
            // The log entry holds the failing SQL, the message and the stack trace; control then
            // falls through to return null.
            globals.hiba(sql + e.message + globals.stacktrace(e))
        }
        return null
    }

    /**
     * Maps category id to discount percent for one discount id, with a missing percent stored as
     * 0; null id gives null, no rows give an empty map, and a repeated category keeps its last
     * row.
     */
    private fun kategoriak(
        database: SQLiteDatabase,
        kedvezmeny: Long?
    ): HashMap<Long, Double>? {
        if (kedvezmeny == null) return null
        val result = HashMap<Long, Double>()
        adatbazis.ExecuteReader(
            database,
            "select kategoria_id, IFNULL(kedvezmeny_szazalek, 0) as kedvezmeny_szazalek FROM kedvezmeny_kategoria WHERE kedvezmeny_id = ?",
            kedvezmeny)
            .use { cursor ->
                while (cursor!!.moveToNext()) {
                    val kategoria_id = globals.ertekl(cursor, "kategoria_id")
                    val kedvezmeny_szazalek =
                        adatbazis.mezo(cursor, "kedvezmeny_szazalek").toDoubleOrNull()
                    result[kategoria_id] = kedvezmeny_szazalek ?: 0.0
                }
            }
        return result
    }

    private fun commit(
        result: rendelestetelek,
        elviteliszerviz: String?,
        fordszerv: Int,
        prov: termekgridtyp
    ) {
        // Every item is listed, but only standalone items and menu heads add to the totals, so
        // menu components are not counted twice.
        result.termekek.add(prov)
        if (prov.menu_id == null || prov.menu_id == prov.rendelesid) {
            // The discount is the full line total minus the charged line total: full 1000, charged
            // 900, quantity 2, alappenzkerek 0 gives az 1800 and a discount of 2000 - 1800 = 200.
            val az =
                Math.Round(prov.termekarmod * prov.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero)
            result.vendegar += az
            result.vendegkedvezmeny += Math.Round(prov.teljesarmod * prov.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) - az
            // Service is charged only on a positive price, only when the product's own service
            // flag is 0, and not on takeaway lines when takeaway service is set to "1".
            if (prov.termekarmod > 0.0 && prov.termekszerviz == 0 && !(elviteliszerviz == "1" && prov.elviteles != 0)) {
                if (fordszerv == 0 || fordszerv == 2)
                    // With az 1800 and 10 percent, 180 is added unrounded; the other branch adds
                    // the rounded gross line minus az.
                    result.vendegszervizdij += az * result.aktszerviz / 100
                else
                    result.vendegszervizdij += Math.Round(
                        prov.termekarmod * prov.termekdarab * (1 + result.aktszerviz / 100),
                        App.alappenzkerek,
                        MidpointRounding.AwayFromZero) - az
            }
        }
    }

    private fun Cursor.stringField(fieldname: String): String {
        return adatbazis.mezo(this, fieldname)
    }

    /**
     * Goes through Double, so "2.7" becomes 2 and empty text becomes 0.
     */
    private fun Cursor.stringFieldToInt(fieldname: String): Int {
        return doubleField(fieldname).toInt()
    }

    private fun Cursor.doubleField(fieldname: String): Double {
        // Missing, empty or non-numeric fields count as 0.0.
        return stringField(fieldname).toDoubleOrNull() ?: 0.0
    }

    /**
     * Returns the lowest of the list price, the sale-category price, the customer-category price
     * and the line's own multiplier price, and stores the largest percent on ujtermek. 1E12 stands
     * for a missing option. With price 1000, a sale category of 10 and a multiplier of 0.85, the
     * results are 900 and 850, so it returns 850 at 15 percent.
     */
    private fun kedvezmenycheck(
        termekar: Double,
        szuloid: Long,
        rend_kedvezmeny_szaz: Double?,
        kapkedvez: Int,
        ujtermek: termekgridtyp_alap,
        eladaskategoriak: HashMap<Long, Double>?,
        replkategoriak: HashMap<Long, Double>?
    ): Double { // maximalis kedvezmenyt adni kell
        // Products marked as not accepting discounts keep the list price and 0 percent.
        if (kapkedvez == 0) {
            ujtermek.kedvezmenyszazalek = 0.0
            return termekar
        }
        var legjobbszaz = 0.0
        var legjobbko1 = 1E12
        val k1 = eladaskategoriak?.get(szuloid)
        if (k1 != null) {
            legjobbko1 = Math.Round(termekar * (1 - k1 / 100), App.alappenzkerek + 2, MidpointRounding.AwayFromZero)
            // The recorded percent only ever rises; a negative category percent cannot raise the
            // price, because the list price is part of the final minimum.
            if (k1 > 0) legjobbszaz = k1.toDouble()
        }
        var legjobbko2 = 1E12
        val k2 = replkategoriak?.get(szuloid)
        if (k2 != null) {
            legjobbko2 = Math.Round(termekar * (1 - k2 / 100), App.alappenzkerek + 2, MidpointRounding.AwayFromZero)
            if (k2 > legjobbszaz) legjobbszaz = k2.toDouble()
        }
        var legjobbko3 = 1E12
        // rend_kedvezmeny_szaz is a multiplier, 1 minus the percent over 100; with no K2 row it is
        // 1, which gives the list price and 0 percent.
        if (rend_kedvezmeny_szaz != null) {
            legjobbko3 = Math.Round(termekar * rend_kedvezmeny_szaz, App.alappenzkerek + 2, MidpointRounding.AwayFromZero)
            if ((1 - rend_kedvezmeny_szaz) * 100 > legjobbszaz) {
                legjobbszaz = 100 * (1 - rend_kedvezmeny_szaz)
            }
        }
        ujtermek.kedvezmenyszazalek = legjobbszaz
        return minOf(minOf(minOf(legjobbko1, legjobbko2), termekar), legjobbko3)
    }

    /**
     * Running totals for one order; aktszerviz comes from the header and is set before any commit
     * uses it.
     */
    class rendelestetelek {
        var vendegar = 0.0
        var vendegkedvezmeny = 0.0
        var vendegszervizdij = 0.0
        var aktszerviz = 0.0
        /**
         * vendegar is already a sum of rounded lines; only the service sum is rounded here, away
         * from zero.
         */
        val vendegosszeg: Double
            get() = vendegar + Math.Round(vendegszervizdij, MidpointRounding.AwayFromZero)
        /**
         * Holds every item in query order, menu components included.
         */
        val termekek = ArrayList<termekgridtyp_alap>()
    }
}
