/*
 * Builds the closing report for one or more workdays as a flat list of adminlisttype rows, each
 * holding column texts and layout flags. napizarasfeltolt2 first stores id sets of invoices and
 * table orders in temporary tables, split by the customer's szemelyzet value. Numbered copies of
 * these tables let one statement join the same set several times, and every later query depends on
 * the tables existing first. It then computes headline sums, appends the fixed totals and
 * statistics rows, and adds optional sections chosen by the 0/1 characters on the first line of
 * the szum_nyomtat setting. The private helpers build repeated SQL fragments and the shared
 * discount and courier row blocks, and the temporary tables are dropped again before the list is
 * returned.
 */
package hu.ixsavan.fruitmobil

/**
 * The object keeps no mutable state of its own. All intermediate data lives in temporary tables on
 * ds, and every section after the setup depends on them.
 */
object napizaras {

    /**
     * Lists every temporary table this object creates. The loop at the start drops them so a
     * leftover from an earlier or interrupted run cannot make a creation fail, and the loop before
     * return drops them again. The five tables of the per-waiter section are listed too, although
     * that section also drops them itself.
     */
    private val temptablak = listOf(
        "fizszid", "fizszid2", "fizszid3", "fizszid4",
        "fizoszasz", "fizoszasz2", "fizoszasz3", "fizoszasz4",
        "nemfizszid", "nemfizoszasz", "nemfizoszasz2",
        "szid", "oszasz", "oszasz2",
        "helyszintotal",
        "osszfelut", "osszborra", "reszfelut", "fizetszerintarany", "fizetszerintaranyszerviz"
    )

