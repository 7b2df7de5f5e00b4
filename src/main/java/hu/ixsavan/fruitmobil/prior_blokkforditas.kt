/*
 * Builds translated display names for every item in a product grid. Each name is first copied
 * unchanged. Translation is only attempted for languages above 1 and non-empty grids. Product,
 * packaging and modifier translations are loaded from szavak into id-keyed maps. They are then
 * substituted into the copied names, including the combined full name and the two modifier
 * strings. Any exception is logged and the result is returned as translated so far.
 */
package hu.ixsavan.fruitmobil

import android.database.sqlite.SQLiteDatabase

import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap
import hu.ixsavan.fruitmobil.tableload.termekgridtype_alap

internal object prior_blokkforditas {
    /**
     * Language 1 or below returns eredeti as is; otherwise the translation is looked up from the
     * magyar text.
     */
    fun felirat(magyar: String, eredeti: String, nyelv: Int): String { return if (nyelv > 1) App.szava(magyar, nyelv) else eredeti }

    fun betolt(fizetgrid: termekgridtype_alap, nyelv: Int): prior_blokknevek {
        val db = fizetgrid.termekek.size
        val ret = prior_blokknevek(db)
        for (i in 0 until db) {
            // These casts sit outside the try, so an item of another type throws to the caller.
            ret.termeknev[i] = (fizetgrid.termekek[i] as termekgridtyp_alap).termeknev
            ret.termeknev_teljes[i] = (fizetgrid.termekek[i] as termekgridtyp_alap).termeknev_teljes
            ret.kiszerelesnev[i] = (fizetgrid.termekek[i] as termekgridtyp_alap).kiszerelesnev
            ret.fizetosmodositonevek[i] = (fizetgrid.termekek[i] as termekgridtyp_alap).fizetosmodositonevek
            ret.modositonevek[i] = (fizetgrid.termekek[i] as termekgridtyp_alap).modositonevek
        }
        // Nothing more to do for language 1 or below, or an empty grid; the copies are the answer.
        if (nyelv <= 1 || db == 0) return ret
        try {
            val ford_termek = HashMap<Long, String>()
            val ford_kiszereles = HashMap<Long, String>()
            val termekek = fizetgrid.termekek
            // Ids are inlined into IN lists. Both lists are non-empty here because db > 0.
            val termekidkSet = termekek.map { it.termekid }.distinct()
            val kiszidkSet = termekek.map { it.termekkiszerelesid }.distinct()
            val modidlist = ArrayList<Long>()
            for (i in 0 until db)
                for (modosito in (fizetgrid.termekek[i] as termekgridtyp_alap).modositok) modidlist.add(modosito.modositoid)
            val con = adatbazis.kapcsolat()
            betolt("SELECT tablaid AS id, forditas FROM szavak WHERE tablanev = 'termek' AND nyelvid = ? AND IFNULL(forditas, '') != '' AND tablaid IN (${termekidkSet.joinToString(",")})", nyelv, con, ford_termek)
            // Packaging translations are keyed by termekkiszerelesid, but looked up through the
            // kiszereles_id it points to.
            betolt("SELECT tk.termekkiszerelesid AS id, sz.forditas FROM termek_kiszereles tk JOIN szavak sz ON sz.tablanev = 'kiszereles' AND sz.tablaid = tk.kiszereles_id AND sz.nyelvid = ? WHERE IFNULL(sz.forditas, '') != '' AND tk.termekkiszerelesid IN (${kiszidkSet.joinToString(",")})", nyelv, con, ford_kiszereles)
            // Items may have no modifiers, so this query runs only when at least one modifier id
            // exists.
            if (modidlist.size > 0) betolt("SELECT tablaid AS id, forditas FROM szavak WHERE tablanev = 'modositok' AND nyelvid = ? AND IFNULL(forditas, '') != '' AND tablaid IN (${modidlist.distinct().joinToString(",")})", nyelv, con, ret.modositoford)
            for (i in 0 until db) {
                val tid = fizetgrid.termekek[i] as termekgridtyp_alap
                val tnev = tid.termeknev
                val kszNev = tid.kiszerelesnev
                var f: String?
                f = ford_termek[tid.termekid]
                if (f != null) ret.termeknev[i] = f
                f = ford_kiszereles[tid.termekkiszerelesid]
                if (f != null) ret.kiszerelesnev[i] = f
                // rebuild the full name from the translated product and packaging names
                val teljes = tid.termeknev_teljes
                // Example: teljes "Cola 0,5 l x" with tnev "Cola" and kszNev "0,5 l" gives masodik
                // " 0,5 l x". That becomes " " + translated packaging + " x", prefixed by the
                // translated product. If teljes does not start with tnev, the original full name
                // stays.
                if (tnev != "" && teljes.startsWith(tnev)) {
                    var masodik = teljes.substring(tnev.length)
                    if (kszNev != "" && masodik.startsWith(" " + kszNev)) masodik = " " + ret.kiszerelesnev[i] + masodik.substring(kszNev.length + 1)
                    ret.termeknev_teljes[i] = ret.termeknev[i] + masodik
                }
                var fizm = ret.fizetosmodositonevek[i]
                var normalm = ret.modositonevek[i]
                for (mid in tid.modositok) {
                    val fm = ret.modositoford[mid.modositoid]
                    if (fm != null && mid.modosito_nev != "") {
                        // Only a modifier name directly followed by " (" is replaced, which limits
                        // accidental matches inside other words.
                        fizm = fizm.replace("${mid.modosito_nev} (", "$fm (")
                        normalm = normalm.replace("${mid.modosito_nev} (", "$fm (")
                    }
                }
                if (kszNev != "" && ret.kiszerelesnev[i] != kszNev)
                    // The packaging name is swapped only in the paid-modifier text, and only where
                    // followed by ")".
                    fizm = fizm.replace(" $kszNev)", " ${ret.kiszerelesnev[i]})")
                ret.fizetosmodositonevek[i] = fizm
                ret.modositonevek[i] = normalm
            }
        } catch (ex: Exception) {
            globals.hiba("blokkforditas: ${ex.message}")
        }
        return ret
    }

    private fun betolt(sql: String, nyelv: Int, con: SQLiteDatabase, ide: HashMap<Long, String>) {
        // Later rows with the same id overwrite earlier ones. The id is parsed via Double, so
        // numeric text like "12.0" also maps to 12.
        adatbazis.ExecuteReader(con, sql, nyelv).use { cursor ->
            while (cursor.moveToNext()) ide[adatbazis.mezo(cursor, "id").toDouble().toLong()] = App.ekezetconvert(adatbazis.mezo(cursor, "forditas")).trim()
        }
    }
}
