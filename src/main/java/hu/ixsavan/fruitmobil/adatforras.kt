package hu.ixsavan.fruitmobil

/**
 * Adatforrás-absztrakció: ugyanaz az SQL a szerveren (mysql) és a telefon helyi
 * sqlite adatbázisán is futtatható.
 */
abstract class adatforras {
    abstract val mysql: Boolean
    abstract fun exec(sql: String)
    abstract fun query(sql: String): List<Map<String, String>>
    abstract fun close()

    /**
     * Null if there is no row or the first row lacks the column.
     */
    fun ertek(sql: String, oszlop: String): String? = query(sql).firstOrNull()?.get(oszlop)

    /** Több részszöveg összefűzése dialektus szerint. */
    fun concat(vararg reszek: String): String =
        if (mysql) "CONCAT(${reszek.joinToString(", ")})" else "(${reszek.joinToString(" || ")})"

    /** Numerikus érték szövegként: sqlite-on ha egész, egészként; mysql-en változatlan. */
    fun szam(kif: String): String = if (mysql) kif else
        "(CASE WHEN ($kif) = CAST(($kif) AS INTEGER) THEN CAST(CAST(($kif) AS INTEGER) AS TEXT) ELSE CAST(($kif) AS TEXT) END)"

    /** Ideiglenes tábla (mysql-en TEMPORARY TABLE, sqlite-on TEMP TABLE opcionális indexszel). */
    fun temptabla(nev: String, mysqlfej: String, select: String, index: String? = null) {
        // On mysql, the column definitions in mysqlfej precede the parenthesized SELECT.
        if (mysql) exec("CREATE TEMPORARY TABLE $nev $mysqlfej ($select)")
        else {
            exec("CREATE TEMP TABLE $nev AS $select")
            // The index lives in the temp schema; for nev "t" it is temp.t_idx.
            if (index != null) exec("CREATE INDEX temp.${nev}_idx ON $nev ($index)")
        }
    }

    fun droptemp(nev: String) {
        // The temp. prefix keeps a same-named main table from being dropped.
        exec(if (mysql) "DROP TEMPORARY TABLE IF EXISTS $nev" else "DROP TABLE IF EXISTS temp.$nev")
    }

    /** Kisbetűsítés dialektusonként (mysql-en latin1 → binary → utf8 konverzióval). */
    fun kisbetu(kif: String): String = if (mysql)
        "lower(convert(cast(convert($kif using latin1) as binary) using utf8))"
    else "lower($kif)"

    companion object {
        /** Van helyi szerver és a szinkron online (onlinee() == 1) → szerverforras;
         *  egyébként a helyi sqlite. */
        fun megnyit(): adatforras {
            val nev = App.beallitasok?.ertek("serverip") ?: ""
            // A missing settings object counts as an empty serverip, which falls back to local
            // sqlite.
            if (nev != "felho.example" && nev != "" && App.szinkronszerv?.onlinee() == 1)
                return szerverforras(nev, App.beallitasok?.ertek("apikey") ?: "")
            return sqliteforras(adatbazis.kapcsolat())
        }

        /** A serverip be van állítva, és nem a felhő-szerver. */
        fun lokalisszerver(): Boolean {
            val nev = App.beallitasok?.ertek("serverip") ?: ""
            return nev != "" && nev != "felho.example"
        }

        /** Forgalmi (rendelés-) adatforrás; ugyanaz, mint megnyit(). */
        fun megnyitforgalmi(): adatforras = megnyit()

        /**
         * Egy asztalrendeléshez tartozó három tábla sorainak lekérése a szerverről egy
         * kötegben. Nem lokális szerver vagy nem online szinkron esetén null.
         */
        fun asztalletoltes(asztalrendelesid: Long): Map<String, List<Map<String, String>>>? {
            if (!lokalisszerver() || App.szinkronszerv?.onlinee() != 1) return null
            // A separate connection for this call, closed in the finally block.
            val f = szerverforras(
                App.beallitasok?.ertek("serverip") ?: "",
                App.beallitasok?.ertek("apikey") ?: ""
            )
            try {
                // The three results come back in the listed order and are read as indices 0–2
                // below.
                val sorok = f.kotegben { x ->
                    listOf(
                        x.query("SELECT * FROM asztal_rendeles WHERE asztalrendelesid = '$asztalrendelesid'"),
                        x.query("SELECT * FROM rendeles WHERE asztal_rendeles_id = '$asztalrendelesid'"),
                        x.query("SELECT rendeles_modositok.* FROM rendeles_modositok " +
                            "JOIN rendeles ON rendelesid = rendeles_modositok.rendeles_id " +
                            "WHERE rendeles.asztal_rendeles_id = '$asztalrendelesid'")
                    )
                }
                // The keys are the source table names.
                return mapOf(
                    "asztal_rendeles" to sorok[0],
                    "rendeles" to sorok[1],
                    "rendeles_modositok" to sorok[2]
                )
            } finally { f.close() }
        }
    }
}