    /**
     * Builds and returns all report rows in display order. Apart from the returned list, the only
     * effect is on the temporary tables of ds. param supplies the period, the raw SQL filter
     * fragments and the flags that decide the header rows.
     */
    fun napizarasfeltolt2(ds: adatforras, param: napizarasparam): List<adminlisttype> {
        val rekord = mutableListOf<adminlisttype>()

        // Falls back to a fresh FruitBeallitas when no settings are loaded. b is read only for
        // szum_nyomtat and hazhozszallitas.
        val b = App.beallitasok ?: FruitBeallitas()
        // Decimal count used for every rounding of an amount, both in Kotlin and spliced into the
        // SQL ROUND calls.
        val alappenzkerek = App.alappenzkerek
        // Suffix appended to every base-currency amount. Its exact value " Ft" also switches the
        // service amount to a per-rate breakdown further down.
        val alappenznem = App.alappenznem
        // idoszak is spliced straight into IN (...) clauses, so it must be a non-empty,
        // comma-separated list of workday ids.
        val idoszak = param.idoszak
        // szuro is appended directly after a condition in the invoice queries, so it must be empty
        // or begin with a connective such as AND.
        val szuro = param.szuro
        // viptranszuro follows AND directly, so it must be a complete condition.
        val viptranszuro = param.viptranszuro

        // temptáblák takarítása
        for (nev in temptablak) ds.droptemp(nev)

        // helyszin összefésülés
        if (ds.mysql) ds.exec("CREATE TEMPORARY TABLE helyszintotal (" +
                "helyszinid BIGINT(20) NOT NULL, " +
                "helyszinnev VARCHAR(100), " +
                "PRIMARY KEY (`helyszinid`)) (" +
                "SELECT helyszinid, helyszinnev FROM helyszin)")
        else ds.exec("CREATE TEMP TABLE helyszintotal AS " +
                "SELECT helyszinid, helyszinnev FROM helyszin")
        // Adds location id 16 with a fixed name next to the copied helyszin rows, so the
        // per-machine section can pair machines with it. The delivery section also filters
        // invoices on helyszin_id 16. Both dialect branches above create helyszintotal with the
        // same two columns.
        ds.exec("INSERT INTO helyszintotal (helyszinid, helyszinnev) VALUES (16, 'H\u00c3\u00a1zhozsz\u00c3\u00a1ll\u00c3\u00adt\u00c3\u00a1s')")

        // fizszid
        ds.temptabla("fizszid",
            "(`fizszid_szamlakid` bigint(20) NOT NULL," +
                    "PRIMARY KEY (`fizszid_szamlakid`)) ENGINE=MEMORY",
            "SELECT DISTINCT szamlakid AS fizszid_szamlakid " +
                    "FROM rendeles_szamlak " +
                    " LEFT JOIN asztal_rendeles ar ON sz_asztal_rendeles_id = ar.asztalrendelesid " +
                    " LEFT JOIN vip_ugyfel ON ar.vip_id = ugyfelid " +
                    " WHERE (IFNULL(szemelyzet, 0) + 0) = 0 " +
                    szuro +
                    " AND rendeles_szamlak.munkanap_id IN (" + idoszak + ") AND sstorno_id IS NULL AND astorno_id IS NULL",
            "fizszid_szamlakid")
        // fizszid, created just above, holds the distinct invoice ids of the period that pass
        // szuro and have neither an invoice storno (sstorno_id) nor a table-order storno
        // (astorno_id). The customer's szemelyzet must be 0 or missing: IFNULL plus "+ 0" turns an
        // order without a VIP customer into 0. This loop copies the set into fizszid2, fizszid3
        // and fizszid4 (num runs 2 to 4). MySQL cannot open one TEMPORARY table twice in a
        // statement, so queries that need the set several times join different copies.
        for (num in 2 until 5) {
            // Each copy renames its column to fizszidN_szamlakid, for example fizszid3_szamlakid,
            // and the queries below join on that name. The last argument names the key column.
            ds.temptabla("fizszid" + num,
                "(`fizszid" + num + "_szamlakid` bigint(20) NOT NULL," +
                        "PRIMARY KEY (`fizszid" + num + "_szamlakid`)) ENGINE=MEMORY",
                "SELECT fizszid_szamlakid as fizszid" + num + "_szamlakid FROM fizszid",
                "fizszid" + num + "_szamlakid")
        }

        // fizoszasz
        ds.temptabla("fizoszasz",
            "(`fizoszasz_asztalrendelesid` bigint(20) NOT NULL," +
                    "PRIMARY KEY (`fizoszasz_asztalrendelesid`))",
            "select DISTINCT sz_asztal_rendeles_id as fizoszasz_asztalrendelesid from rendeles_szamlak " +
                    "join fizszid on szamlakid = fizszid_szamlakid " +
                    "WHERE sz_asztal_rendeles_id IS NOT NULL",
            "fizoszasz_asztalrendelesid")
        // fizoszasz, built above, holds the distinct table-order ids behind the fizszid invoices,
        // skipping invoices with no sz_asztal_rendeles_id. Copies 2 to 4 follow for the same
        // one-open-per-statement reason.
        for (num in 2 until 5) {
            ds.temptabla("fizoszasz" + num,
                "(`fizoszasz" + num + "_asztalrendelesid` bigint(20) NOT NULL,PRIMARY KEY (`fizoszasz" + num + "_asztalrendelesid`))",
                "SELECT fizoszasz_asztalrendelesid as fizoszasz" + num + "_asztalrendelesid FROM fizoszasz",
                "fizoszasz" + num + "_asztalrendelesid")
        }

        // nemfizszid
        ds.temptabla("nemfizszid",
            "(`nemfizszid_szamlakid` bigint(20) NOT NULL,PRIMARY KEY (`nemfizszid_szamlakid`))",
            "SELECT DISTINCT szamlakid AS nemfizszid_szamlakid " +
                    "FROM rendeles_szamlak " +
                    " LEFT JOIN asztal_rendeles ar ON sz_asztal_rendeles_id = ar.asztalrendelesid " +
                    " LEFT JOIN vip_ugyfel ON ar.vip_id = ugyfelid " +
                    " WHERE (IFNULL(szemelyzet, 0) + 0) = 1 " +
                    szuro +
                    " AND rendeles_szamlak.munkanap_id IN (" + idoszak + ") AND sstorno_id IS NULL AND astorno_id IS NULL",
            "nemfizszid_szamlakid")

        // nemfizoszasz
        ds.temptabla("nemfizoszasz",
            "(`nemfizoszasz_asztalrendelesid` bigint(20) NOT NULL,PRIMARY KEY (`nemfizoszasz_asztalrendelesid`))",
            "select DISTINCT sz_asztal_rendeles_id as nemfizoszasz_asztalrendelesid from rendeles_szamlak " +
                    "join nemfizszid on szamlakid = nemfizszid_szamlakid " +
                    "WHERE sz_asztal_rendeles_id IS NOT NULL",
            "nemfizoszasz_asztalrendelesid")
        // nemfizoszasz, above, collects the table orders of nemfizszid. nemfizszid has the same
        // filters as fizszid except that szemelyzet must be 1. One copy is enough because the
        // queries below use each of the two at most once per statement.
        ds.temptabla("nemfizoszasz2",
            "(`nemfizoszasz2_asztalrendelesid` bigint(20) NOT NULL,PRIMARY KEY (`nemfizoszasz2_asztalrendelesid`))",
            "SELECT nemfizoszasz_asztalrendelesid as nemfizoszasz2_asztalrendelesid FROM nemfizoszasz",
            "nemfizoszasz2_asztalrendelesid")

        // szid
        ds.temptabla("szid",
            "(`szid_szamlakid` bigint(20) NOT NULL,PRIMARY KEY (`szid_szamlakid`))",
            "SELECT szamlakid AS szid_szamlakid FROM rendeles_szamlak " +
                    "WHERE rendeles_szamlak.munkanap_id IN (" + idoszak + ") " + szuro + " AND sstorno_id IS NULL",
            "szid_szamlakid")

        // oszasz
        ds.temptabla("oszasz",
            "(`oszasz_asztalrendelesid` bigint(20) NOT NULL,PRIMARY KEY (`oszasz_asztalrendelesid`))",
            "select DISTINCT sz_asztal_rendeles_id as oszasz_asztalrendelesid from rendeles_szamlak " +
                    "join szid on szamlakid = szid_szamlakid " +
                    "WHERE sz_asztal_rendeles_id IS NOT NULL",
            "oszasz_asztalrendelesid")
        // szid holds every invoice of the period that passes szuro and has no invoice storno, with
        // no szemelyzet or astorno filter. oszasz holds its table orders, and oszasz2 is the copy,
        // so the szemelyzet split can join the set twice in one statement.
        ds.temptabla("oszasz2",
            "(`oszasz2_asztalrendelesid` bigint(20) NOT NULL,PRIMARY KEY (`oszasz2_asztalrendelesid`))",
            "SELECT oszasz_asztalrendelesid as oszasz2_asztalrendelesid FROM oszasz",
            "oszasz2_asztalrendelesid")

        // ======================== kiszámítások ========================
        var vegosszeg = 0.0
        // All headline amounts start at 0.0. They stay there when a query returns no row or a NULL
        // sum, so every later formula can use them directly.
        var szerviz = 0.0
        var viptranzakcio = 0.0
        var vipkifizetes = 0.0
        var borravalo = 0.0
        var kedvezmeny_asztal = 0.0
        var kedvezmeny_nemfiz = 0.0
        var nemfizvegosszeg = 0.0
        var kifizetes = 0.0
        var hotelkifizetes = 0.0
        var kerekites = 0.0
        var futardijosszes = 0.0

        // Invoice totals and rounding amounts of the fizszid invoices. SUM over an empty set gives
        // NULL, which the nul checks below leave as 0.0.
        var row = ds.query("SELECT sum(szamla_vegosszeg) as vegosszeg, " +
                "SUM(IFNULL(szamla_kerekites, 0)) as szamla_kerekites " +
                "FROM rendeles_szamlak JOIN fizszid ON fizszid_szamlakid = szamlakid").firstOrNull()
        if (row != null) {
            // Both values are rounded to alappenzkerek decimals, so every later difference works
            // on already rounded numbers. For example, with 0 decimals 10000.4 becomes 10000.
            if (!row.nul("vegosszeg")) vegosszeg = hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("vegosszeg"), alappenzkerek)
            if (!row.nul("szamla_kerekites")) kerekites = hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("szamla_kerekites"), alappenzkerek)
        }

        // Payments from kifizetesek in the period, filtered by param.szuro2 instead of szuro.
        row = ds.query("SELECT SUM(osszeg) as kifosszeg FROM kifizetesek " +
                "WHERE munkanap_id IN (" + idoszak + ") " + param.szuro2).firstOrNull()
        if (row != null && !row.nul("kifosszeg")) kifizetes = hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("kifosszeg"), alappenzkerek)

        // Total of the szemelyzet-1 invoices, shown later in the discount block.
        row = ds.query("SELECT sum(szamla_vegosszeg) as vegosszeg FROM rendeles_szamlak " +
                "JOIN nemfizszid ON nemfizszid_szamlakid = szamlakid").firstOrNull()
        if (row != null && !row.nul("vegosszeg")) nemfizvegosszeg = hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("vegosszeg"), alappenzkerek)

        // Sum of the type-1 entries of rendeles_szamlak_afa for fizoszasz orders, kept as szerviz
        // and subtracted from the net totals below. IFNULL makes the result 0 rather than NULL.
        row = ds.query("SELECT IFNULL(SUM(szamla_afa_osszeg), 0) AS szervizz " +
                "FROM rendeles_szamlak_afa " +
                "JOIN fizoszasz ON fizoszasz_asztalrendelesid = szamla_afaasztalrendelesid " +
                "WHERE szamla_afa_tipus = 1").firstOrNull()
        if (row != null && !row.nul("szervizz")) szerviz = hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("szervizz"), alappenzkerek)

        // Type-2 VIP transactions matching viptranszuro, grouped per currency and rate.
        // IFNULL(vt_penznem, 0) in the GROUP BY puts transactions without a currency into group 0.
        // Only the summed osszeg of each group is used here.
        var rows = ds.query("SELECT IFNULL(arfolyam,1) as arfolyama, vt_penznem as penznem, SUM(osszeg) as osszeg " +
                "FROM vip_tranzakcio " +
                " LEFT JOIN munkanap_arfolyam m ON m.munkanap_id = vt_munkanap_id AND fizetoeszkoz_id = vt_penznem " +
                " WHERE tranzakcio_tipus = 2 AND " + viptranszuro +
                " GROUP BY IFNULL(vt_penznem, 0), arfolyam ORDER BY penznem")
        var it = rows.iterator()
        while (it.hasNext()) {
            row = it.next()
            // Each group is rounded before it is added, so the total is a sum of rounded groups.
            // For example, with 0 decimals, groups of 10.4 and 10.4 give 20, not 21.
            if (!row.nul("osszeg")) viptranzakcio += hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("osszeg"), alappenzkerek)
        }

        // Payment amounts with penznem 2 on fizszid invoices. The same id is excluded from the tip
        // sum below and subtracted in the closing total.
        row = ds.query("SELECT IFNULL(SUM(rendkifiz_osszeg), 0) as vip from rendeles_kifizetes " +
                "JOIN fizszid ON fizszid_szamlakid = szamlak_id AND penznem = 2").firstOrNull()
        if (row != null && !row.nul("vip")) vipkifizetes = hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("vip"), alappenzkerek)

        // The same sum for penznem 7, kept as hotelkifizetes.
        row = ds.query("SELECT IFNULL(SUM(rendkifiz_osszeg), 0) as hotel from rendeles_kifizetes " +
                "JOIN fizszid ON fizszid_szamlakid = szamlak_id AND penznem = 7").firstOrNull()
        if (row != null && !row.nul("hotel")) hotelkifizetes = hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("hotel"), alappenzkerek)

        // Tips on fizszid invoices, converted with that workday's rate for the tip's currency. A
        // missing rate counts as 1, and tips in penznem 2 are left out. For example, 10 at rate
        // 400 plus 500 with no rate gives 4500.
        row = ds.query("SELECT SUM(borravalo_osszeg * IFNULL(arfolyam, 1)) as bor " +
                "FROM borravalo " +
                "JOIN rendeles_szamlak ON szamlak_id = szamlakid " +
                " JOIN fizszid ON fizszid_szamlakid = szamlakid " +
                " LEFT JOIN munkanap_arfolyam m ON m.munkanap_id = rendeles_szamlak.munkanap_id " +
                "AND penznem = fizetoeszkoz_id WHERE penznem != 2").firstOrNull()
        if (row != null && !row.nul("bor")) borravalo = hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("bor"), alappenzkerek)

        // Courier fees of the fizoszasz orders, with NULL fees counted as 0.
        row = ds.query("SELECT SUM(IFNULL(hazhoz_futardij, 0)) as futardijtotal " +
                "FROM fizoszasz " +
                "JOIN asztal_rendeles ON asztalrendelesid = fizoszasz_asztalrendelesid").firstOrNull()
        if (row != null && !row.nul("futardijtotal")) futardijosszes = hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("futardijtotal"), alappenzkerek)

        // ======================== sorok gyártása ========================
        if (param.vanmunkanap) {
            // Bold header row with the period text, written only when the parameter marks a
            // selected workday.
            addRow(rekord) { oszlop1 = param.idoszak; felkover = true }
            // A ruled separator follows only while that workday has no closing time.
            if (param.zaras_ido == null) addRow(rekord) { vonal = true }
        }
        // Optional row with the filter description, skipped when it is empty.
        if (param.szurofejlec != "") addRow(rekord) { oszlop1 = param.szurofejlec }

        // These three rows open the totals block: a bold ruled row, an empty row and a ruled row,
        // none with text set here.
        addRow(rekord) { felkover = true; vonal = true }
        rekord.add(adminlisttype())
        addRow(rekord) { vonal = true }

        // Net sales are the invoice total minus service, rounding and courier fees. For example,
        // 10000 - 1000 - 2 - 500 gives 8498.
        addRow(rekord) {
            oszlop2bb = formatAmount(vegosszeg - szerviz - kerekites - futardijosszes) + alappenznem
        }
        // penz is the same suffix as alappenznem and is used in all rows from here on.
        val penz = alappenznem
        // The courier-fee and rounding rows appear only when non-zero, so a day without them shows
        // neither line.
        if (futardijosszes != 0.0) {
            addRow(rekord) { oszlop2bb = formatAmount(futardijosszes) + penz }
        }
        if (kerekites != 0.0) {
            addRow(rekord) { oszlop2bb = formatAmount(kerekites) + penz }
        }

        // Per-rate breakdown of the same type-1 amounts, grouped by szamla_afa_ertek. It is
        // queried only when the suffix is exactly " Ft"; otherwise the list is empty.
        val rowserviz: List<Map<String, String>> = if (penz == " Ft") ds.query("SELECT IFNULL(SUM(szamla_afa_osszeg), 0) AS szervizosszeg, " +
                "szamla_afa_ertek as afaertek " +
                "FROM rendeles_szamlak_afa " +
                "JOIN fizoszasz ON fizoszasz_asztalrendelesid = szamla_afaasztalrendelesid " +
                "WHERE szamla_afa_tipus = 1 GROUP BY szamla_afa_ertek") else emptyList()

        // Service rows are written only for a positive total. With " Ft" there is one row per
        // rate, with the rate in oszlop2a; otherwise one row holds the whole amount.
        if (szerviz > 0.0) {
            if (penz == " Ft") {
                for (sor in rowserviz) {
                    addRow(rekord) {
                        oszlop2a = sor.s("afaertek")
                        // Each rate's amount is rounded on its own, so these rows can add up to
                        // something slightly different from the rounded szerviz total.
                        oszlop2bb = formatAmount(roundPrice(alappenzkerek, sor.d("szervizosszeg"))) + penz
                    }
                }
            } else {
                addRow(rekord) { oszlop2bb = formatAmount(roundPrice(alappenzkerek, szerviz)) + penz }
            }
        }

        // Each of the following rows is shown only for a positive amount; zero or negative values
        // are omitted.
        if (borravalo > 0.0) {
            addRow(rekord) { oszlop2bb = formatAmount(borravalo) + penz }
        }
        if (kifizetes > 0.0) {
            addRow(rekord) { oszlop2bb = formatAmount(kifizetes) + penz }
        }
        if (viptranzakcio > 0.0) {
            addRow(rekord) { oszlop2bb = formatAmount(viptranzakcio) + penz }
        }
        if (vipkifizetes > 0.0) {
            addRow(rekord) { oszlop2bb = formatAmount(vipkifizetes) + penz }
        }
        if (hotelkifizetes > 0.0) {
            addRow(rekord) { oszlop2bb = formatAmount(hotelkifizetes) + penz }
        }

        // Bold closing total: invoices minus the penznem 2 and 7 payments and kifizetes, plus tips
        // and VIP transactions. It starts from vegosszeg before service is removed. For example,
        // 10000 - 300 + 200 - 1000 + 500 - 0 gives 9400.
        addRow(rekord) {
            oszlop2bb = formatAmount(vegosszeg - vipkifizetes + borravalo - kifizetes + viptranzakcio - hotelkifizetes) + penz
            felkover = true
            vonal = true
        }

        // kedvezmény (asztal)
        var query = "SELECT IFNULL(SUM(" +
                " CASE WHEN kiszerelesnev = 'g' OR kiszerelesnev = 'dkg' THEN " +
                "ROUND( r.termek_ar * r.termek_db + IFNULL(r.modosito_osszeg, 0) + 0.000001 , " + alappenzkerek +
                ") - ROUND(r.fizetett_ar * r.termek_db + 0.000001 , " + alappenzkerek + ") " +
                " ELSE ROUND((r.termek_ar + IFNULL(r.modosito_osszeg, 0)) * r.termek_db + 0.000001, " +
                alappenzkerek + ") - ROUND(r.fizetett_ar * r.termek_db + 0.000001, " + alappenzkerek + ") END) " +
                ",0) as kedvezmeny " +
                " FROM fizoszasz JOIN rendeles r ON asztal_rendeles_id = fizoszasz_asztalrendelesid " +
                " JOIN termek ON r.termek_id = termekid JOIN termek_kiszereles ON r.ter_ki_id = termekkiszerelesid" +
                " JOIN kiszereles ON termek_kiszereles.kiszereles_id = kiszerelesid " +
                " WHERE (r.menu_id IS NULL OR r.menu_id = r.rendelesid) AND storno_id IS NULL"
        // The query above covers non-stornoed lines of fizoszasz orders that are menu heads or
        // outside any menu. It sums list value minus paid value, rounding each side separately.
        // For g and dkg units the modifier is added once rather than per quantity: price 100,
        // modifier 20, quantity 2 gives 220 instead of 240, and minus a paid 90 x 2 = 180 leaves
        // 40 instead of 60. The 0.000001 nudges values that sit on a rounding boundary upward
        // despite floating-point error.
        row = ds.query(query).firstOrNull()
        if (row != null && !row.nul("kedvezmeny")) kedvezmeny_asztal = hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("kedvezmeny"), alappenzkerek)

        // The same difference for nemfizoszasz orders, but unrounded and without the unit special
        // case. Here storno_id may also be an empty string.
        query = "SELECT SUM((r.termek_ar + IFNULL(r.modosito_osszeg, 0) - r.fizetett_ar) * termek_db) as kedvezmeny" +
                "  FROM rendeles r JOIN nemfizoszasz ON nemfizoszasz_asztalrendelesid = asztal_rendeles_id " +
                " WHERE (r.menu_id IS NULL OR r.menu_id = r.rendelesid) AND (storno_id IS NULL or storno_id = '')"
        row = ds.query(query).firstOrNull()
        if (row != null && !row.nul("kedvezmeny")) kedvezmeny_nemfiz = hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("kedvezmeny"), alappenzkerek)

        // Type-1 amounts of the szemelyzet-1 invoices per rate, largest first. Their sum is
        // removed from nemfizvegosszeg, and each rate is listed below it.
        var nemfizafaosszeg = 0.0
        val nemfizrow = ArrayList<Pair<Double, Double>>()
        rows = ds.query("SELECT szamla_afa_ertek, SUM(szamla_afa_osszeg) as osszeg" +
                " FROM nemfizszid JOIN rendeles_szamlak_afa ON nemfizszid_szamlakid = szamla_afaszamlakid " +
                " WHERE rendeles_szamlak_afa.szamla_afa_tipus = 1 GROUP BY szamla_afa_ertek ORDER BY osszeg DESC")
        // nemfizafaosszeg adds the unrounded amounts. Each Pair keeps the rate and its amount for
        // the indented rows further down.
        for (q in rows) {
            nemfizafaosszeg += q.d("osszeg")
            nemfizrow.add(Pair(q.d("szamla_afa_ertek"), q.d("osszeg")))
        }

        // szum_nyomtat első sora: szakaszonként egy-egy 0/1 kapcsoló, a második sor a termékszűréshez használt ÁFA azonosítók
        val portskip = b.ertek("szum_nyomtat").split('\n')
        // split always returns at least one element, so portskip[0] exists even for an empty
        // setting. An empty string leaves every section off except the two with a length fallback,
        // sections 11 and 12.
        val flags = portskip[0]
        // Section 12 is shown when its flag is 1 or when the flag string is shorter than 13
        // characters, so a short flag string still shows it.
        if (isSectionEnabled(flags, 12) || flags.length < 13) {
            rekord.add(adminlisttype())
            addRow(rekord) { felkover = true; vonal = true }
            // This net figure keeps the rounding amount, unlike the first block: vegosszeg -
            // szerviz - futardijosszes.
            addRow(rekord) { oszlop2bb = formatAmount(vegosszeg - szerviz - futardijosszes) + penz }

            // Table-order discount row, only when positive.
            if (kedvezmeny_asztal > 0.0) {
                addRow(rekord) { oszlop2bb = formatAmount(kedvezmeny_asztal) + penz }
            }
            if (nemfizvegosszeg > 0.0) {
                // Staff invoice total without its type-1 amounts. For example, a 5000 total with
                // 500 of type-1 gives 4500.
                addRow(rekord) { oszlop2bb = formatAmount(nemfizvegosszeg - nemfizafaosszeg) + penz }
            }
            // Indented sub-rows, one per rate, in the descending order of the query.
            for ((afaertek, osszeg) in nemfizrow) {
                addRow(rekord) {
                    oszlop3a = toText(afaertek)
                    oszlop3c = formatAmount(osszeg) + penz
                    margbal = 20
                }
            }
            if (kedvezmeny_nemfiz > 0.0) {
                addRow(rekord) { oszlop2bb = formatAmount(kedvezmeny_nemfiz) + penz }
            }
            // Bold gross total before discounts: net paid sales plus table-order discounts plus
            // staff invoices and their discounts. For example, 8500 + 600 + 5000 + 400 gives
            // 14500.
            addRow(rekord) {
                oszlop2bb = formatAmount(vegosszeg - futardijosszes - szerviz + kedvezmeny_asztal +
                        nemfizvegosszeg + kedvezmeny_nemfiz) + penz
                felkover = true
                vonal = true
            }
        }

        // An empty row followed by a bold ruled row opens the statistics block.
        rekord.add(adminlisttype())
        addRow(rekord) { felkover = true; vonal = true }

        // sztornózott rendelések
        query = "SELECT IFNULL(SUM((r.termek_ar + IFNULL(r.modosito_osszeg, 0)) * termek_db), 0) as sar," +
                " IFNULL(SUM(termek_db), 0) as sdb FROM asztal_rendeles " +
                " JOIN rendeles r ON asztal_rendeles_id = asztalrendelesid" +
                " LEFT JOIN storno ON storno.rendeles_id = r.rendelesid " +
                " WHERE asztal_rendeles.munkanap_id IN (" + idoszak + ") " + param.szuro3.replace("gep_id", "r.gep_id") +
                " AND (r.menu_id IS NULL OR r.menu_id = rendelesid)" +
                " AND astorno_id IS NULL AND stornoid is not null"
        // The query above totals the list value of ordered lines that have a storno record. It
        // covers table orders of the period that are not stornoed themselves, counting only menu
        // heads and lines outside menus. szuro3 is rewritten so that its gep_id refers to the
        // rendeles alias r.
        row = ds.query(query).firstOrNull()
        if (row != null) {
            val sar = hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("sar"), alappenzkerek)
            // The sum is rounded to alappenzkerek and shown only when positive.
            if (sar > 0) {
                addRow(rekord) { oszlop2bb = formatAmount(sar) + penz }
            }
        }

        // sztornózott számlák
        query = "SELECT IFNULL(SUM(szamla_vegosszeg), 0) as szar, IFNULL(COUNT(*), 0) as szdb" +
                " FROM rendeles_szamlak " +
                " WHERE munkanap_id IN (" + idoszak + ") " + szuro + " AND szamla_vegosszeg > 0 AND sstorno_id IS NOT NULL"
        // Stornoed invoices of the period with a positive total, filtered by szuro like fizszid.
        row = ds.query(query).firstOrNull()
        if (row != null) {
            val szar = hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("szar"), alappenzkerek)
            if (szar > 0) {
                addRow(rekord) { oszlop2bb = formatAmount(szar) + penz }
            }
        }

        // fizetések
        row = ds.query("SELECT COUNT(DISTINCT szamlakid) as fizdarab FROM rendeles_szamlak " +
                "JOIN rendeles ON sz_asztal_rendeles_id = asztal_rendeles_id " +
                "JOIN fizszid ON fizszid_szamlakid = szamlakid").firstOrNull()
        // Counts distinct fizszid invoices. The inner join to rendeles means an invoice whose
        // order has no lines is not counted, and DISTINCT keeps the count per invoice despite the
        // multiplied rows.
        if (row != null) {
            val item = row.d("fizdarab")
            if (item > 0) {
                // Counts are printed with toText rather than formatAmount and carry no currency.
                addRow(rekord) { oszlop2bb = toText(item) }
            }
        }

        // Number of szemelyzet-1 invoices.
        row = ds.query("SELECT IFNULL(COUNT(*), 0) as fizdarab FROM nemfizszid").firstOrNull()
        if (row != null) {
            val item = row.d("fizdarab")
            if (item > 0) {
                addRow(rekord) { oszlop2bb = toText(item) }
            }
        }

        // egyéb
        row = ds.query("SELECT IFNULL(SUM(elonyugta_nyomdb), 0) as elonyugta " +
                "FROM asztal_rendeles WHERE asztal_rendeles.munkanap_id IN (" + idoszak + ") " + param.szuro3).firstOrNull()
        // elonyugta_nyomdb summed over the table orders of the period, filtered by szuro3 without
        // rewriting.
        if (row != null) {
            val item = row.d("elonyugta")
            if (item > 0) {
                addRow(rekord) { oszlop2bb = toText(item) }
            }
        }

        // Seat count of the fizoszasz orders that are not partial payments and not stornoed. A
        // missing or zero szekszam counts as one seat, so NULL, 0 and 4 give 6.
        row = ds.query("SELECT SUM(CASE WHEN IFNULL(szekszam, 1) = 0 THEN 1 ELSE IFNULL(szekszam, 1) END) " +
                "as szekszam FROM asztal_rendeles " +
                " JOIN fizoszasz ON asztalrendelesid = fizoszasz_asztalrendelesid" +
                " WHERE IFNULL(reszfizetes, 0) = 0 AND astorno_id is null").firstOrNull()
        if (row != null) {
            if (!row.nul("szekszam")) {
                // toInt truncates any fraction before the count is printed with toString.
                val szekszam = row.d("szekszam").toInt()
                if (szekszam > 0) {
                    addRow(rekord) { oszlop2bb = szekszam.toString() }
                }
            }
        }

        // Only for an open workday: the list value of lines on orders with fizetve NULL and status
        // NULL or 1. This query has no idoszak filter.
        if (param.vanmunkanap && param.zaras_ido == null) {
            query = "SELECT IFNULL(SUM((r.termek_ar + IFNULL(r.modosito_osszeg, 0)) * termek_db), 0) as nyasztal" +
                    " FROM rendeles r, asztal_rendeles" +
                    " WHERE storno_id is null AND (r.menu_id IS NULL OR menu_id = r.rendelesid) " +
                    " AND asztal_rendeles_id = asztalrendelesid" +
                    " AND (fizetve IS NULL) AND (status IS NULL OR status = 1)"
            row = ds.query(query).firstOrNull()
            if (row != null) {
                val nyasztal = hu.ixsavan.fruitmobil.tableload.Math.Round(row.d("nyasztal"), alappenzkerek)
                if (nyasztal > 0) {
                    addRow(rekord) { oszlop2bb = formatAmount(nyasztal) + penz }
                }
            }
        }

        // fizetőeszközök szerinti összesítés
        rekord.add(adminlisttype())
        // Section 0, per payment means.
        if (isSectionEnabled(flags, 0)) {
            // The innermost UNION collects every (currency, workday) pair seen in fizszid
            // payments, fizszid2 tips and type-2 VIP transactions. It adds a seed row (-1, 0) so
            // that currency 0 always takes part. Unless a rate row exists for workday -1, that
            // seed gets rate 1. The distinct (currency, rate) pairs with their fizetoeszkoz names
            // are left-joined to payment sums (fizszid3), tip sums (fizszid4) and VIP sums, each
            // matched on both currency and rate. Rows where all three are zero are dropped unless
            // the currency is 0.
            query = "SELECT * FROM ( " +
                    " SELECT t.*, IFNULL(t2.osszeg,0) as szamla, IFNULL(t3.osszeg,0) as borravalo, IFNULL(t5.osszeg, 0) as vipfel FROM ( " +
                    " SELECT DISTINCT penznem as fizetoeszkozid, IFNULL(arfolyam, 1) as arfolyam, rovidnev, hosszunev, rnev FROM ( " +
                    " SELECT munkanap_id, penznem FROM rendeles_szamlak JOIN fizszid ON fizszid_szamlakid = szamlakid " +
                    " JOIN rendeles_kifizetes rk ON rk.szamlak_id = szamlakid AND (blokkszam = '' OR blokkszam IS NULL or blokkszam = 2) " +
                    " UNION SELECT munkanap_id, penznem FROM rendeles_szamlak JOIN fizszid2 ON fizszid2_szamlakid = szamlakid" +
                    " JOIN borravalo b ON b.szamlak_id = szamlakid " +
                    " UNION SELECT vt_munkanap_id, IFNULL(vt_penznem, 0) FROM vip_tranzakcio WHERE " + viptranszuro +
                    " AND tranzakcio_tipus = 2 " +
                    " UNION SELECT -1, 0) t " +
                    " LEFT JOIN munkanap_arfolyam m ON m.munkanap_id = t.munkanap_id" +
                    " AND t.penznem = m.fizetoeszkoz_id " +
                    " JOIN fizetoeszkoz f ON penznem = f.fizetoeszkozid ) t " +
                    " LEFT JOIN (" +
                    " SELECT IFNULL(arfolyam, 1) as arfolyama, penznem, SUM(rendkifiz_osszeg) as osszeg FROM rendeles_kifizetes " +
                    " JOIN fizszid3 ON fizszid3_szamlakid = szamlak_id JOIN rendeles_szamlak rsz ON szamlakid = szamlak_id " +
                    " LEFT JOIN munkanap_arfolyam m ON m.munkanap_id = rsz.munkanap_id AND fizetoeszkoz_id = penznem " +
                    " WHERE (blokkszam IS NULL or blokkszam = 2) GROUP BY penznem, arfolyam ORDER BY penznem) t2" +
                    " ON t2.penznem = t.fizetoeszkozid AND t2.arfolyama = t.arfolyam " +
                    " LEFT JOIN (" +
                    " SELECT IFNULL(arfolyam, 1) as arfolyama, penznem, SUM(borravalo_osszeg) as osszeg FROM borravalo " +
                    " JOIN fizszid4 ON fizszid4_szamlakid = szamlak_id JOIN rendeles_szamlak rsz ON szamlakid = szamlak_id " +
                    " LEFT JOIN munkanap_arfolyam m ON m.munkanap_id = rsz.munkanap_id AND fizetoeszkoz_id = penznem " +
                    " GROUP BY penznem, arfolyam ORDER BY penznem) t3 ON t3.penznem = t.fizetoeszkozid AND t3.arfolyama = t.arfolyam " +
                    " LEFT JOIN (" +
                    " SELECT IFNULL(arfolyam,1) as arfolyama, vt_penznem as penznem, SUM(osszeg) as osszeg FROM vip_tranzakcio " +
                    " LEFT JOIN munkanap_arfolyam m ON m.munkanap_id = vt_munkanap_id AND fizetoeszkoz_id = vt_penznem " +
                    " WHERE tranzakcio_tipus = 2 AND " + viptranszuro + " GROUP BY IFNULL(vt_penznem, 0), arfolyam ORDER BY penznem " +
                    " ) t5 ON t5.penznem = t.fizetoeszkozid AND t5.arfolyama = t.arfolyam " +
                    " ) t4 WHERE vipfel != 0 OR szamla != 0 OR borravalo != 0 OR fizetoeszkozid = 0"
            val q = ds.query(query)
            if (q.isNotEmpty()) {
                addRow(rekord) { felkover = true; vonal = true }
                for (r in q) {
                    val a = r.d("arfolyam")
                    val pnem = App.ekezetconvert(r.s("rovidnev"))
                    // A rate of exactly 1 marks a base-currency means. Its parts are shown rounded
                    // with its own short name and summed into hhav; every other rate goes to the
                    // foreign-currency branch after continue.
                    if (a == 1.0) {
                        addRow(rekord) { oszlop2a = App.ekezetconvert(r.s("hosszunev")) }
                        var hhav = 0.0

                        // Currency 0 always gets its invoice row and total, even at zero, so that
                        // line is never missing.
                        if (r.d("szamla") > 0.0 || r.s("fizetoeszkozid") == "0") {
                            addRow(rekord) { oszlop2bb = formatAmount(roundPrice(alappenzkerek, r.d("szamla"))) + " " + pnem }
                            // hhav adds the rounded values, so the bold total matches the rows
                            // shown.
                            hhav += hu.ixsavan.fruitmobil.tableload.Math.Round(r.d("szamla"), alappenzkerek)
                        }
                        if (r.d("borravalo") > 0.0) {
                            addRow(rekord) { oszlop2bb = formatAmount(roundPrice(alappenzkerek, r.d("borravalo"))) + " " + pnem }
                            hhav += hu.ixsavan.fruitmobil.tableload.Math.Round(r.d("borravalo"), alappenzkerek)
                        }
                        if (r.d("vipfel") > 0.0) {
                            addRow(rekord) { oszlop2bb = formatAmount(roundPrice(alappenzkerek, r.d("vipfel"))) + " " + pnem }
                            hhav += hu.ixsavan.fruitmobil.tableload.Math.Round(r.d("vipfel"), alappenzkerek)
                        }

                        if (hhav > 0.0 || r.s("fizetoeszkozid") == "0") {
                            // The total carries penz, while the rows above carry the means'
                            // rovidnev.
                            addRow(rekord) { oszlop2bb = formatAmount(hhav) + penz; felkover = true }
                        }
                        // Skips the foreign-currency rows for this means.
                        continue
                    }
                    // The rate is rounded to alappenzkerek decimals before use, so with 0 decimals
                    // 389.6 becomes 390. Every converted value below uses that rounded rate.
                    val arf = hu.ixsavan.fruitmobil.tableload.Math.Round(a, alappenzkerek)
                    addRow(rekord) { oszlop2a = App.ekezetconvert(r.s("hosszunev")); oszlop2bb = formatAmount(arf) + penz }

                    var sorOsszeg = 0.0
                    var forintOsszeg = 0.0
                    // The invoice, tip and VIP parts are each shown only when positive. Each row
                    // shows the amount in the foreign currency, rounded to 2 decimals, and its
                    // base value. For example, 50 at rate 390 shows 50 and 19500.
                    for ((oszlopkiir, osszegnev) in listOf(
                        Pair("szamla", "+Számla:"),
                        Pair("borravalo", "+Borravaló:"),
                        Pair("vipfel", "+VIP feltöltés:"))) {
                        // roundTo fixes foreign values at two decimals regardless of
                        // alappenzkerek. The product with arf is passed to formatAmount unrounded.
                        if (r.d(oszlopkiir) > 0.0) {
                            val osszeg = roundTo(r.d(oszlopkiir), 2)
                            addRow(rekord) {
                                oszlop3a = osszegnev
                                oszlop3b = toText(osszeg) + " " + pnem
                                oszlop3c = formatAmount(osszeg * arf) + penz
                            }
                            sorOsszeg += osszeg
                            forintOsszeg += osszeg * arf
                        }
                    }

                    // Bold per-currency total in both currencies, written only when some part was
                    // positive.
                    if (sorOsszeg > 0) {
                        addRow(rekord) {
                            oszlop3b = toText(sorOsszeg) + " " + pnem
                            oszlop3c = formatAmount(forintOsszeg) + penz
                            felkover = true
                        }
                    }
                }
                // The trailing empty row is added only when the section produced rows.
                rekord.add(adminlisttype())
            }
        }

        // ÁFA táblázat
        if (isSectionEnabled(flags, 1)) {
            // Section 1, the VAT table. The first UNION part spreads each paid menu head over its
            // components in proportion to their list values. A zero list price is replaced by
            // 0.00000001 so the divisor is never zero. For example, a head paid 3000 with
            // components at 1000 and 2000 gives 1000 and 2000. The second part sums rounded paid
            // values of lines outside menus from fizoszasz2. fizetve/1000 scales each line, so a
            // fizetve of 1000 counts it once. The VAT share is brutto x (1 - 1/(1 + rate/100)),
            // using rafaertek when set; 1270 at 27% gives 270.
            query = "SELECT afa_nev, afa_ertek, SUM(afa) as afaertek, SUM(brutto) as brutto FROM ( " +
                    " SELECT afa_id, afa_nev, afa_ertek, SUM(afaertek) as afa, SUM(brutto) as brutto FROM ( " +
                    " SELECT afa_id, " + afaName(ds, "afa_nev", "IFNULL(r.rafaertek, afa_ertek)") +
                    " as afa_nev, IFNULL(r.rafaertek, afa_ertek) as afa_ertek, " +
                    " SUM(CASE WHEN r2.rendelesid = r2.menu_id THEN r2.fizetett_ar * r2.termek_db * r2.fizetve / 1000.0 ELSE 0 END ) * " +
                    " (r.termekar) * r.termek_db / SUM(CASE WHEN r2.rendelesid != r2.menu_id " +
                    "THEN (CASE WHEN IFNULL(r2.modosito_osszeg,0) + r2.termek_ar = 0 THEN 0.00000001 ELSE IFNULL(r2.modosito_osszeg,0) + r2.termek_ar END) * r2.termek_db * r2.fizetve / 1000.0 ELSE 0 END ) " +
                    " * (1 - 1 / (1 + IFNULL(r.rafaertek, afa_ertek) / 100.0)) as afaertek, " +
                    " SUM(CASE WHEN r2.rendelesid = r2.menu_id THEN r2.fizetett_ar * r2.termek_db * r2.fizetve / 1000.0 ELSE 0 END ) * " +
                    " (r.termekar) * r.termek_db / SUM(CASE WHEN r2.rendelesid != r2.menu_id " +
                    "THEN (CASE WHEN IFNULL(r2.modosito_osszeg,0) + r2.termek_ar = 0 THEN 0.00000001 ELSE IFNULL(r2.modosito_osszeg,0) + r2.termek_ar END) * r2.termek_db * r2.fizetve / 1000.0 ELSE 0 END ) as brutto " +
                    " FROM (SELECT termek_id, rendelesid, CASE WHEN IFNULL(modosito_osszeg,0) + termek_ar = 0 THEN 0.00000001 ELSE IFNULL(modosito_osszeg,0) + termek_ar END " +
                    "AS termekar, termek_db, rafaertek, menu_id FROM rendeles r " +
                    " JOIN fizoszasz ON r.asztal_rendeles_id = fizoszasz_asztalrendelesid " +
                    " WHERE r.menu_id is not null AND r.fizetve IS NOT NULL AND r.fizetve <> '' " +
                    "AND (r.storno_id IS NULL OR r.storno_id = '') " +
                    "AND r.menu_id <> r.rendelesid) r " +
                    " JOIN rendeles r2 ON r2.menu_id = r.menu_id " +
                    "AND (r2.storno_id IS NULL OR r2.storno_id = '') " +
                    " JOIN termek on r.termek_id = termekid " +
                    "JOIN afa on termek.afa_id = afaid " +
                    " GROUP BY r.rendelesid) t " +
                    "GROUP BY afa_id, afa_ertek " +
                    " UNION ALL " +
                    " SELECT afa_id, " + afaName(ds, "afa_nev", "IFNULL(rafaertek, afa_ertek)") +
                    " as afa_nev, IFNULL(rafaertek, afa_ertek) as afa_ertek, " +
                    " SUM(brutto * (1 - 1 / (1 + IFNULL(rafaertek, afa_ertek) / 100.0))) as afa, sum(brutto) as brutto " +
                    " FROM" +
                    " (SELECT termek_id, SUM( ROUND(fizetett_ar * termek_db * fizetve / 1000.0 + 0.0001, " + alappenzkerek +
                    ")) as brutto, rafaertek " +
                    " FROM fizoszasz2 JOIN rendeles ON asztal_rendeles_id = fizoszasz2_asztalrendelesid " +
                    " WHERE fizetve IS NOT NULL AND storno_id IS NULL AND menu_id is null" +
                    " GROUP BY termek_id, rafaertek ) t " +
                    " JOIN termek ON termekid = termek_id " +
                    "JOIN afa ON afaid = afa_id " +
                    " GROUP BY afa.afa_nev, IFNULL(rafaertek, afa_ertek) ) t GROUP BY afa_nev"

            val q = ds.query(query)
            if (q.isNotEmpty()) {
                var afageljese = 0.0
                var afaosszeg = 0.0
                var bruttoosszeg = 0.0

                addRow(rekord) { felkover = true; vonal = true }
                addRow(rekord) { vonal = true }
                for (w in q) {
                    // Each group is rounded once, and net is brutto minus VAT. The totals add
                    // those rounded values, so the last row matches the column sums.
                    val br = hu.ixsavan.fruitmobil.tableload.Math.Round(w.d("brutto"), alappenzkerek)
                    val afa = hu.ixsavan.fruitmobil.tableload.Math.Round(w.d("afaertek"), alappenzkerek)
                    // Name row (VAT name with its percent from afaName), followed by the net, VAT
                    // and gross columns.
                    addRow(rekord) { oszlop2a = App.ekezetconvert(w.s("afa_nev")) }
                    addRow(rekord) {
                        oszlop3a = formatAmount(br - afa) + penz
                        oszlop3b = formatAmount(afa) + penz
                        oszlop3c = formatAmount(br) + penz
                    }

                    afageljese += br - afa
                    afaosszeg += afa
                    bruttoosszeg += br
                }
                addRow(rekord) { vonal = true }
                addRow(rekord) {
                    oszlop3a = formatAmount(afageljese) + penz
                    oszlop3b = formatAmount(afaosszeg) + penz
                    oszlop3c = formatAmount(bruttoosszeg) + penz
                    felkover = true
                }
                rekord.add(adminlisttype())
            }
        }

        // ÁFA táblázat fizetős és személyzeti bontásban
        if (isSectionEnabled(flags, 2)) {
            // Section 2 splits by szemelyzet over oszasz orders, which include all non-stornoed
            // invoices regardless of szemelyzet. The vip_ugyfel join keeps szemelyzet = 1 in its
            // ON clause, so other orders get NULL, which IFNULL turns into 0. The outer CASE then
            // puts the value under nemfizetos for 1 and under fizetos for 0. The summed values are
            // the apportioned menu amounts and the rounded paid line amounts, with no VAT factor
            // applied.
            query = "SELECT afa_id, afa_nev, afa_ertek, SUM( CASE WHEN szemelyzet = 1 THEN afa ELSE 0 END ) as nemfizetos, " +
                    "SUM( CASE WHEN szemelyzet = 0 THEN afa ELSE 0 END ) as fizetos, szemelyzet FROM ( " +
                    " SELECT afa_id, afa_nev, afa_ertek, SUM(afaertek) as afa, szemelyzet FROM ( " +
                    " SELECT afa_id, " + afaName(ds, "afa_nev", "IFNULL(r.rafaertek, afa_ertek)") +
                    " as afa_nev, IFNULL(r.rafaertek, afa_ertek) as afa_ertek, " +
                    " SUM(CASE WHEN r2.rendelesid = r2.menu_id THEN r2.fizetett_ar * r2.termek_db * r2.fizetve / 1000.0 ELSE 0 END ) * " +
                    " (r.termekar) * r.termek_db / SUM(CASE WHEN r2.rendelesid != r2.menu_id " +
                    "THEN (CASE WHEN IFNULL(r2.modosito_osszeg,0) + r2.termek_ar = 0 THEN 0.00000001 ELSE IFNULL(r2.modosito_osszeg,0) + r2.termek_ar END) * r2.termek_db * r2.fizetve / 1000.0 ELSE 0 END ) " +
                    " as afaertek, IFNULL(szemelyzet, 0) as szemelyzet " +
                    " FROM (SELECT asztal_rendeles_id, termek_id, rendelesid, CASE WHEN IFNULL(modosito_osszeg,0) + termek_ar = 0 THEN 0.00000001 ELSE IFNULL(modosito_osszeg,0) + termek_ar END " +
                    "AS termekar, termek_db, rafaertek, menu_id FROM rendeles r " +
                    " JOIN oszasz ON r.asztal_rendeles_id = oszasz_asztalrendelesid " +
                    " WHERE r.menu_id is not null AND r.fizetve IS NOT NULL AND r.storno_id IS NULL " +
                    "AND r.menu_id <> r.rendelesid) r " +
                    " JOIN rendeles r2 ON r2.menu_id = r.menu_id " +
                    "AND r2.storno_id IS NULL " +
                    " JOIN termek on r.termek_id = termekid " +
                    "JOIN afa on termek.afa_id = afaid " +
                    " JOIN asztal_rendeles ar ON r.asztal_rendeles_id = ar.asztalrendelesid " +
                    " LEFT JOIN vip_ugyfel ON ugyfelid = vip_id AND szemelyzet = 1 " +
                    " GROUP BY r.rendelesid) t " +
                    "GROUP BY afa_id, afa_ertek, szemelyzet " +
                    " UNION ALL " +
                    " SELECT afa_id, " + afaName(ds, "afa.afa_nev", "IFNULL(rafaertek, afa_ertek)") +
                    " as afa_nev, IFNULL(rafaertek, afa_ertek) as afa_ertek, " +
                    " SUM(ROUND(fizetett_ar * termek_db * fizetve / 1000.0 + 0.0001 , " + alappenzkerek + ")) as afa, IFNULL(szemelyzet, 0) as szemelyzet " +
                    " FROM rendeles JOIN oszasz2 ON asztal_rendeles_id = oszasz2_asztalrendelesid " +
                    " JOIN asztal_rendeles ar ON rendeles.asztal_rendeles_id = ar.asztalrendelesid " +
                    " LEFT JOIN vip_ugyfel ON ugyfelid = ar.vip_id AND szemelyzet = 1 " +
                    " JOIN termek on termek_id = termekid " +
                    "JOIN afa ON termek.afa_id = afaid " +
                    " WHERE rendeles.menu_id IS NULL AND fizetve IS NOT NULL AND storno_id IS NULL " +
                    " GROUP BY afa_id, IFNULL(rafaertek, afa_ertek), vip_ugyfel.szemelyzet ) t66 GROUP BY afa_nev, afa_ertek"
            val q = ds.query(query)
            if (q.isNotEmpty()) {
                var fizetos = 0.0
                var nemfizetos = 0.0
                addRow(rekord) { felkover = true; vonal = true }
                addRow(rekord) { vonal = true }
                for (w in q) {
                    // Both columns are rounded per row and accumulated in rounded form, as in
                    // section 1.
                    val fizetosa = hu.ixsavan.fruitmobil.tableload.Math.Round(w.d("fizetos"), alappenzkerek)
                    val nemfizetose = hu.ixsavan.fruitmobil.tableload.Math.Round(w.d("nemfizetos"), alappenzkerek)
                    addRow(rekord) { oszlop2a = App.ekezetconvert(w.s("afa_nev")) }
                    addRow(rekord) {
                        oszlop3b = formatAmount(fizetosa) + penz
                        oszlop3c = formatAmount(nemfizetose) + penz
                    }

                    fizetos += fizetosa
                    nemfizetos += nemfizetose
                }
                addRow(rekord) { vonal = true }
                addRow(rekord) {
                    oszlop3b = formatAmount(fizetos) + penz
                    oszlop3c = formatAmount(nemfizetos) + penz
                    felkover = true
                }
                rekord.add(adminlisttype())
            }
        }

        // kedvezmények típus szerint
        if (isSectionEnabled(flags, 3)) {
            // Section 3: for each line, largestDiscount picks the id of the largest of the six
            // candidates from discountColumns. When all six are 0, the fallback gives -50000 for
            // hazhoz_tipus 1 or 4 and -60000 for 2 or 3. Otherwise it uses the k2 id, then the k1
            // id, then -40000. Negative ids have no kedvezmeny row, so their name comes from the
            // CASE, and any other id without a name becomes VIP. The second UNION part spreads a
            // menu head's discount over its components by list-price share. Rows whose chosen id
            // is NULL are dropped.
            query = "SELECT IFNULL(kedvezmenyid, kedvezmeny_id) as kedvezmenyid, SUM(kedvezmeny) as kedvezmeny, " +
                    "afaid, afa_ertek, afa_nev, " +
                    " IFNULL(kedvezmeny_nev, (SELECT CASE WHEN kedvezmeny_id = -10000 THEN 'idoszak' " +
                    "WHEN kedvezmeny_id = -20000 THEN 'osszegszeru' " +
                    "WHEN kedvezmeny_id = -30000 THEN 'Kupon' " +
                    "WHEN kedvezmeny_id = -50000 THEN 'netpincer' " +
                    "WHEN kedvezmeny_id = -60000 THEN 'Wolt' " +
                    "ELSE 'VIP' END)) as kedv_nev FROM  (" +
                    largestDiscount("CASE WHEN hazhoz_tipus IS NOT NULL AND hazhoz_tipus IN (1,4) THEN -50000" +
                            " WHEN hazhoz_tipus IS NOT NULL AND hazhoz_tipus IN (2,3) THEN -60000" +
                            " ELSE IFNULL(k2kedv_id, IFNULL(k1kedv_id, -40000)) END",
                        "-10000",
                        "-20000",
                        "-30000") +
                    " FROM (SELECT vip_id, " + afaName(ds, "afa_nev", "IFNULL(rafaertek, afa_ertek)") +
                    " as afa_nev, afaid, IFNULL(rafaertek, afa_ertek) as afa_ertek, " +
                    " (termek_ar + IFNULL(modosito_osszeg , 0)) * termek_db - r.fizetett_ar * r.termek_db as kedvezmeny, " +
                    discountColumns("r", "fizetve") + ", hazhoz_tipus " +
                    " FROM rendeles r JOIN termek t ON t.termekid = r.termek_id JOIN afa a ON a.afaid = t.afa_id " +
                    " JOIN asztal_rendeles ar ON r.asztal_rendeles_id = ar.asztalrendelesid" +
                    " JOIN fizoszasz2 ON ar.asztalrendelesid = fizoszasz2_asztalrendelesid " +
                    " LEFT JOIN vip_ugyfel v ON ar.vip_id = v.ugyfelid " +
                    " LEFT JOIN kedvezmeny_kategoria k1 ON k1.kedvezmeny_id = r.kedvezmeny_id AND k1.kategoria_id = t.szulo " +
                    " LEFT JOIN kedvezmeny_kategoria k2 ON k2.kedvezmeny_id = ar.kedvezmeny_id and k2.kategoria_id = t.szulo " +
                    " LEFT JOIN kedvezmeny_kategoria k3 ON k3.kedvezmeny_id = v.kedvezmeny and k3.kategoria_id = t.szulo " +
                    " WHERE r.menu_id IS NULL AND fizetve IS NOT NULL AND storno_id IS NULL AND " +
                    " (r.kedvezmeny_osszeg IS NOT NULL OR ar.kedvezmeny_id IS NOT NULL OR r.kedvezmeny_kupon is not null OR " +
                    "r.idoszakos_ar IS NOT NULL OR hazhoz_tipus IS NOT NULL OR " +
                    " r.kedvezmeny_id IS NOT NULL OR ar.vip_id IS NOT NULL ) " +
                    "AND ar.astorno_id IS NULL " +
                    " UNION ALL " +
                    " SELECT vip_id, " +
                    afaName(ds, "afa_nev", "IFNULL(r.rafaertek, afa_ertek)") +
                    " as afa_nev, afaid, IFNULL(r.rafaertek, afa_ertek) as afa_ertek, " +
                    " ((r2.termek_ar + IFNULL(r2.modosito_osszeg, 0)) * r2.termek_db - r2.fizetett_ar * r2.termek_db ) * " +
                    "(SELECT CASE WHEN r.termek_ar + IFNULL(r.modosito_osszeg,0) != 0 THEN " +
                    "(  r.termek_ar + IFNULL(r.modosito_osszeg ,0)) / (SELECT SUM(r3.termek_ar + IFNULL(r3.modosito_osszeg ,0 )) " +
                    " FROM rendeles r3 WHERE r3.rendelesid != r3.menu_id AND r3.menu_id = r.menu_id) ELSE 0 end) as kedvezmeny, " +
                    discountColumns("r2", "r2.fizetve") + ", hazhoz_tipus " +
                    " FROM rendeles r JOIN rendeles r2 ON r.menu_id = r2.rendelesid JOIN termek t ON t.termekid = r.termek_id " +
                    "JOIN afa a ON a.afaid = t.afa_id " +
                    " JOIN termek t2 ON t2.termekid = r2.termek_id JOIN asztal_rendeles ar ON r.asztal_rendeles_id = ar.asztalrendelesid " +
                    " JOIN fizoszasz ON ar.asztalrendelesid = fizoszasz_asztalrendelesid " +
                    " LEFT JOIN vip_ugyfel v ON ar.vip_id = v.ugyfelid " +
                    " LEFT JOIN kedvezmeny_kategoria k1 ON k1.kedvezmeny_id = r.kedvezmeny_id AND k1.kategoria_id = t2.szulo " +
                    " LEFT JOIN kedvezmeny_kategoria k2 ON k2.kedvezmeny_id = ar.kedvezmeny_id and k2.kategoria_id = t2.szulo " +
                    " LEFT JOIN kedvezmeny_kategoria k3 ON k3.kedvezmeny_id = v.kedvezmeny and k3.kategoria_id = t2.szulo " +
                    " WHERE r.menu_id IS NOT NULL AND r.menu_id != r.rendelesid " +
                    "AND r2.fizetve IS NOT NULL AND r2.storno_id IS NULL AND " +
                    "((r2.kedvezmeny_osszeg IS NOT NULL AND r2.kedvezmeny_osszeg <> '') OR " +
                    " ar.kedvezmeny_id IS NOT NULL OR hazhoz_tipus IS NOT NULL OR " +
                    "r2.idoszakos_ar IS NOT NULL OR r2.kedvezmeny_id IS NOT NULL OR r2.kedvezmeny_kupon is not null OR " +
                    " ar.vip_id IS NOT NULL ) " +
                    "AND ar.astorno_id IS NULL ) t " +
                    ") t2 " +
                    " LEFT JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid" +
                    " WHERE t2.kedvezmeny_id is not null GROUP BY kedvezmeny_id, afa_nev ORDER BY kedv_nev, kedvezmeny_id, afa_nev"

            val q = ds.query(query)
            // Writes the grouped discount block; nothing is added when q is empty.
            discountBlock(rekord, penz, alappenzkerek, q, "Kedvezmény:")
        }

        // személyzeti fogyasztás ÁFA szerint és személyenként
        if (isSectionEnabled(flags, 4)) {

            // Section 4 covers szemelyzet-1 consumption per VAT name. Menu components get a share
            // of the head's paid value by list value, with 0.00000001 added to prices in the
            // divisor. Lines outside menus add their rounded paid value from nemfizoszasz2. Only
            // gross is summed in SQL; the VAT part is computed per row in Kotlin.
            query = "SELECT SUM(ar) AS ar, afa_id, afa_nev, afa_ertek FROM ( " +
                    " SELECT SUM(( SELECT fizetett_ar * termek_db * IFNULL(fizetve,0)/1000.0000 FROM rendeles r3 " +
                    "WHERE r3.menu_id = r.menu_id AND r3.menu_id = r3.rendelesid) " +
                    " * ((termek_ar + IFNULL(modosito_osszeg, 0)) * termek_db * IFNULL(fizetve,0)/1000.000) / ( " +
                    " SELECT SUM(( (termek_ar + 0.00000001) + IFNULL(modosito_osszeg,0)) * termek_db * IFNULL(fizetve,0)/1000.000)" +
                    " FROM rendeles r2 " +
                    " WHERE r2.menu_id = r.menu_id AND r2.menu_id <> r2.rendelesid)) AS ar, afa_id, " +
                    afaName(ds, "afa_nev", "IFNULL(rafaertek, afa_ertek)") +
                    " AS afa_nev, IFNULL(rafaertek, afa_ertek) AS afa_ertek " +
                    " FROM rendeles r JOIN nemfizoszasz ON asztal_rendeles_id = nemfizoszasz_asztalrendelesid" +
                    " JOIN termek ON termekid = termek_id JOIN afa ON afaid = afa_id " +
                    " WHERE fizetve IS NOT NULL AND r.menu_id IS NOT NULL AND r.menu_id <> r.rendelesid" +
                    " AND storno_id IS NULL GROUP BY afa_id, IFNULL(rafaertek, afa_ertek) " +
                    " UNION ALL " +
                    " SELECT SUM( ROUND( fizetett_ar * termek_db + 0.00000001 , " + alappenzkerek +
                    ")) AS ar, afa_id, " + afaName(ds, "afa_nev", "IFNULL(rafaertek, afa_ertek)") +
                    " AS afa_nev, IFNULL(rafaertek, afa_ertek) AS afa_ertek " +
                    " FROM rendeles JOIN nemfizoszasz2 ON asztal_rendeles_id = nemfizoszasz2_asztalrendelesid" +
                    " JOIN termek ON termekid = termek_id JOIN afa ON afaid = afa_id " +
                    " WHERE rendeles.menu_id IS NULL AND storno_id IS NULL " +
                    "GROUP BY afa_id, IFNULL(rafaertek, afa_ertek)" +
                    ") t GROUP BY afa_nev"

            var q = ds.query(query)
            if (q.isNotEmpty()) {

                addRow(rekord) { felkover = true; vonal = true }
                addRow(rekord) { vonal = true }
                var afaosszeg = 0.0
                var bruttoosszeg = 0.0
                for (w in q) {
                    val brutto = hu.ixsavan.fruitmobil.tableload.Math.Round(w.d("ar"), alappenzkerek)
                    // VAT share from the row's rate, rounded to alappenzkerek. For example, 1270
                    // at 27% gives 270.
                    val afa = hu.ixsavan.fruitmobil.tableload.Math.Round((1 - 1 / (1 + w.d("afa_ertek") / 100)) * brutto, alappenzkerek)
                    addRow(rekord) {
                        oszlop3a = App.ekezetconvert(w.s("afa_nev"))
                        oszlop3b = formatAmount(afa) + penz
                        oszlop3c = formatAmount(brutto) + penz
                    }
                    afaosszeg += afa
                    bruttoosszeg += brutto

                }
                // The total row is written only when some gross amount is positive.
                if (bruttoosszeg > 0.0) {
                    addRow(rekord) {
                        oszlop3b = formatAmount(afaosszeg) + penz
                        oszlop3c = formatAmount(bruttoosszeg) + penz
                        felkover = true
                    }
                }


                rekord.add(adminlisttype())

            }

            // Per person, this query gives the rounded paid value (ar) and list value (teljes_ar)
            // for each VIP id and VAT rate. It joins the person's totals tar and tteljes_ar from
            // subquery t. Ordering by tteljes_ar and then vip_id keeps each person's rows
            // together, which the header logic below relies on. The VAT name here uses afa_ertek
            // without the rafaertek override.
            query = "SELECT vip_szemely.nev AS nev, vip_id, " +
                    afaName(ds, "afa_nev", "afa_ertek") +
                    " AS afa_nev, IFNULL(SUM(ROUND( (termek_ar + IFNULL(modosito_osszeg,0)) * termek_db+ 0.00000001, " +
                    alappenzkerek + ")), 0) AS teljes_ar, " +
                    " IFNULL(SUM( ROUND(fizetett_ar * termek_db + 0.00000001, " + alappenzkerek + ")), 0) AS ar, " +
                    "IFNULL(tar, 0) as tar, IFNULL(tteljes_ar, 0) as tteljes_ar " +
                    " FROM rendeles JOIN nemfizoszasz ON asztal_rendeles_id = nemfizoszasz_asztalrendelesid" +
                    " JOIN termek ON termekid = termek_id " +
                    " JOIN asztal_rendeles ON asztalrendelesid = asztal_rendeles_id" +
                    " JOIN vip_ugyfel ON vip_id = ugyfelid" +
                    " JOIN vip_szemely ON szemelyid = szemely_id" +
                    " JOIN afa ON termek.afa_id = afaid " +
                    " JOIN ( SELECT vip_id AS tvipid, SUM(ROUND((termek_ar + IFNULL(modosito_osszeg,0) ) *termek_db + 0.00000001, " +
                    alappenzkerek + ")) AS tteljes_ar, " +
                    " SUM( ROUND(fizetett_ar * termek_db + 0.00000001, " + alappenzkerek + ") ) AS tar " +
                    " FROM rendeles JOIN nemfizoszasz2 ON asztal_rendeles_id = nemfizoszasz2_asztalrendelesid" +
                    " JOIN termek ON termekid = termek_id " +
                    " JOIN asztal_rendeles ON asztalrendelesid = asztal_rendeles_id" +
                    " JOIN vip_ugyfel ON vip_id = ugyfelid" +
                    " JOIN vip_szemely ON szemelyid = szemely_id" +
                    " JOIN afa ON termek.afa_id = afaid " +
                    " WHERE (rendeles.menu_id IS NULL OR rendeles.menu_id = rendeles.rendelesid) AND storno_id IS NULL " +
                    "GROUP BY vip_id) t ON t.tvipid = vip_id " +
                    " WHERE (rendeles.menu_id IS NULL OR rendeles.menu_id = rendeles.rendelesid) AND storno_id IS NULL " +
                    " GROUP BY vip_id, afaid, afa_ertek ORDER BY tteljes_ar DESC, vip_id DESC"

            q = ds.query(query)
            if (q.isNotEmpty()) {
                addRow(rekord) { felkover = true; vonal = true }
                var tar = 0.0
                var tteljes_ar = 0.0
                // -1 starts the tracker, so the first row opens a person header unless its vip_id
                // is -1. Each header shows tar, and tar and tteljes_ar are added once per person,
                // not once per VAT row.
                var oldvip = -1L
                for (w in q) {
                    val vip = w.d("vip_id").toLong()
                    if (oldvip != vip) {
                        addRow(rekord) {
                            oszlop2a = App.ekezetconvert(w.s("nev"))
                            oszlop2bb = formatAmount(roundPrice(alappenzkerek, w.d("tar"))) + penz
                        }
                        // NULL person totals are not added, although the header row above still
                        // prints roundPrice of the same column.
                        if (!w.nul("tar")) tar += hu.ixsavan.fruitmobil.tableload.Math.Round(w.d("tar"), alappenzkerek)
                        if (!w.nul("tteljes_ar")) tteljes_ar += hu.ixsavan.fruitmobil.tableload.Math.Round(w.d("tteljes_ar"), alappenzkerek)
                        oldvip = vip
                    }
                    // Indented VAT row with the paid value in column b and the list value in
                    // column c.
                    addRow(rekord) {
                        oszlop3a = App.ekezetconvert(w.s("afa_nev"))
                        oszlop3b = formatAmount(roundPrice(alappenzkerek, w.d("ar"))) + penz
                        oszlop3c = formatAmount(roundPrice(alappenzkerek, w.d("teljes_ar"))) + penz
                        margbal = 20
                    }
                }
                if (tteljes_ar > 0.0) {
                    addRow(rekord) {
                        oszlop3b = formatAmount(tar) + penz
                        oszlop3c = formatAmount(tteljes_ar) + penz
                        felkover = true
                    }
                }
                rekord.add(adminlisttype())
            }
        }

        // személyzeti kedvezmények típus szerint
        if (isSectionEnabled(flags, 3)) {
            // The staff discounts run under the same flag 3 and use the same selection over
            // nemfizoszasz orders. The sentinels differ: -1, -2 and -3 for the k4, k5 and k6
            // candidates and -4 as the fallback, with no delivery cases. Empty-string values also
            // count as absent here. kedvezmenyid is the id of the joined kedvezmeny table, so
            // sentinel rows arrive with it NULL and discountBlock groups them by kedv_nev.
            query = "SELECT kedvezmenyid, SUM(kedvezmeny) as kedvezmeny, " +
                    "afaid, afa_ertek, afa_nev, " +
                    " IFNULL(kedvezmeny_nev, (SELECT CASE WHEN kedvezmeny_id = -1 THEN 'idoszak' " +
                    "ELSE (CASE WHEN kedvezmeny_id = -2 THEN 'osszegszeru' " +
                    "ELSE (CASE WHEN kedvezmeny_id = -3 THEN 'Kupon' ELSE 'VIP' END) end) END)) as kedv_nev FROM  (" +
                    largestDiscount("IFNULL(k2kedv_id , IFNULL(k1kedv_id, -4))", "-1", "-2", "-3") +
                    " FROM (SELECT vip_id, " + afaName(ds, "afa_nev", "IFNULL(rafaertek, afa_ertek)") + " as afa_nev, " +
                    "afaid, IFNULL(rafaertek, afa_ertek) as afa_ertek, " +
                    " (termek_ar + IFNULL(modosito_osszeg , 0)) * termek_db - r.fizetett_ar * r.termek_db as kedvezmeny, " +
                    discountColumns("r", "fizetve") +
                    " FROM rendeles r JOIN termek t ON t.termekid = r.termek_id JOIN afa a ON a.afaid = t.afa_id " +
                    " JOIN asztal_rendeles ar ON r.asztal_rendeles_id = ar.asztalrendelesid" +
                    " JOIN nemfizoszasz2 ON ar.asztalrendelesid = nemfizoszasz2_asztalrendelesid " +
                    " LEFT JOIN vip_ugyfel v ON ar.vip_id = v.ugyfelid " +
                    " LEFT JOIN kedvezmeny_kategoria k1 ON k1.kedvezmeny_id = r.kedvezmeny_id AND k1.kategoria_id = t.szulo " +
                    " LEFT JOIN kedvezmeny_kategoria k2 ON k2.kedvezmeny_id = ar.kedvezmeny_id and k2.kategoria_id = t.szulo " +
                    " LEFT JOIN kedvezmeny_kategoria k3 ON k3.kedvezmeny_id = v.kedvezmeny and k3.kategoria_id = t.szulo " +
                    " WHERE r.menu_id IS NULL AND fizetve IS NOT NULL AND storno_id IS NULL AND " +
                    " ((r.kedvezmeny_osszeg IS NOT NULL AND r.kedvezmeny_osszeg <> '') OR " +
                    "(ar.kedvezmeny_id IS NOT NULL AND ar.kedvezmeny_id <> '') OR " +
                    "(r.kedvezmeny_kupon is not null) OR " +
                    " (r.idoszakos_ar IS NOT NULL AND r.idoszakos_ar <> '') OR " +
                    "(r.kedvezmeny_id IS NOT NULL AND r.kedvezmeny_id <> '') OR " +
                    "(ar.vip_id IS NOT NULL AND ar.vip_id <> '') ) " +
                    "AND (ar.astorno_id IS NULL OR ar.astorno_id = '') " +
                    " UNION ALL " +
                    " SELECT vip_id, " + afaName(ds, "afa_nev", "IFNULL(r.rafaertek, afa_ertek)") +
                    " as afa_nev, afaid, IFNULL(r.rafaertek, afa_ertek) as afa_ertek, " +
                    " ((r2.termek_ar + IFNULL(r2.modosito_osszeg, 0)) * r2.termek_db - r2.fizetett_ar * r2.termek_db ) * " +
                    "(SELECT CASE WHEN r.termek_ar + IFNULL(r.modosito_osszeg,0) != 0 THEN " +
                    "(  r.termek_ar + IFNULL(r.modosito_osszeg ,0)) / (SELECT SUM(r3.termek_ar + IFNULL(r3.modosito_osszeg ,0 )) " +
                    " FROM rendeles r3 WHERE r3.rendelesid != r3.menu_id AND r3.menu_id = r.menu_id) ELSE 0 end) as kedvezmeny, " +
                    discountColumns("r2", "r2.fizetve") +
                    " FROM rendeles r JOIN rendeles r2 ON r.menu_id = r2.rendelesid JOIN termek t ON t.termekid = r.termek_id " +
                    "JOIN afa a ON a.afaid = t.afa_id " +
                    " JOIN termek t2 ON t2.termekid = r2.termek_id JOIN asztal_rendeles ar ON r.asztal_rendeles_id = ar.asztalrendelesid " +
                    " JOIN nemfizoszasz ON ar.asztalrendelesid = nemfizoszasz_asztalrendelesid " +
                    " LEFT JOIN vip_ugyfel v ON ar.vip_id = v.ugyfelid " +
                    " LEFT JOIN kedvezmeny_kategoria k1 ON k1.kedvezmeny_id = r.kedvezmeny_id AND k1.kategoria_id = t2.szulo " +
                    " LEFT JOIN kedvezmeny_kategoria k2 ON k2.kedvezmeny_id = ar.kedvezmeny_id and k2.kategoria_id = t2.szulo " +
                    " LEFT JOIN kedvezmeny_kategoria k3 ON k3.kedvezmeny_id = v.kedvezmeny and k3.kategoria_id = t2.szulo " +
                    " WHERE r.menu_id IS NOT NULL AND r.menu_id != r.rendelesid AND " +
                    "r2.fizetve IS NOT NULL AND r2.storno_id IS NULL AND " +
                    "((r2.kedvezmeny_osszeg IS NOT NULL AND r2.kedvezmeny_osszeg <> '') OR " +
                    " (ar.kedvezmeny_id IS NOT NULL AND ar.kedvezmeny_id <> '') OR " +
                    "(r2.idoszakos_ar IS NOT NULL AND r2.idoszakos_ar <> '') OR " +
                    "(r2.kedvezmeny_id IS NOT NULL AND r2.kedvezmeny_id <> '') " +
                    "OR (r2.kedvezmeny_kupon is not null) OR " +
                    " (ar.vip_id IS NOT NULL AND ar.vip_id <> '') ) " +
                    "AND (ar.astorno_id IS NULL OR ar.astorno_id = '') ) t ) t2 " +
                    " LEFT JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid" +
                    " WHERE t2.kedvezmeny_id is not null GROUP BY kedvezmeny_id, afa_nev ORDER BY kedv_nev, kedvezmeny_id, afa_nev"

            val q = ds.query(query)
            // The title passed here decides the label of the final total in discountBlock.
            discountBlock(rekord, penz, alappenzkerek, q, "Személyzeti kedvezmény:")
        }

        // felszolgálónkénti összesítés
        var fejleckiirva = false
        // fejleckiirva, declared above, records whether section 7 printed its heading row, so
        // section 8 can skip its own.
        if (isSectionEnabled(flags, 7)) {
            // Drops this section's tables first, so the creations below start fresh.
            for (bt in listOf("osszfelut", "osszborra", "reszfelut", "fizetszerintarany", "fizetszerintaranyszerviz"))
                ds.droptemp(bt)

            // osszfelut
            ds.temptabla("osszfelut",
                "(`osszfelut_asztalrendelesid` bigint(20) NOT NULL, osszfelut DOUBLE," +
                        " PRIMARY KEY (`osszfelut_asztalrendelesid`))",
                "SELECT asztal_rendeles_id as osszfelut_asztalrendelesid, " +
                        "SUM(fizetett_ar * termek_db) AS osszfelut FROM fizoszasz " +
                        " JOIN rendeles ON fizoszasz_asztalrendelesid = asztal_rendeles_id" +
                        " WHERE storno_id IS NULL AND (menu_id is null OR menu_id = rendelesid) " +
                        " GROUP BY asztal_rendeles_id HAVING SUM(fizetett_ar * termek_db) > 0",
                "osszfelut_asztalrendelesid")

            // osszborra
            ds.temptabla("osszborra",
                "(`osszborra_asztalrendelesid` bigint(20) NOT NULL, osszborra DOUBLE," +
                        " PRIMARY KEY (`osszborra_asztalrendelesid`))",
                "SELECT asztal_rendeles_id as osszborra_asztalrendelesid, " +
                        "IFNULL(SUM(borravalo_osszeg * IFNULL(arfolyam, 1)), 0) AS osszborra FROM fizoszasz " +
                        " JOIN asztal_rendeles ON fizoszasz_asztalrendelesid = asztalrendelesid" +
                        " JOIN borravalo ON asztal_rendeles_id = asztalrendelesid " +
                        " LEFT JOIN munkanap_arfolyam ma ON ma.munkanap_id = asztal_rendeles.munkanap_id AND penznem = ma.fizetoeszkoz_id " +
                        " GROUP BY asztalrendelesid HAVING IFNULL(SUM(borravalo_osszeg * IFNULL(arfolyam, 1)), 0) > 0",
                "osszborra_asztalrendelesid")

            // reszfelut
            ds.temptabla("reszfelut",
                "(`reszfelut_asztalrendelesid` bigint(20) NOT NULL, reszfelut DOUBLE, " +
                        "reszfelut_user_id BIGINT(20) NOT NULL, PRIMARY KEY(`reszfelut_asztalrendelesid`, `reszfelut_user_id`))",
                "SELECT asztal_rendeles_id as reszfelut_asztalrendelesid, " +
                        "SUM(fizetett_ar * termek_db) AS reszfelut, rendeles.user_id AS reszfelut_user_id " +
                        "FROM fizoszasz  JOIN rendeles ON fizoszasz_asztalrendelesid = asztal_rendeles_id " +
                        "JOIN asztal_rendeles ON asztal_rendeles_id = asztalrendelesid " +
                        " WHERE storno_id IS NULL AND (menu_id is null OR menu_id = rendelesid) " +
                        "GROUP BY asztal_rendeles_id, rendeles.user_id HAVING SUM(fizetett_ar * termek_db) > 0",
                "reszfelut_asztalrendelesid, reszfelut_user_id")

            // fizetszerintarany
            ds.temptabla("fizetszerintarany",
                "(fsz_asztal_rendeles_id BIGINT(20) NOT NULL, farany DOUBLE, PRIMARY KEY(`fsz_asztal_rendeles_id`))",
                "SELECT sz_asztal_rendeles_id as fsz_asztal_rendeles_id, " +
                        "szamla_vegosszeg / SUM(ROUND(fizetett_ar * termek_db + 0.000001, " + alappenzkerek + ")) AS farany FROM " +
                        " fizszid JOIN rendeles_szamlak ON fizszid_szamlakid = szamlakid" +
                        " JOIN rendeles ON asztal_rendeles_id = sz_asztal_rendeles_id " +
                        " GROUP BY sz_asztal_rendeles_id HAVING SUM(ROUND(fizetett_ar * termek_db )) != 0",
                "fsz_asztal_rendeles_id")

            // fizetszerintaranyszerviz
            ds.temptabla("fizetszerintaranyszerviz",
                "(fsz_asztal_rendeles_idfsza BIGINT(20) NOT NULL, " +
                        "termekteljesosszeg DOUBLE NULL, szervizosszeg DOUBLE NULL, PRIMARY KEY(`fsz_asztal_rendeles_idfsza`))",
                "SELECT asztal_rendeles_id as fsz_asztal_rendeles_idfsza, " +
                        "IFNULL(SUM(ROUND(fizetett_ar * termek_db + 0.000001, " + alappenzkerek + ")), 0) as termekteljesosszeg, " +
                        "0.0 as szervizosszeg " +
                        " FROM fizoszasz JOIN rendeles ON fizoszasz_asztalrendelesid = asztal_rendeles_id " +
                        " WHERE storno_id IS NULL AND fizetett_ar IS NOT NULL AND (menu_id IS NULL OR menu_id = rendelesid) " +
                        "GROUP BY asztal_rendeles_id",
                "fsz_asztal_rendeles_idfsza")

            // The tables just built are used by the summary query below. osszfelut holds each
            // order's paid total and osszborra its tips in base currency, both only when positive.
            // reszfelut splits the paid total per user. fizetszerintarany holds the invoice total
            // divided by the rounded line total per order, skipping zero sums.
            // fizetszerintaranyszerviz holds the rounded line total, with szervizosszeg at 0.0
            // until the UPDATE fills it in.
            if (ds.mysql) {
                // The MySQL form is a multi-table UPDATE with a LEFT JOIN to the per-order type-1
                // sums. A zero line total becomes 0.00001, so the division in the summary never
                // divides by zero.
                query = "UPDATE fizetszerintaranyszerviz" +
                        " LEFT JOIN(" +
                        " SELECT SUM(szamla_afa_osszeg) AS szervizosszegg, szamla_afaasztalrendelesid " +
                        " FROM fizoszasz JOIN rendeles_szamlak_afa ON fizoszasz_asztalrendelesid = szamla_afaasztalrendelesid" +
                        " WHERE rendeles_szamlak_afa.szamla_afa_tipus = 1 " +
                        " GROUP BY rendeles_szamlak_afa.szamla_afaasztalrendelesid) t ON t.szamla_afaasztalrendelesid = fsz_asztal_rendeles_idfsza " +
                        " SET" +
                        " termekteljesosszeg = CASE WHEN termekteljesosszeg = 0 THEN 0.00001 ELSE termekteljesosszeg END," +
                        " szervizosszeg = IFNULL(szervizosszegg, 0)"
            } else {
                // The same update for the other dialect, written with a correlated subquery.
                query = "UPDATE fizetszerintaranyszerviz" +
                        " SET termekteljesosszeg = CASE WHEN termekteljesosszeg = 0 THEN 0.00001 ELSE termekteljesosszeg END, " +
                        " szervizosszeg = IFNULL((SELECT SUM(szamla_afa_osszeg) FROM rendeles_szamlak_afa WHERE szamla_afa_tipus = 1" +
                        " AND szamla_afaasztalrendelesid = fsz_asztal_rendeles_idfsza " +
                        " AND szamla_afaasztalrendelesid IN (" +
                        "SELECT fizoszasz_asztalrendelesid FROM fizoszasz)), 0)"
            }
            // The update must run before the summary query, which divides by termekteljesosszeg.
            ds.exec(query)

            // összesítés
            query = "SELECT user.nev, userid, IFNULL(felutve, 0) as felutve, " +
                    "IFNULL(bor_osszeg,0) + IFNULL(bor_osszeg2, 0) as bor_osszeg, IFNULL(szer_osszeg, 0) as szer_osszeg " +
                    "FROM user " +
                    " LEFT JOIN ( SELECT SUM(ROUND(fizetett_ar * termek_db + 0.0001, " + alappenzkerek + ") * IFNULL(farany, 1)) as felutve, " +
                    "rendeles.user_id AS user_id FROM fizoszasz4 " +
                    " JOIN rendeles ON fizoszasz4_asztalrendelesid = rendeles.asztal_rendeles_id LEFT JOIN fizetszerintarany " +
                    "ON fizetszerintarany.fsz_asztal_rendeles_id = rendeles.asztal_rendeles_id " +
                    " WHERE rendeles.storno_id IS NULL AND (rendeles.menu_id is null OR rendeles.menu_id = rendeles.rendelesid) " +
                    "GROUP BY rendeles.user_id) felut ON felut.user_id = userid " +
                    " LEFT JOIN ( SELECT SUM(osszborra * (reszfelut / osszfelut)) as bor_osszeg, reszfelut_user_id FROM osszborra " +
                    " JOIN reszfelut ON reszfelut_asztalrendelesid = osszborra_asztalrendelesid " +
                    "JOIN osszfelut ON osszfelut_asztalrendelesid = osszborra_asztalrendelesid " +
                    " GROUP BY reszfelut_user_id ) bor1 ON bor1.reszfelut_user_id = userid " +
                    " LEFT JOIN (SELECT SUM(borravalo_osszeg * IFNULL(arfolyam, 1)) as bor_osszeg2, b.user_id FROM asztal_rendeles " +
                    " JOIN fizoszasz3 ON fizoszasz3_asztalrendelesid = asztalrendelesid" +
                    " LEFT JOIN rendeles ON rendeles.asztal_rendeles_id = asztalrendelesid " +
                    " JOIN borravalo b ON b.asztal_rendeles_id = asztalrendelesid " +
                    " LEFT JOIN munkanap_arfolyam ma on ma.munkanap_id = asztal_rendeles.munkanap_id AND b.penznem = ma.fizetoeszkoz_id " +
                    " WHERE rendeles.rendelesid IS NULL GROUP BY b.user_id) bor2 ON bor2.user_id = userid " +
                    " LEFT JOIN (SELECT rendeles.rend_user_id AS user_id, SUM(szervizosszeg* ROUND(fizetett_ar * termek_db + 0.000001, " + alappenzkerek + ") / termekteljesosszeg) AS szer_osszeg " +
                    " FROM fizoszasz2 JOIN rendeles ON asztal_rendeles_id = fizoszasz2_asztalrendelesid " +
                    " JOIN fizetszerintaranyszerviz ON rendeles.asztal_rendeles_id = fsz_asztal_rendeles_idfsza " +
                    " WHERE szervizosszeg != 0 AND storno_id IS NULL AND (menu_id IS NULL OR menu_id = rendelesid) GROUP BY rend_user_id) szer " +
                    "ON szer.user_id = userid " +
                    " WHERE (szer_osszeg is not null OR bor_osszeg is not null OR bor_osszeg2 is not null or felutve is not null) " +
                    "ORDER BY felutve DESC"
            // Per user, felutve is the rounded line value times farany, which defaults to 1,
            // scaling line values to what was invoiced: lines of 10000 with an invoice of 9000
            // give 0.9. bor_osszeg splits each order's tips by the user's share: a 1000 tip on a
            // 10000 order where the user's lines are 6000 gives 600. Tips of orders with no lines
            // go to the tip's own user. szer_osszeg gives each line its share of the order's
            // type-1 amount, so 500 x 2000/10000 = 100, credited to rend_user_id.
            val q = ds.query(query)
            if (q.isNotEmpty()) {
                addRow(rekord) { felkover = true; vonal = true }
                addRow(rekord) { vonal = true }
                addRow(rekord) { vonal = true }
                for (w in q) {
                    // Only the type-1 share is rounded here; the other two columns are rounded
                    // inside the row through roundPrice.
                    val sz = hu.ixsavan.fruitmobil.tableload.Math.Round(w.d("szer_osszeg"), alappenzkerek)

                    addRow(rekord) { oszlop2a = App.ekezetconvert(w.s("nev")) }
                    addRow(rekord) {
                        oszlop3a = formatAmount(roundPrice(alappenzkerek, w.d("felutve"))) + penz
                        oszlop3b = formatAmount(roundPrice(alappenzkerek, w.d("bor_osszeg"))) + penz
                        oszlop3c = formatAmount(sz) + penz
                    }
                }
                rekord.add(adminlisttype())
                fejleckiirva = true
            }
        }


        // számlák felhasználónként
        if (isSectionEnabled(flags, 8)) {
            // Section 8, per user, lists invoice totals of fizszid, type-1 amounts of non-zero
            // fizszid4 invoices, and fizszid2 tips at the workday rate. It keeps users with any
            // non-zero value, largest invoice total first.
            query = "SELECT user.nev, IFNULL(szamlaar, 0) as ar, IFNULL(szervizdij, 0) as szervizdij, IFNULL(borravalo, 0) as borravalo" +
                    " FROM user " +
                    " LEFT JOIN (" +
                    "SELECT IFNULL(SUM(szamla_afa_osszeg), 0) AS szervizdij, user_id FROM fizszid4" +
                    " JOIN rendeles_szamlak ON fizszid4_szamlakid = szamlakid " +
                    " JOIN rendeles_szamlak_afa ON szamla_afaszamlakid = szamlakid AND szamla_afa_tipus = 1" +
                    " WHERE szamla_vegosszeg != 0 GROUP BY rendeles_szamlak.user_id) t3 ON t3.user_id = user.userid " +
                    " LEFT JOIN (SELECT SUM(szamla_vegosszeg) as szamlaar, rendeles_szamlak.user_id FROM rendeles_szamlak " +
                    "JOIN fizszid ON fizszid_szamlakid = szamlakid " +
                    " JOIN user u ON u.userid = rendeles_szamlak.user_id" +
                    " GROUP BY userid ) t4 ON t4.user_id = user.userid " +
                    " LEFT JOIN (select SUM(borravalo.borravalo_osszeg * IFNULL( munkanap_arfolyam.arfolyam , 1)) as borravalo," +
                    " borravalo.user_id from rendeles_szamlak " +
                    " JOIN fizszid2 ON fizszid2_szamlakid = szamlakid" +
                    " JOIN borravalo on szamlak_id = szamlakid " +
                    " LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.fizetoeszkoz_id = borravalo.penznem AND munkanap_arfolyam.munkanap_id = rendeles_szamlak.munkanap_id " +
                    " GROUP by borravalo.user_id) t7 ON t7.user_id = user.userid " +
                    " WHERE (IFNULL(szamlaar, 0) != 0 OR IFNULL(szervizdij, 0) != 0 OR IFNULL(borravalo, 0) != 0) " +
                    "ORDER BY szamlaar desc"
            val q = ds.query(query)
            if (q.isNotEmpty()) {
                // The bold heading row is skipped when section 7 already printed one.
                if (!fejleckiirva) addRow(rekord) { felkover = true; vonal = true }
                addRow(rekord) { vonal = true }
                addRow(rekord) { vonal = true }
            }
            for (w in q) {
                addRow(rekord) { oszlop2a = App.ekezetconvert(w.s("nev")) }
                addRow(rekord) {
                    oszlop3a = formatAmount(roundPrice(alappenzkerek, w.d("ar"))) + penz
                    oszlop3b = formatAmount(roundPrice(alappenzkerek, w.d("szervizdij"))) + penz
                    oszlop3c = formatAmount(roundPrice(alappenzkerek, w.d("borravalo"))) + penz
                }
            }
            // This empty row is added even when no user qualified.
            rekord.add(adminlisttype())

        }

        // házhozszállítás
        if ((isSectionEnabled(flags, 11) || flags.length < 12) && b.ertek("hazhozszallitas") == "1") {
            // The delivery section runs when flag 11 is 1 or the flag string is shorter than 12,
            // and the hazhozszallitas setting is "1". It starts with per-hazhoz_tipus totals of
            // fizoszasz invoices at helyszin_id 16, the id added to helyszintotal at the start.
            var wolt = 0.0
            var telefon = 0.0
            var netpincer = 0.0
            var honlap = 0.0
            // The aggregate query returns a single row; the loop just reads it, leaving NULL sums
            // at 0.0.
            for (sor in ds.query(
                "SELECT SUM(CASE WHEN hazhoz_tipus is null THEN szamla_vegosszeg ELSE 0 END) AS telefon, " +
                        " SUM(CASE WHEN hazhoz_tipus = 1 OR hazhoz_tipus = 4 THEN szamla_vegosszeg ELSE 0 END) AS netpincer, " +
                        " SUM(CASE WHEN hazhoz_tipus = 2 OR hazhoz_tipus = 3 THEN szamla_vegosszeg ELSE 0 END) AS wolt, " +
                        " SUM(CASE WHEN hazhoz_tipus = 5 THEN szamla_vegosszeg ELSE 0 END) AS honlap, " +
                        " SUM(CASE WHEN hazhoz_tipus = 10 THEN szamla_vegosszeg ELSE 0 END) AS kiosk, " +
                        " SUM(CASE WHEN hazhoz_tipus = 11 THEN szamla_vegosszeg ELSE 0 END) AS brandapp " +
                        " FROM asztal_rendeles" +
                        " JOIN fizoszasz ON fizoszasz_asztalrendelesid = asztalrendelesid" +
                        " JOIN rendeles_szamlak ON sz_asztal_rendeles_id = asztalrendelesid " +
                        " WHERE rendeles_szamlak.helyszin_id = 16"
            )) {
                if (!sor.nul("telefon")) telefon = sor.d("telefon")
                if (!sor.nul("wolt")) wolt = sor.d("wolt")
                if (!sor.nul("netpincer")) netpincer = sor.d("netpincer")
                if (!sor.nul("honlap")) honlap = sor.d("honlap")
            }

            // The channel block appears only when some channel is positive. Its total adds the
            // unrounded amounts, so it can differ from the sum of the rounded rows.
            if (telefon > 0.0 || wolt > 0.0 || netpincer > 0.0 || honlap > 0.0) {
                addRow(rekord) { felkover = true; vonal = true }

                var ossz = 0.0
                for ((nev, amount) in listOf(Pair("Telefon:", telefon), Pair("Foodora:", netpincer), Pair("Wolt:", wolt), Pair("Honlap:", honlap))) {
                    if (amount > 0.0) {
                        addRow(rekord) {
                            oszlop2a = nev
                            oszlop2bb = formatAmount(roundPrice(alappenzkerek, amount)) + penz
                        }
                        ossz += amount
                    }
                }

                addRow(rekord) { oszlop2bb = formatAmount(ossz) + penz; felkover = true }
                rekord.add(adminlisttype())
            }


            // The courier block header is written whether or not any courier row follows.
            addRow(rekord) { felkover = true; vonal = true }
            addRow(rekord) { vonal = true }

            query = "SELECT hazhoz_futar.futarid, hazhoz_futar.futarnev, T.hosszunev, IFNULL(T.darab, 0) as darab, " +
                    "T.rovidnev, T.futardij, IFNULL(T.szamla_vegosszeg, 0) as osszeg, " +
                    " IFNULL(T.leadoba, 0) as leadoba, IFNULL(T.leado, 0) as leado, IFNULL(rovancs, 0) as rovancs FROM hazhoz_futar " +
                    " LEFT JOIN ( SELECT hosszunev, hazhoz_futardijlead, SUM(IFNULL(szamla_vegosszeg, 0)) as szamla_vegosszeg, " +
                    "SUM(IFNULL(hazhoz_futardij, 0)) as futardij, " +
                    " SUM(CASE WHEN IFNULL(fizetoeszkoz.leadoba, 0) = 1 THEN szamla_vegosszeg ELSE 0 END " +
                    "- CASE WHEN IFNULL(hazhoz_futardijlead, 0) = 1 THEN 0 ELSE IFNULL(hazhoz_futardij, 0) END) as leado, " +
                    " COUNT(*) AS darab, " +
                    "rovidnev, IFNULL(fizetoeszkoz.leadoba, 0) AS leadoba, " +
                    "hazhoz_futar.futarnev AS futarnev, hazhoz_futar.futarid AS futarid " +
                    " FROM rendeles_szamlak " +
                    "JOIN asztal_rendeles_szamlak ON szamlakid = x_rendeles_szamlak_id " +
                    "JOIN asztal_rendeles ON x_asztal_rendeles_id = asztalrendelesid " +
                    " JOIN hazhoz_futar ON hazhoz_futar.futarid = hazhozfutar_id " +
                    "JOIN rendeles_kifizetes ON rendeles_kifizetes.asztal_rendeles_id = asztalrendelesid " +
                    " JOIN fizetoeszkoz ON fizetoeszkozid = rendeles_kifizetes.penznem " +
                    " WHERE asztal_rendeles.munkanap_id IN (" + idoszak + ") " +
                    "AND asztal_rendeles.status = 2 GROUP BY fizetoeszkozid, hazhoz_futar.futarid) T ON T.futarid = hazhoz_futar.futarid " +
                    " LEFT JOIN (" +
                    "select SUM(osszeg) as rovancs, futar_id FROM hazhoz_futartranzakcio WHERE tipus = 2 " +
                    "AND hazhoz_futartranzakcio.ft_munkanap_id IN (" + idoszak + ") " +
                    " GROUP BY hazhoz_futartranzakcio.futar_id) T2 ON T2.futar_id = hazhoz_futar.futarid " +
                    " WHERE (IFNULL(T.szamla_vegosszeg, 0) != 0 OR IFNULL(T.futardij, 0) != 0 OR IFNULL(rovancs, 0) != 0 OR IFNULL(darab, 0) != 0) ORDER BY hazhoz_futar.futarnev, leadoba DESC"

            // The query above gives one row per courier and payment means for status-2 orders of
            // the period, with the count, invoice total, courier fees and leado. Per invoice,
            // leado is its total when the means has leadoba 1 (otherwise 0), minus the fee unless
            // hazhoz_futardijlead is 1. rovancs adds the courier's type-2 transactions. Rows are
            // ordered by courier name, with leadoba-1 means first.
            val q = ds.query(query)
            // oldfutar starts at -1, so the first row opens a courier. forgalom, hivas, rovanc and
            // the entry list collect one courier at a time.
            var oldfutar = -1L
            var forgalom = 0.0
            var hivas = 0.0
            var rovanc = 0.0
            val leadointezkedesek = arrayListOf<Pair<Double, String>>()

            for (futar in q) {
                val futarid: Long = futar.d("futarid").toLong()
                if (futarid != oldfutar) {
                    // The previous courier is closed only when its turnover is non-zero; otherwise
                    // its entries are discarded by clear() below.
                    if (forgalom != 0.0) {
                        courierClose(forgalom, hivas, leadointezkedesek, rovanc, penz, rekord)
                    }
                    addRow(rekord) { oszlop2a = App.ekezetconvert(futar.s("futarnev")); felkover = true }
                    // rovancs is the same on every row of a courier, so it is read from the first
                    // one.
                    rovanc = hu.ixsavan.fruitmobil.tableload.Math.Round(futar.d("rovancs"), alappenzkerek)
                    forgalom = 0.0
                    hivas = 0.0
                    leadointezkedesek.clear()
                    oldfutar = futarid
                }

                // hivas adds darab, the row count of each group, rounded to 2 decimals.
                val db = roundTo(futar.d("darab"), 2)
                hivas += db

                val pnem = futar.s("rovidnev")
                // Amounts are rounded to 0 decimals for the "Ft" means and to 2 decimals
                // otherwise.
                val pz: Int = if (pnem == "Ft") 0 else 2
                val osszeg = roundTo(futar.d("osszeg"), pz)
                forgalom += osszeg
                // futarnev holds the means' hosszunev, which labels the row and the entries below.
                val futarnev = App.ekezetconvert(futar.s("hosszunev"))

                addRow(rekord) {
                    oszlop3a2 = futarnev
                    oszlop3b2 = toText(osszeg) + " " + penz
                    oszlop3c2 = toText(db)
                }
                // For a means with leadoba 0, the collected amount is taken off as -osszeg. leado,
                // which is then just minus the fees, is added as a fee entry. For example, 3000
                // with a fee of 300 gives -3000 and -300.
                if (futar.s("leadoba") == "0") {
                    leadointezkedesek.add(Pair(osszeg * (-1), futarnev))
                    val leado = roundTo(futar.d("leado"), 2)
                    if (leado != 0.0) {
                        leadointezkedesek.add(Pair(leado, futarnev + " Futárdíj"))
                    }
                } else {
                    // For leadoba 1, leado already contains the invoice total, so leado - osszeg
                    // leaves only the fee part. For example, 5000 with a fee of 500 gives 4500 -
                    // 5000 = -500.
                    val leado = roundTo(futar.d("leado") - futar.d("osszeg"), 2)
                    if (leado != 0.0) {
                        leadointezkedesek.add(Pair(leado, futarnev + " Futárdíj"))
                    }
                }

            }
            // Closes the last courier and resets the bottom margin of its final row, which
            // courierClose set to 10.
            if (forgalom != 0.0) {
                courierClose(forgalom, hivas, leadointezkedesek, rovanc, penz, rekord)
                rekord.last().margalso = 0
            }

            rekord.add(adminlisttype())
        }

        // Gépenként összesítés
        if (isSectionEnabled(flags, 9)) {
            // Section 9, per machine, pairs every gep row with every helyszintotal row. Each pair
            // is left-joined to invoice sums (fizszid) and tips (fizszid2) per machine, location
            // and kiosk terminal, and to location totals of invoices (fizszid3) and tips
            // (fizszid4). A machine with a kiosk terminal is labelled gepid - terminal. Only pairs
            // with invoices or tips remain, ordered by location and then machine.
            query = "select " +
                    "helyszinid as helyszin_id, helyszinnev, " +
                    "CASE WHEN szamla.kiosk_terminal = '' THEN gepid ELSE " + ds.concat("gepid", "' - '", "szamla.kiosk_terminal") +
                    " END as gep_id, IFNULL(szamla, 0) + IFNULL( borravalozz, 0 )" +
                    " as ar,  IFNULL(pszamla, 0) as pultar, IFNULL(pborravalo, 0) as pultarbor" +
                    " FROM gep " +
                    "JOIN helyszintotal t " +
                    " LEFT JOIN (" +
                    "select sum(szamla_vegosszeg) as szamla, rendeles_szamlak.gep_id, rendeles_szamlak.helyszin_id, " +
                    "IFNULL(kiosk_terminal, '') as kiosk_terminal " +
                    "FROM rendeles_szamlak " +
                    " JOIN fizszid ON fizszid_szamlakid = szamlakid " +
                    "JOIN asztal_rendeles ON sz_asztal_rendeles_id = asztalrendelesid " +
                    " GROUP BY rendeles_szamlak.gep_id, rendeles_szamlak.helyszin_id, IFNULL(kiosk_terminal, '')) szamla " +
                    "ON szamla.gep_id = gepid AND szamla.helyszin_id = t.helyszinid " +
                    " LEFT JOIN (" +
                    "select SUM(borravalo.borravalo_osszeg * IFNULL(munkanap_arfolyam.arfolyam , 1)) as borravalozz, " +
                    "borravalo.gep_id, rendeles_szamlak.helyszin_id, IFNULL(kiosk_terminal, '') as kiosk_terminal from borravalo " +
                    " join rendeles_szamlak on szamlak_id = szamlakid " +
                    "JOIN fizszid2 ON fizszid2_szamlakid = szamlakid" +
                    " JOIN asztal_rendeles ON sz_asztal_rendeles_id = asztalrendelesid " +
                    " left join munkanap_arfolyam on rendeles_szamlak.munkanap_id = munkanap_arfolyam.munkanap_id " +
                    "and penznem = munkanap_arfolyam.fizetoeszkoz_id " +
                    " GROUP BY borravalo.gep_id, rendeles_szamlak.helyszin_id, IFNULL(kiosk_terminal, '') " +
                    ")" +
                    " bor ON bor.helyszin_id = t.helyszinid AND bor.gep_id = gepid AND bor.kiosk_terminal = szamla.kiosk_terminal " +
                    " LEFT JOIN (" +
                    "select sum(szamla_vegosszeg) as pszamla, helyszin_id FROM rendeles_szamlak " +
                    "JOIN fizszid3 ON fizszid3_szamlakid = szamlakid GROUP BY helyszin_id) pultszamla " +
                    "ON pultszamla.helyszin_id = t.helyszinid  LEFT JOIN (" +
                    "select SUM(borravalo.borravalo_osszeg * IFNULL(munkanap_arfolyam.arfolyam , 1)) as pborravalo, helyszin_id from borravalo " +
                    " join rendeles_szamlak on szamlak_id = szamlakid " +
                    "JOIN fizszid4 ON fizszid4_szamlakid = szamlakid " +
                    " left join munkanap_arfolyam on rendeles_szamlak.munkanap_id = munkanap_arfolyam.munkanap_id " +
                    "and penznem = munkanap_arfolyam.fizetoeszkoz_id " +
                    " GROUP BY helyszin_id ) " +
                    "borp ON borp.helyszin_id = t.helyszinid " +
                    " WHERE " +
                    "IFNULL(szamla, 0) != 0 OR IFNULL( borravalozz, 0 ) != 0 ORDER BY helyszinid, gepid, szamla.kiosk_terminal is null desc"
            val q = ds.query(query)
            if (q.isNotEmpty()) {
                addRow(rekord) { felkover = true; vonal = true }

                // On the first row of each location, a header shows the location's invoice total,
                // plus its tips when positive. Each machine row shows invoices plus tips.
                var oldheid = -1L
                for (w in q) {
                    val heid: Long = w.d("helyszin_id").toLong()
                    if (oldheid != heid) {
                        addRow(rekord) {
                            oszlop2a = App.ekezetconvert(w.s("helyszinnev"))
                            oszlop2bb = formatAmount(roundPrice(alappenzkerek, w.d("pultar"))) + penz
                        }
                        if (w.d("pultarbor") > 0.0) {
                            addRow(rekord) { oszlop2bb = formatAmount(roundPrice(alappenzkerek, w.d("pultarbor"))) + penz }
                        }
                        oldheid = heid
                    }
                    addRow(rekord) {
                        oszlop3a = w.s("gep_id")
                        oszlop3c = formatAmount(roundPrice(alappenzkerek, w.d("ar"))) + penz
                        margbal = 20
                    }
                }
                rekord.add(adminlisttype())
            }
        }

        // Emeletenként összesítés
        if (isSectionEnabled(flags, 10)) {
            // Section 10, per floor. Tables with asztal_id below -100 form group -1, other
            // negative ids form group -2, and the rest use asztal.emelet, so -150 gives -1 and -5
            // gives -2. Only status-2, non-stornoed orders and lines with fizetve = 1000 count,
            // grouped by floor and VAT name. These are joined to floor totals from fizoszasz2, and
            // NULL floors sort last through 9999.
            query = "SELECT * FROM ( " +
                    "select " +
                    "SUM(fizetett_ar * termek_db) as emeletosszeg, CASE WHEN asztal_id < -100 THEN -1 WHEN asztal_id < 0 THEN -2 ELSE emelet END as emelet, " +
                    "afa_nev, rafaertek" +
                    " FROM asztal_rendeles " +
                    " JOIN fizoszasz ON fizoszasz_asztalrendelesid = asztalrendelesid " +
                    "JOIN rendeles on asztal_rendeles_id = asztalrendelesid " +
                    "JOIN termek on termek_id = termekid " +
                    " JOIN afa on afaid = afa_id " +
                    "left join asztal on asztal_id = asztalid " +
                    " WHERE asztalrendelesid in ( select asztalrendelesid from asztal_rendeles ) " +
                    "AND astorno_id is null and storno_id is null and status = 2 AND fizetve = 1000 " +
                    " GROUP by CASE WHEN asztal_id < -100 THEN -1 WHEN asztal_id < 0 THEN -2 ELSE emelet END, afa_nev, rafaertek " +
                    "ORDER BY IFNULL(CASE WHEN asztal_id < -100 THEN -1 WHEN asztal_id < 0 THEN -2 ELSE emelet END, 9999), emeletosszeg DESC" +
                    ") t2 " +
                    " JOIN " +
                    "(select " +
                    "SUM(fizetett_ar * termek_db) as emeletfullosszeg, CASE WHEN asztal_id < -100 THEN -1 WHEN asztal_id < 0 THEN -2 ELSE emelet END as emelett" +
                    " FROM asztal_rendeles " +
                    " JOIN fizoszasz2 ON fizoszasz2_asztalrendelesid = asztalrendelesid " +
                    "join rendeles on asztal_rendeles_id = asztalrendelesid " +
                    "join termek on termek_id = termekid " +
                    " join afa on afaid = afa_id " +
                    "left join asztal on asztal_id = asztalid " +
                    " WHERE asztalrendelesid in (select asztalrendelesid from asztal_rendeles ) " +
                    "AND astorno_id is null and storno_id is null and status = 2 AND fizetve = 1000 " +
                    " GROUP by CASE WHEN asztal_id < -100 THEN -1 WHEN asztal_id < 0 THEN -2 ELSE emelet END) t ON t.emelett = t2.emelet"
            val q = ds.query(query)
            if (q.isNotEmpty()) {
                addRow(rekord) { felkover = true; vonal = true }
                // -100 starts the tracker so the first floor opens a header. Codes not listed in
                // the when below get an empty label.
                var oldemelet = (-100).toLong()
                for (w in q) {
                    val emelet: Long = w.d("emelet").toLong()
                    if (oldemelet != emelet) {
                        var emeletnev = ""
                        when (emelet) {
                            1.toLong() -> emeletnev = translate("Földszint")
                            2.toLong() -> emeletnev = translate("I. emelet")
                            3.toLong() -> emeletnev = translate("II. emelet")
                            4.toLong() -> emeletnev = translate("III. emelet")
                            5.toLong() -> emeletnev = translate("Kert")
                            -1.toLong() -> emeletnev = translate("Gyorsnyugta")
                            -2.toLong() -> emeletnev = translate("Házhozszállítás")
                        }
                        addRow(rekord) {
                            oszlop2a = emeletnev
                            // The floor header shows the floor total from the joined floor sums,
                            // which repeats on every row of that floor.
                            oszlop2bb = formatAmount(roundPrice(alappenzkerek, w.d("emeletfullosszeg"))) + penz
                        }
                        oldemelet = emelet
                    }
                    addRow(rekord) {
                        oszlop3a = App.ekezetconvert(w.s("afa_nev"))
                        oszlop3c = formatAmount(roundPrice(alappenzkerek, w.d("emeletosszeg"))) + penz
                        margbal = 20
                    }
                }

                rekord.add(adminlisttype())
            }
        }

        // Kategóriák szerinti összesítés
        if (isSectionEnabled(flags, 6)) {
            // Section 6 sums quantity and rounded paid value per product parent category for
            // oszasz orders. It names each row with the category and with its parent when one
            // exists, otherwise with the category again. Grouping and ordering go through
            // ds.kisbetu on the names, so rows of one main name fokat arrive together.
            query = "SELECT SUM(darab) as db, SUM(ar) as ar, k1.kategorianev as alkat, " +
                    "IFNULL(k2.kategorianev, k1.kategorianev) as fokat" +
                    " FROM ( " +
                    " SELECT SUM(termek_db) AS darab, " +
                    "SUM(ROUND(fizetett_ar* termek_db + 0.0001 , " + alappenzkerek + ")) AS ar, szulo " +
                    "FROM oszasz " +
                    " JOIN rendeles r ON r.asztal_rendeles_id = oszasz_asztalrendelesid" +
                    " JOIN termek ON termek_id = termekid  WHERE storno_id IS NULL AND r.fizetve IS NOT NULL AND " +
                    "(r.menu_id IS NULL OR r.menu_id = r.rendelesid) " +
                    "GROUP BY szulo) t " +
                    " JOIN kategoria k1 ON t.szulo = k1.kategoriaid " +
                    "LEFT JOIN kategoria k2 ON k1.kategoriaszulo = k2.kategoriaid " +
                    " GROUP BY " +
                    ds.kisbetu("IFNULL(k2.kategorianev, k1.kategorianev)") + ", " + ds.kisbetu("k1.kategorianev") +
                    " ORDER BY " + ds.kisbetu("IFNULL(k2.kategorianev, k1.kategorianev)") + ", " + ds.kisbetu("k1.kategorianev")
            val q = ds.query(query)
            if (q.isNotEmpty()) {
                addRow(rekord) { felkover = true; vonal = true }

                // oldfokat is the index of the current main-category header row. Its amount is
                // known only when the group ends, so it is written back into that row when the
                // next group starts and again after the loop. For example, sub-rows of 1000 and
                // 2000 give the header 3000.
                var oldfokat = -1
                var csoport = ""
                var fossz = 0.0
                for (w in q) {
                    if (csoport != w.s("fokat")) {
                        addRow(rekord) { oszlop2a = App.ekezetconvert(w.s("fokat")) }
                        if (oldfokat != -1) {
                            rekord[oldfokat].oszlop2bb = formatAmount(fossz) + penz
                        }
                        csoport = w.s("fokat")
                        oldfokat = rekord.size - 1
                        fossz = 0.0
                    }
                    val db: String = toText(roundTo(w.d("db"), 2))
                    val brut = hu.ixsavan.fruitmobil.tableload.Math.Round(w.d("ar"), alappenzkerek)
                    addRow(rekord) {
                        oszlop3a = App.ekezetconvert(w.s("alkat"))
                        oszlop3b = db
                        oszlop3c = formatAmount(brut) + penz
                        margbal = 20
                    }
                    fossz += brut
                }
                if (oldfokat != -1) {
                    rekord[oldfokat].oszlop2bb = formatAmount(fossz) + penz
                }

                rekord.add(adminlisttype())
            }

        }

        // Termékek, a beállított ÁFA azonosítókra szűrve
        if (isSectionEnabled(flags, 5)) {
            // Section 5 reads the second line of szum_nyomtat as comma-separated VAT ids, trimming
            // them and dropping empty parts. " 1, ,3" gives "1,3" and the filter WHERE afa_id IN
            // (1,3). With no second line or no ids, no filter is applied.
            var afaidlista = ""
            if (portskip.size > 1) {
                val parts = portskip[1].split(',')
                for (part in parts) {
                    val p = part.trim()
                    if (p != "") {
                        if (afaidlista != "") afaidlista += ','
                        afaidlista += p
                    }
                }
            }
            var feltetel = ""
            if (afaidlista != "") feltetel = " WHERE afa_id IN (" + afaidlista + ") "
            // Products are grouped per ter_ki_id with their rounded paid value, named as product
            // name plus unit, largest quantity first.
            query = "SELECT db, r.ar, " + ds.concat("termek_nev", "' '", "kiszerelesnev") + " as nev" +
                    " FROM (  " +
                    "SELECT SUM(termek_db) AS db, SUM(ROUND(fizetett_ar* termek_db + 0.0001, " + alappenzkerek + ")) AS ar, termek_nev, ter_ki_id, termek_id " +
                    "FROM oszasz " +
                    " JOIN rendeles r ON r.asztal_rendeles_id = oszasz_asztalrendelesid " +
                    " WHERE storno_id IS NULL AND r.fizetve IS NOT NULL AND (r.menu_id IS NULL OR r.menu_id = r.rendelesid)" +
                    " GROUP BY ter_ki_id ) r " +
                    " JOIN termek ter ON ter.termekid = r.termek_id " +
                    "JOIN termek_kiszereles tk ON tk.termekkiszerelesid = r.ter_ki_id " +
                    " JOIN kiszereles k ON tk.kiszereles_id = k.kiszerelesid " + feltetel + " ORDER BY db DESC"
            val q = ds.query(query)
            // Unlike the other sections, no empty row follows this list.
            if (q.isNotEmpty()) {
                addRow(rekord) { felkover = true; vonal = true }
                for (w in q) {
                    val db = toText(roundTo(w.d("db"), 2))
                    val ar = hu.ixsavan.fruitmobil.tableload.Math.Round(w.d("ar"), alappenzkerek)
                    addRow(rekord) {
                        oszlop3a = App.ekezetconvert(w.s("nev"))
                        oszlop3b = db
                        oszlop3c = formatAmount(ar) + penz
                    }
                }
            }
        }

        // Drops every temporary table before returning. If a query throws, this is skipped, and
        // the drop loop at the start removes the leftovers on the next run.
        for (bt in temptablak) ds.droptemp(bt)

        return rekord
    }

    // ******************* SEGÉD FÜGGVÉNYEK *******************

    private fun formatAmount(x: Double): String {
        // Every amount column passes through globals.szamformaz; the callers append the currency
        // suffix.
        return globals.szamformaz(x)
    }

    /**
     * Used for counts, rates and foreign amounts that are shown without formatAmount.
     */
    private fun toText(x: Double): String {
        return hu.ixsavan.fruitmobil.tableload.Math.ToString(x)
    }

    /**
     * Each call creates a fresh row, applies the builder and appends it, so later edits through
     * rekord.last() or an index change only that row.
     */
    private fun addRow(rekord: MutableList<adminlisttype>, atrend: adminlisttype.() -> Unit) {
        rekord.add(adminlisttype().apply { atrend() })
    }

    /**
     * Takes the decimal count first, the reverse of roundTo; both end in the same Math.Round call.
     */
    private fun roundPrice(kerekites: Int, ar: Double): Double {
        return hu.ixsavan.fruitmobil.tableload.Math.Round(ar, kerekites)
    }

    /**
     * Used with fixed digit counts, such as 2 for foreign amounts and counts, regardless of
     * alappenzkerek.
     */
    private fun roundTo(v: Double, digits: Int): Double {
        return hu.ixsavan.fruitmobil.tableload.Math.Round(v, digits)
    }

    private fun addEmptyRow(rekord: MutableList<adminlisttype>): Boolean {
        // Appends an empty row; the only caller ignores the Boolean from add.
        return rekord.add(adminlisttype())
    }

    private fun translate(v: String): String {
        // Display labels such as the floor names and the discount block title pass through
        // App.szava.
        return App.szava(v)
    }

    // a kapcsolósor idx-edik karaktere "1"-e
    private fun isSectionEnabled(flags: String, idx: Int): Boolean {
        // An index beyond the end of the string counts as off, and any character other than 1
        // means off.
        return flags.length > idx && flags.substring(idx, idx + 1) == "1"
    }

    // "név (xx%)" alakú ÁFA megnevezés SQL kifejezése
    private fun afaName(ds: adatforras, nev: String, afa: String): String =
        ds.concat(nev, "' ('", ds.szam(afa), "'%)'")

    /**
     * Writes one discount section: a title row, then for each discount a name row, indented VAT
     * rows with the VAT share and the discount, and a subtotal. adat must be ordered so that rows
     * of one discount are adjacent; both callers' queries sort by kedv_nev and id.
     */
    private fun discountBlock(
        rekord: MutableList<adminlisttype>,
        penz: String,
        alappenzkerek: Int,
        adat: List<Map<String, String>>,
        blokkcim: String,
    ) {
        // An empty result adds neither a title nor the closing empty row.
        if (adat.isEmpty()) return

        addRow(rekord) { oszlop1 = translate(blokkcim); vonal = true }

        // The trackers start at 0 and the empty name, so the first row opens a group unless its id
        // is 0, or, when it has no id, its name is empty.
        var oldid = 0L
        var oldkname = ""
        var kedvezmenyname: String
        var fokedvezmeny = 0.0
        var fokedvezmenyafa = 0.0

        for (q in adat) {
            // azonosító nélküli sorokat a kedvezmény neve csoportosítja
            if (if (q.nul("kedvezmenyid"))
                    (oldkname != q.s("kedv_nev"))
                else
                    (oldid != q.d("kedvezmenyid").toLong())
            ) {
                // Writes the finished group's subtotal, only when positive. Subtotals in the
                // middle of the block never carry the colon.
                if (fokedvezmeny > 0.0) {
                    discountTotal(fokedvezmenyafa, fokedvezmeny, penz, rekord, "Összesen")
                }
                kedvezmenyname = App.ekezetconvert(q.s("kedv_nev"))
                // Code names from the queries become display labels; other names, including real
                // discount names, pass through unchanged.
                when (kedvezmenyname) {
                    "idoszak" -> kedvezmenyname = "Időszakos"
                    "osszegszeru" -> kedvezmenyname = "Összegszerű"
                    "VIP" -> kedvezmenyname = "Személyzet"
                    "netpincer" -> kedvezmenyname = "Foodora"
                }
                addRow(rekord) { oszlop2a = kedvezmenyname }
                oldid = if (!q.nul("kedvezmenyid")) q.d("kedvezmenyid").toLong() else 0L
                oldkname = q.s("kedv_nev")
                fokedvezmeny = 0.0
                fokedvezmenyafa = 0.0
            }

            // VAT part of the discount; for example, 1270 at 27% gives 270. Both this and the
            // discount are rounded before being added to the subtotal.
            val afakedv = roundPrice(
                alappenzkerek,
                (1 - 1 / (1 + q.d("afa_ertek") / 100)) * q.d("kedvezmeny")
            )

            addRow(rekord) {
                oszlop3a = App.ekezetconvert(q.s("afa_nev"))
                oszlop3b = formatAmount(afakedv) + penz
                oszlop3c = formatAmount(roundPrice(alappenzkerek, q.d("kedvezmeny"))) + penz
                margbal = 20
            }

            fokedvezmeny += roundPrice(alappenzkerek, q.d("kedvezmeny"))
            fokedvezmenyafa += afakedv
        }

        // The last group's subtotal: the regular block labels it with a colon, the staff block
        // without one.
        if (fokedvezmeny > 0.0) {
            discountTotal(fokedvezmenyafa, fokedvezmeny, penz, rekord,
                if (blokkcim == "Kedvezmény:") "Összesen:" else "Összesen")
        }

        addEmptyRow(rekord)
    }

    private fun discountTotal(afakedv: Double, kedvezmeny: Double, penz: String, rekord: MutableList<adminlisttype>, osszesen: String) {
        // Bold, indented subtotal row with the VAT part in column b and the discount in column c.
        addRow(rekord) {
            oszlop3a = osszesen
            oszlop3b = formatAmount(afakedv) + penz
            oszlop3c = formatAmount(kedvezmeny) + penz
            felkover = true
            margbal = 20
        }
    }

    private fun discountColumns(table: String, elutve: String): String {
        // Builds the SQL columns for one line alias. k1 to k3 apply the category percentage of the
        // line's, the table order's and the customer's discount to list value x quantity x
        // elutve/1000, each with its id. k4 is list price minus idoszakos_ar, times quantity,
        // while k5 and k6 are kedvezmeny_osszeg and kedvezmeny_kupon. For example, 10% on price
        // 200, quantity 3 and fizetve 1000 gives k1kedv 60. The calling query must join k1, k2 and
        // k3.
        return " (IFNULL(k1.kedvezmeny_szazalek,0)/100.0) * ($table.termek_ar + " +
                "IFNULL($table.modosito_osszeg, 0)) * $table.termek_db * $elutve / 1000.0 as k1kedv, " +
                "k1.kedvezmeny_id as k1kedv_id, " +
                " (IFNULL(k2.kedvezmeny_szazalek,0)/100.0) * ($table.termek_ar + " +
                "IFNULL($table.modosito_osszeg, 0)) * $table.termek_db * $elutve / 1000.0 as k2kedv, " +
                "k2.kedvezmeny_id as k2kedv_id, " +
                " (IFNULL(k3.kedvezmeny_szazalek,0)/100.0) * ($table.termek_ar + " +
                "IFNULL($table.modosito_osszeg, 0)) * $table.termek_db * $elutve / 1000.0 as k3kedv, " +
                "k3.kedvezmeny_id as k3kedv_id, " +
                " ($table.termek_ar + IFNULL($table.modosito_osszeg, 0) - " +
                "IFNULL($table.idoszakos_ar, $table.termek_ar) -" +
                " IFNULL($table.modosito_osszeg, 0)) * $table.termek_db as k4kedv, " +
                " (IFNULL($table.kedvezmeny_osszeg,0)) AS k5kedv, " +
                "(IFNULL($table.kedvezmeny_kupon,0)) AS k6kedv"
    }

    // a hat kedvezményfajta közül a legnagyobb azonosítóját választja
    private fun largestDiscount(ker2: String, kit1: String, kit2: String, kit3: String): String {
        // The nested CASEs test k1 to k6 in order, each needing to be >= all the others, so on a
        // tie the earlier candidate wins: k1 = 0, k2 = 150, k3 = 150 chooses k2's id. k1 to k3
        // return their category ids and k4 to k6 return kit1 to kit3, while all six at zero return
        // ker2. A NULL candidate fails every comparison, which can leave the result NULL.
        return "SELECT CASE WHEN " +
                "k1kedv = 0 AND k2kedv = 0 AND k3kedv = 0 AND k4kedv = 0 AND k5kedv = 0 AND k6kedv = 0 " +
                "THEN " + ker2 +
                " ELSE " +
                " (SELECT CASE WHEN " +
                "(k1kedv>=k2kedv AND k1kedv>=k3kedv AND k1kedv >= k4kedv AND k1kedv >= k5kedv AND k1kedv >= k6kedv) " +
                "THEN k1kedv_id ELSE " +
                " (SELECT CASE WHEN " +
                "(k2kedv>=k1kedv AND k2kedv>=k3kedv AND k2kedv >= k4kedv AND k2kedv >= k5kedv AND k2kedv >= k6kedv) " +
                "THEN k2kedv_id ELSE " +
                " (SELECT CASE WHEN " +
                "(k3kedv>=k1kedv AND k3kedv>=k2kedv AND k3kedv >= k4kedv AND k3kedv >= k5kedv AND k3kedv >= k6kedv) " +
                "THEN k3kedv_id ELSE " +
                " (SELECT CASE WHEN " +
                "(k4kedv>=k1kedv AND k4kedv>=k2kedv AND k4kedv >= k3kedv AND k4kedv >= k5kedv AND k4kedv >= k6kedv) " +
                "THEN " + kit1 +
                " ELSE " +
                " (SELECT CASE WHEN " +
                "(k5kedv>=k1kedv AND k5kedv>=k2kedv AND k5kedv >= k3kedv AND k5kedv >= k4kedv AND k5kedv >= k6kedv) " +
                "THEN " + kit2 +
                " ELSE " +
                " (SELECT CASE WHEN " +
                "(k6kedv>=k1kedv AND k6kedv>=k2kedv AND k6kedv >= k3kedv AND k6kedv >= k4kedv AND k6kedv >= k5kedv) " +
                "THEN " + kit3 +
                " ELSE null end) " +
                "end) " +
                "end) " +
                "end) " +
                "end) " +
                "end) " +
                "end as kedvezmeny_id, " +
                "kedvezmeny, afaid, afa_ertek, afa_nev "
    }

    /**
     * Closes one courier with a Forgalom row for turnover and count, a Levétel row per entry, a
     * Rovancs row when rovanc is non-zero, and a bold Leadó row with what is left. For example,
     * turnover 8000 with entries -3000, -300 and -500 and a rovanc of 1000 leaves 3200.
     */
    private fun courierClose(
        forgalom: Double,
        hivas: Double,
        leadointezkedesek: ArrayList<Pair<Double, String>>,
        rovanc: Double,
        penz: String,
        rekord: MutableList<adminlisttype>,
    ) {
        // fosszeg starts from the turnover; entries are added with their sign and rovanc is
        // subtracted.
        var fosszeg = forgalom

        addRow(rekord) {
            oszlop3a2 = "Forgalom"
            oszlop3b2 = toText(forgalom) + " " + penz
            oszlop3c2 = toText(hivas)
            vonal = true
        }

        for ((odb, onev) in leadointezkedesek) {
            addRow(rekord) { oszlop2ad = "Levétel"; oszlop2bd = toText(odb) + " " + onev }
            fosszeg += odb
        }

        if (rovanc != 0.0) {
            addRow(rekord) { oszlop2ad = "Levétel"; oszlop2bd = toText(-1 * rovanc) + " " + penz + " Rovancs" }
            fosszeg -= rovanc
        }

        // margalso 10 adds space before the next courier; the caller resets it to 0 after the last
        // one.
        addRow(rekord) { oszlop2ad = "Leadó"; oszlop2bd = toText(fosszeg) + " " + penz; felkover = true; vonal = true; margalso = 10 }
    }
}
