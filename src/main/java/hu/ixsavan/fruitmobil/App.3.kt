package hu.ixsavan.fruitmobil

import android.app.Application
import android.database.sqlite.SQLiteDatabase

class App: Application() {

    companion object {
        @JvmStatic
        var beallitasok: FruitBeallitas? = null
        @JvmStatic
        var gepid: Long = -1
        @JvmStatic
        var helyszin: Long = 1
        @JvmStatic
        var aktnyelv: Int = -1
        @JvmStatic
        var aktmuszak: Long = -1
        @JvmStatic
        var aktmunkanap: Long = -1
        @JvmStatic
        var alappenznem: String = " Ft"
        var alappenzkerek: Int = 0
        @JvmStatic
        var helyszinnev: String = ""
        @JvmStatic
        var pultonkentiszerviz: MutableMap<Long?, Double?> = HashMap<Long?, Double?>()
        @JvmStatic
        fun alappenzbetolt(): Unit {
            try {
                val alpenzconn: SQLiteDatabase = adatbazis.kapcsolat()
                val curs = adatbazis.ExecuteReader(alpenzconn, "SELECT rovidnev FROM fizetoeszkoz where fizetoeszkozid = 0")
                curs.use { curs ->
                    if (curs.moveToFirst()) {
                        Companion.alappenznem = " " + adatbazis.mezo(curs, "rovidnev")
                        // The leading space is added here. Ft and Yen round to 0 decimals and
                        // everything else to 2. If there is no row for method 0, the defaults "
                        // Ft" and 0 remain.
                        Companion.alappenzkerek = if (Companion.alappenznem == " Ft" || Companion.alappenznem == " Yen") 0 else 2
                    }
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }

            // This also runs after a failed lookup. Nothing happens while beallitasok is still
            // null.
            if (Companion.alappenznem == " Ft") Companion.beallitasok?.put("szervizafa", "0")
        }

        @JvmStatic
        var euroar: Double? = null
        @JvmStatic
        fun munkanapfeltolt(): Unit {
            try {
                val conn: SQLiteDatabase = adatbazis.kapcsolat()

                // The first branch returns open working days that have an open shift (tipus 2) on
                // this machine, with tipp 0. The second returns every open working day with tipp 1
                // and an empty muszakid. Ordering by tipp, then newest opening, puts a day with
                // this machine's open shift first. Otherwise the newest open day comes first.
                var sql: String = "SELECT m1.munkanapid , m1.nyitas_ido, 0 as tipp, m2.munkanapid as muszakid " +
                        "FROM munkanap  m1 " +
                        "JOIN munkanap m2 ON m1.munkanapid = m2.munkanap_id AND m2.tipus = 2 AND m2.status = 0 AND m2.gep_id = " + Companion.gepid +
                        " WHERE m1.status =0 AND m1.tipus = 1  " +
                        "UNION " +
                        "SELECT m1.munkanapid , m1.nyitas_ido, 1 as tipp, '' FROM munkanap  m1 " +
                        "WHERE m1.status =0 AND m1.tipus = 1 ORDER BY tipp, nyitas_ido DESC "
                var curs = adatbazis.ExecuteReader(conn, sql)
                curs.use { curs ->
                    if (curs.moveToFirst()) {
                        Companion.aktmunkanap = globals.ertekl(curs, "munkanapid")
                        // An empty muszakid means the row came from the second branch, so there is
                        // no open shift for this machine.
                        Companion.aktmuszak = if (adatbazis.mezo(curs, "muszakid") != "") globals.ertekl(curs, "muszakid") else -1
                    } else {
                        Companion.aktmunkanap = -1
                        Companion.aktmuszak = -1
                    }
                }

                // The rate for payment method 3 is read only for an open working day. It stays
                // null when no rate row exists.
                if (Companion.aktmunkanap == -1L) {
                    Companion.euroar = null
                } else {
                    sql = "select arfolyam from munkanap_arfolyam where munkanap_id = " + Companion.aktmunkanap + " AND fizetoeszkoz_id = 3"
                    curs = adatbazis.ExecuteReader(conn, sql)
                    curs.use { curs ->
                        Companion.euroar = if (curs.moveToFirst()) Companion.ertekd(curs, "arfolyam") else null

                    }
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }

        @JvmStatic
        fun beallitasbetolt(): Unit {
            adatbazis.cacheurit()
            var sql = ""
            try {
                // Existing entries are overwritten but never cleared, so keys missing from
                // settings keep their value from an earlier load.
                if (Companion.beallitasok == null) Companion.beallitasok = FruitBeallitas()

                val conn: SQLiteDatabase = adatbazis.kapcsolat()

                sql = "SELECT var, IFNULL(value, '') as value FROM settings"
                val curs = adatbazis.ExecuteReader(conn, sql)
                curs.use { curs ->
                    while (curs.moveToNext()) {
                        Companion.beallitasok!!.put(adatbazis.mezo(curs, "var"), ekezetconvert(adatbazis.mezo(curs, "value")))
                    }
                }

                // This is reset on every load and set to "1" only when method 12 is flagged as
                // base currency.
                Companion.beallitasok!!.put("vanfradi", "0")
                if (Companion.beallitasok!!.ertek("vevokijelzo") == "3") Companion.beallitasok!!.put("vevokijelzo", "6")
                if (Companion.beallitasok!!.ertek("hpvisa") == "2") Companion.beallitasok!!.put("kellokegomb", "1")
                sql = "SELECT * FROM fizetoeszkoz WHERE fizetoeszkozid = 12 AND IFNULL(alappenznem, 0) = 1"
                adatbazis.ExecuteReader(conn, "SELECT * FROM fizetoeszkoz WHERE fizetoeszkozid = 12 AND IFNULL(alappenznem, 0) = 1").use { curs ->
                    if (curs.count > 0) Companion.beallitasok!!.put("vanfradi", "1")
                }
                // The fixed download prefix is removed, leaving only the remaining path.
                Companion.beallitasok!!.put("updatelink", Companion.beallitasok!!.ertek("updatelink").replace("https://download.vendor.example/", ""))
                // Decimal points become commas.
                Companion.beallitasok!!.put("szervizdij", Companion.beallitasok!!.ertek("szervizdij").replace('.', ','))
                try {
                    sql = "SELECT helyszinnev FROM helyszin WHERE helyszinid = '" + Companion.beallitasok!!.ertek("defstand") + "'"
                    // On failure helyszinnev keeps its previous value.
                    Companion.helyszinnev = ekezetconvert(adatbazis.ExecuteScalar(conn, sql))
                } catch (ignored: Exception) {
                }
                // Per-counter service charges and the receipt texts of the default location; failures here are ignored
                try {
                    // The map is cleared before refilling so that charges of removed locations do
                    // not remain. A non-numeric charge throws here and skips the receipt texts
                    // below.
                    Companion.pultonkentiszerviz.clear()
                    sql = "SELECT szervizdij_pult, helyszinid FROM helyszin"
                    val szcurs = adatbazis.ExecuteReader(conn, "SELECT szervizdij_pult, helyszinid FROM helyszin")
                    szcurs.use { curs ->
                        while (curs.moveToNext()) {
                            if (!curs.isNull(0)) Companion.pultonkentiszerviz.put(curs.getLong(1), curs.getString(0).toDouble())
                        }
                    }
                    sql = "SELECT IFNULL(fejlec, '') as fejlec, IFNULL(fejlec2, '') as fejlec2  , IFNULL(szamlainfo, '') as szamlainfo, IFNULL(lablec, '') as lablec, szamlarendez, IFNULL(rendelesblokk, '16,16') as rendelesblokk, IFNULL(osszevon, 0) as osszevon, IFNULL(rendeles_osszegzes, 0) as rendeles_osszegzes   FROM helyszin WHERE helyszinid = '" + Companion.beallitasok!!.ertek("defstand") + "'"
                    val fejlcurs = adatbazis.ExecuteReader(conn, sql)
                    fejlcurs.use { fejlcurs ->
                        if (fejlcurs.moveToFirst()) {
                            Companion.beallitasok!!.put("fejlec", adatbazis.mezo(fejlcurs, "fejlec"))
                            Companion.beallitasok!!.put("fejlec2", adatbazis.mezo(fejlcurs, "fejlec2"))
                            Companion.beallitasok!!.put("szamlainfo", adatbazis.mezo(fejlcurs, "szamlainfo"))
                            Companion.beallitasok!!.put("lablec", adatbazis.mezo(fejlcurs, "lablec"))
                            Companion.beallitasok!!.put("szamlarendez", adatbazis.mezo(fejlcurs, "szamlarendez"))
                            Companion.beallitasok!!.put("rendelesblokk", adatbazis.mezo(fejlcurs, "rendelesblokk"))
                            Companion.beallitasok!!.put("rendeles_osszegzes", adatbazis.mezo(fejlcurs, "rendeles_osszegzes"))
                            Companion.beallitasok!!.put("osszevon", adatbazis.mezo(fejlcurs, "osszevon"))
                        } else {
                            // These defaults match the IFNULL defaults when the default location
                            // has no row.
                            Companion.beallitasok!!.put("fejlec", "")
                            Companion.beallitasok!!.put("fejlec2", "")
                            Companion.beallitasok!!.put("szamlainfo", "")
                            Companion.beallitasok!!.put("lablec", "")
                            Companion.beallitasok!!.put("szamlarendez", "")
                            Companion.beallitasok!!.put("rendelesblokk", "16,16")
                            Companion.beallitasok!!.put("rendeles_osszegzes", "0")
                            Companion.beallitasok!!.put("osszevon", "0")
                        }
                    }
                } catch (ignored: Exception) {
                }
                // The rewrite happens only when statust matches the first fixed hash. Both the
                // table and memory are updated, so later loads no longer match.
                if (Companion.beallitasok!!.ertek("statust") != "" && Companion.beallitasok!!.ertek("apikey") != "") {
                    // The initial status marker is replaced by the hash of the API key
                    if (Companion.beallitasok!!.ertek("statust") == globals.CalculateMD5Hash("micimacko")) {
                        sql = "UPDATE settings SET value = ?, modo = 1 WHERE var = 'statust'"
                        adatbazis.ExecuteNonQuery(conn, sql, globals.CalculateMD5Hash(Companion.beallitasok!!.ertek("apikey")))
                        Companion.beallitasok!!.put("statust", globals.CalculateMD5Hash(Companion.beallitasok!!.ertek("apikey")))
                    }
                    if (Companion.beallitasok!!.ertek("statust") == globals.CalculateMD5Hash("malacka") || Companion.beallitasok!!.ertek("statust") == globals.CalculateMD5Hash("robertgida")) globals.kellfigyelmeztetes = 1
                }
                // Each value is parsed separately. An unparsable value keeps the previous one, for
                // example gepid stays -1.
                try {
                    Companion.gepid = Companion.beallitasok!!.ertek("gepid").toLong()
                } catch (ignored: Exception) {
                }
                try {
                    Companion.helyszin =  Companion.beallitasok!!.ertek("defstand").toLong()
                } catch (ignored: Exception) {
                }
                try {
                    Companion.aktnyelv = Companion.beallitasok!!.ertek("nyelv").toInt()
                } catch (ignored: Exception) {
                }
                if (Companion.beallitasok!!.ertek("serverip") == "legacy-vendor.example") Companion.beallitasok!!.put("serverip", "vendor.example")
            } catch (ex: Exception) {
                // sql holds the last statement assigned, which identifies the failing step.
                globals.hiba(sql + ex.message + globals.stacktrace(ex))

            } finally {
                // This runs even when loading failed.
                Companion.modositokbetolt()
            }
        }
    }
}
