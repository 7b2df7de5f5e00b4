/*
 * Reverses (stornos) a closed table order. It reads the order with its items, invoices, VAT rows,
 * payments, tips and VIP transactions, either from the local SQLite database or from the source
 * opened by adatforras. When the invoice came from a Prior Cash register or a TEYA card terminal,
 * it refunds there first, then builds negated copy rows that cross-reference the originals. insert
 * and update never touch the database; they queue parameterized statements in utasitasok, which
 * vegrehajt runs in one local transaction or sends through adminiras. New ids come from the
 * counters in globals.forgalommezok, which are written back to memory and to the szinkron table
 * after the rows are built.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import hu.ixsavan.fruitmobil.tableload.Math

/**
 * Each instance handles one order; helyi forces the local SQLite source and relaxes the terminal
 * and register checks in vegrehajt.
 */
class szamlastornomunka(
    private val ablak: FruitForm,
    private val asztalrendelesid: Long,
    private val szamlakid: Long,
    private val helyi: Boolean = false
) {
    /**
     * Set by vegrehajt from the type of the opened source before any row is queued, because insert
     * and update branch on it; ujrafelutes resets it to false since it always writes locally.
     */
    private var szerver = false

    /**
     * Filled in vegrehajt with the customer id of every reversed VIP transaction, so the caller
     * can read it after the call.
     */
    val vipugyfelek = HashSet<Long>()

    /**
     * One queued statement with positional ? placeholders; each value is a string or null, in
     * placeholder order.
     */
    class utasitas(val sql: String, val parameterek: List<String?>)

    /**
     * Statements are appended and later executed in exactly this order, so each negated row is
     * inserted before the original is updated to point at it.
     */
    private val utasitasok = ArrayList<utasitas>()

    private val helyioszlopok = HashMap<String, Set<String>>()

    /**
     * The returned source must be closed by the caller; both users close it in a finally block.
     */
    private fun forras(): adatforras =
        if (helyi) sqliteforras(adatbazis.kapcsolat()) else adatforras.megnyit()

    /**
     * Pre-check that returns null when the storno may go ahead, otherwise a message; an order
     * whose storno is already waiting in adminirasvarakozo is refused before any query runs.
     */
    fun ellenoriz(): String? {
        if (adminirasvarakozo.fuggo(asztalrendelesid))
            return App.szava("A számla stornója mentésre vár, a szerver elérésekor mentődik.")
        val forras = forras()
        try {
            // Both queries run in one kotegben batch, and results come back in list order, so
            // index 0 is the workday status and index 1 the count.
            val eredmenyek = forras.kotegben { f -> listOf(
                f.query("SELECT munkanap.status FROM asztal_rendeles JOIN munkanap " +
                    "ON munkanapid = asztal_rendeles.munkanap_id WHERE asztalrendelesid = '$asztalrendelesid'"),
                f.query("SELECT COUNT(*) AS darab FROM asztal_rendeles " +
                    "LEFT JOIN rendeles_szamlak ON asztal_rendeles.asztalrendelesid = rendeles_szamlak.sz_asztal_rendeles_id " +
                    "WHERE asztalrendelesid = '$asztalrendelesid' AND (astorno_id IS NOT NULL OR rendeles_szamlak.sstorno_id IS NOT NULL)"))
            }
            // A missing row reads as 0.0, so only a found workday with status 1 blocks the storno.
            if ((eredmenyek[0].firstOrNull()?.d("status") ?: 0.0).toInt() == 1)
                return App.szava("Zárt munkanapos számla nem stornózható!")
            // The count covers rows where the order or any of its linked invoices already carries
            // a storno id; any non-zero count refuses.
            if ((eredmenyek[1].firstOrNull()?.d("darab") ?: 0.0).toInt() != 0)
                return App.szava("")
            return null
        }
        finally { forras.close() }
    }

    /**
     * Returns null on success or when the order row is not found, a message when refused, an empty
     * string when a refund call fails, or a notice when the refund ran but saving to the server is
     * deferred; ujrafelut == 2 also reopens the order afterwards.
     */
    fun vegrehajt(ujrafelut: Int): String? {
        // The id counters are required, because every new row id is derived from them.
        val forgalommezok = globals.forgalommezok ?: return App.szava("Hiba történt!")
        val database = adatbazis.kapcsolat()

        val forras = forras()
        // Must be set before the first insert or update, since both read szerver when they build
        // their statement.
        szerver = forras is szerverforras

        // Subquery listing the invoice ids linked to this order; four of the following queries
        // reuse it.
        val szamlakidselect = "(SELECT x_rendeles_szamlak_id FROM asztal_rendeles_szamlak " +
            "WHERE x_asztal_rendeles_id = '$asztalrendelesid')"

        // All seven reads happen in one batch, and the source is closed right after; everything
        // below works only on these in-memory rows.
        val lekerdezesMatrix = try {
            // The rendeles ordering places each menu's main item (menu_id equal to its own id)
            // before its sub-items, which the main-menu tracking in the item loop depends on.
            forras.kotegben { f -> listOf(
                f.query("SELECT * FROM asztal_rendeles WHERE asztalrendelesid = '$asztalrendelesid'"),
                f.query("SELECT * FROM rendeles WHERE asztal_rendeles_id = '$asztalrendelesid' " +
                    "ORDER BY menu_id, menu_id = rendelesid DESC, rendelesid, rendelesido"),
                f.query("SELECT * FROM rendeles_szamlak WHERE szamlakid IN $szamlakidselect ORDER BY szamlakid"),
                f.query("SELECT * FROM rendeles_szamlak_afa WHERE szamla_afaszamlakid IN $szamlakidselect " +
                    "ORDER BY szamlakafaid"),
                f.query("SELECT * FROM rendeles_kifizetes WHERE szamlak_id IN $szamlakidselect ORDER BY rendkifid"),
                f.query("SELECT * FROM borravalo WHERE szamlak_id IN $szamlakidselect ORDER BY borravaloid"),
                f.query("SELECT * FROM vip_tranzakcio WHERE asztalrendeles_id = '$asztalrendelesid' " +
                    "AND osszeg IS NOT NULL ORDER BY tranzakcioid"))
            }
        }
        finally { forras.close() }
        val lekerdezes_asztal_rendeles = lekerdezesMatrix[0]
        val lekerdezes_rendeles = lekerdezesMatrix[1]
        val lekerdezes_rendeles_szamlak = lekerdezesMatrix[2]
        val lekerdezes_rendeles_szamlak_afa = lekerdezesMatrix[3]
        val lekerdezes_rendeles_kifizetes = lekerdezesMatrix[4]
        val lekerdezes_borravalo = lekerdezesMatrix[5]
        val lekerdezes_vip_tranzakcio = lekerdezesMatrix[6]

        if (lekerdezes_asztal_rendeles.isEmpty()) return null
        for (test in lekerdezes_asztal_rendeles)
            // Elvis binds tighter than !=, so this is (astorno_id ?: "") != "": an order that
            // already has a storno id is refused.
            if (test["astorno_id"] ?: "" != "")
                return App.szava("")

        for (test in lekerdezes_rendeles_szamlak)
            // Any invoice charged to a room number blocks the storno.
            if (test.s("roomnumber") != "") return App.szava("A szobára terhelt számla a telefonról nem stornózható.")

        for (test in lekerdezes_rendeles_szamlak) if (test.s("prior_tranzakcioszam").startsWith("")) {
            return App.szava("")
        }

        val beallitasok = App.beallitasok
        val penztartipus = beallitasok?.ertek("penztartipus") ?: ""

        // Prefers the invoice holding a Prior transaction number and falls back to the first
        // invoice; stornoeredetinyugta below is set only when such a register invoice exists.
        val szamlaszamlanal = lekerdezes_rendeles_szamlak.firstOrNull { it.s("prior_tranzakcioszam") != "" } ?: lekerdezes_rendeles_szamlak.firstOrNull()
        val stornoeredetinyugta = lekerdezes_rendeles_szamlak.firstOrNull { it.s("prior_tranzakcioszam") != "" }
        // a pénztárgépes számla csak a kiállító terminálon, beállított Prior Cash géppel stornózható
        if (stornoeredetinyugta != null) {
            // Falls back to this machine's gepid when the stored terminal is missing or not a
            // number, so the next check then passes.
            val terminal = stornoeredetinyugta.s("").toDoubleOrNull()?.toLong() ?: App.gepid
            if (!helyi && App.gepid != terminal)
                return App.szava("") + " " + terminal + App.szava(". terminálon stornózható")
            val vonalkodpenztarport = beallitasok?.ertek("vonalkodpenztarport") ?: ""
            // A register invoice can only be reversed when a register port is configured and
            // penztartipus is one of the four listed types.
            if (vonalkodpenztarport == "" || penztartipus !in setOf("3", "6", "11", "14"))
                return App.szava("A pénztárgépes számla ezen a gépen nem stornózható (nincs beállítva Prior Cash pénztárgép).")
        }
        var priorstornorendelesimafokszam: String? = null
        // igaz, ha a pénztárgépes vagy kártyás visszatérítés már megtörtént
        var visszateritve = false
        if (szamlaszamlanal != null && stornoeredetinyugta != null) {
            // The date argument is the first ten characters of datum with every non-digit dropped;
            // the result pairs a receipt number with a login.
            val tranzhely = priorcashkozos.priortranbont(szamlaszamlanal.s("prior_tranzakcioszam"), szamlaszamlanal.s("datum").take(10).filter { it.isDigit() })
            val storbizonylatszam = tranzhely.first
            val storlogin = tranzhely.second
            // Counts the '/' characters: "A/12/3" is 6 characters long and 4 without slashes, so
            // lastonosdarab is 2.
            val lastonosdarab = storbizonylatszam.length - storbizonylatszam.replace("/", "").length
            // No register refund is attempted for an empty part, a POSI_ receipt, or, in helyi
            // mode, a receipt number with at most one slash.
            if (storbizonylatszam != "" && storlogin != "" && !storbizonylatszam.startsWith("POSI_") && !(helyi && lastonosdarab <= 1)) {
                // Type 14 uses epriorcash, every other type priorcash; the item count is passed
                // along with the receipt and login.
                val priorstornotransz: prioreladasvalasztype =
                    if (penztartipus == "14") epriorcash.storno(storbizonylatszam, storlogin, null, lekerdezes_rendeles.size)
                    else priorcash.storno(storbizonylatszam, storlogin, null, lekerdezes_rendeles.size)
                // Success stores the register's new transaction number for the negated invoice;
                // any failure aborts with "", except in helyi mode where siker 2 lets the storno
                // continue without a refund.
                if (priorstornotransz.siker == 1) {
                    priorstornorendelesimafokszam = priorstornotransz.transzam
                    visszateritve = true
                }
                else if (!helyi || priorstornotransz.siker != 2) return ""
            }
        }

        // A card refund applies only to an invoice whose fp and hp transaction numbers both start
        // with TEYA.
        val stornoeredetinyugta2 = lekerdezes_rendeles_szamlak.firstOrNull { it.s("fp_tranzakcioszam").startsWith("TEYA") && it.s("hp_tranzakcioszam").startsWith("TEYA") }
        var fizetesmodkodszam: String? = null
        if (beallitasok?.pos_csatlakoztatva == true && stornoeredetinyugta2 != null) {
            // Only payments and tips with penznem equal to 1 are summed for the card refund.
            val fizetettkonyszorbfizetve = lekerdezes_rendeles_kifizetes.filter { it.d("penznem") == 1.0 }.map{it.d("rendkifiz_osszeg")}.sum()
            val hfizkonyszorbfizetve = lekerdezes_borravalo.filter { it.d("penznem") == 1.0 }.map{it.d("borravalo_osszeg")}.sum()
            if (fizetettkonyszorbfizetve + hfizkonyszorbfizetve > 0) {
                // The hp number is passed without its TEYA prefix; a null result aborts with ""
                // before any row is queued.
                fizetesmodkodszam = fizetesmodok.teyastorno(ablak, database, stornoeredetinyugta2.s("hp_tranzakcioszam").removePrefix("TEYA"), fizetettkonyszorbfizetve.toDouble(), hfizkonyszorbfizetve.toDouble())
                if (fizetesmodkodszam == null) return ""
                visszateritve = true
            }
            else fizetesmodkodszam = null
        }

        // Local snapshots of the id counters; each new row takes the pre-incremented value, and
        // the final values are written back after execution.
        val curasztalrend = forgalommezok.asztal_rendeles
        var currendel = forgalommezok.rendeles
        var currendelsz = forgalommezok.rendeles_szamlak
        var currendelszasztal = forgalommezok.asztal_rendeles_szamlak
        var currendelafa = forgalommezok.rendeles_szamlak_afa
        var currendelkifiz = forgalommezok.rendeles_kifizetes
        var currendelborrav = forgalommezok.borravalo
        val most = globals.curtime()

        // Every copied order row and every row linked to it use this single new order id.
        val currendelosztuj_asztal_rendeles = curasztalrend + 1
        for (sor in lekerdezes_asztal_rendeles) {
            // Copies the original row and replaces only the listed fields; amounts are negated
            // with neg, and astorno_id points back to the original order.
            val test = LinkedHashMap<String, String?>(sor)
            test["asztalrendelesid"] = currendelosztuj_asztal_rendeles.toString()
            test["elonyugta_nyomdb"] = null
            for (it in listOf("zaras_osszeg", "zaras_borravalo", "zaras_kedvezmeny", "")) {
                test[it] = neg(sor[it])
            }
            test[""] = App.gepid.toString()
            test["rendeles_user_id"] = globals.userid.toString()
            test["astorno_id"] = asztalrendelesid.toString()
            insert("", test)
        }
        update("", "astorno_id", currendelosztuj_asztal_rendeles.toString(), "asztalrendelesid", asztalrendelesid.toString())
        
        // Main-menu tracking: an item with null menu_id gets null, the main item points to its own
        // new id, and a sub-item inherits the last main item's new id; originals 7 (menu 7) and 8
        // (menu 7) become 101 and 102, both with menu 101.
        var currendelosztuj_rendeles_fomenu: Long? = null ; var currendelosztuj_rendeles: Long
        // Old item id to new item id, used to remap rkapcsid; only items already processed are in
        // the map, so a link to a later item becomes null.
        val rendelesid_osztuj_rendelesid_map = HashMap<String, Long>()
        for (test in lekerdezes_rendeles) {
            currendelosztuj_rendeles = ++currendel
            currendelosztuj_rendeles_fomenu = if (test["menu_id"] == null) null else if (test["menu_id"] == test["rendelesid"]) currendelosztuj_rendeles else currendelosztuj_rendeles_fomenu
            test["rendelesid"]?.let {rendelesid_osztuj_rendelesid_map[it] = currendelosztuj_rendeles}
            val test = LinkedHashMap<String, String?>(test)
            test["rendelesid"] = currendelosztuj_rendeles.toString()
            test[""] = currendelosztuj_asztal_rendeles.toString()
            // Quantity and paid price are negated, so the copy cancels the original item.
            test["termek_db"] = neg(test["termek_db"])
            test["fizetett_ar"] = neg(test["fizetett_ar"])
            test[""] = App.gepid.toString()
            test["menu_id"] = currendelosztuj_rendeles_fomenu?.toString()
            test["user_id"] = globals.userid.toString()
            test["rkapcsid"] = test["rkapcsid"]?.let {rendelesid_osztuj_rendelesid_map[it]}?.toString()
            insert("rendeles", test)
        }

        var currendelosztuj_rendeles_szamlak: Long
        // Maps each old invoice id to its new id, so payments and tips can be re-attached to the
        // negated invoice.
        val szamlakid_osztuj_rendelesid_map = HashMap<String, Long>()
        // New invoice ids in query order, printed at the end.
        val osztuj_rendeles_szamlakid_lista = ArrayList<Long>()
        for (sor in lekerdezes_rendeles_szamlak) {
            currendelosztuj_rendeles_szamlak = ++currendelsz
            val regiszamlakid = sor.s("szamlakid")
            szamlakid_osztuj_rendelesid_map[regiszamlakid] = currendelosztuj_rendeles_szamlak
            osztuj_rendeles_szamlakid_lista.add(currendelosztuj_rendeles_szamlak)
            val test = LinkedHashMap<String, String?>(sor)
            test["szamlakid"] = currendelosztuj_rendeles_szamlak.toString()
            test[""] = currendelosztuj_asztal_rendeles.toString()
            test[""] = when (sor[""]?.toDoubleOrNull()) { 10.0 -> "10"; else -> null }
            test["szamla_vegosszeg"] = neg(sor["szamla_vegosszeg"])
            test["szamla_kerekites"] = neg(sor["szamla_kerekites"])
            test[""] = App.gepid.toString()
            test["user_id"] = globals.userid.toString()
            test["datum"] = most
            test["helyszin_id"] = App.helyszin.toString()
            // Only the invoice that was refunded receives the new terminal or register transaction
            // number; every other copy gets null.
            test["fp_tranzakcioszam"] = if (stornoeredetinyugta2 != null && regiszamlakid == stornoeredetinyugta2.s("szamlakid")) fizetesmodkodszam else null
            test["prior_tranzakcioszam"] = if (szamlaszamlanal != null && regiszamlakid == szamlaszamlanal.s("szamlakid")) priorstornorendelesimafokszam else null
            // The copy's sstorno_id names the original, and the update two lines below points the
            // original at the copy, so the two invoices reference each other.
            test["sstorno_id"] = regiszamlakid
            if (sor.containsKey("")) test[""] = nyomtatkepneg(sor.s(""))
            // Fields 2, 3 and 4 (0-based) of each ~-separated piece of afabontas are negated;
            // asztalbontas negates only field 1 and becomes null when empty once \r is removed.
            if (sor.containsKey("afabontas")) test["afabontas"] = mezoneg(sor.s("afabontas"), '~', setOf(2, 3, 4))
            if (sor.containsKey("asztalbontas")) { val ab = sor.s("asztalbontas").replace("\r", ""); test["asztalbontas"] = if (ab == "") null else mezoneg(ab, '~', setOf(1)) }
            if (sor.containsKey("")) test[""] = vegosszneg(sor.s(""))
            insert("rendeles_szamlak", test)
            update("rendeles_szamlak", "sstorno_id", currendelosztuj_rendeles_szamlak.toString(), "szamlakid", regiszamlakid)

            // Each new invoice gets its own row in asztal_rendeles_szamlak, with an id from its
            // counter.
            currendelszasztal++
            insert("asztal_rendeles_szamlak", linkedMapOf(
                "asztrend_szamlak" to currendelszasztal.toString(),
                "" to currendelosztuj_asztal_rendeles.toString(),
                "x_rendeles_szamlak_id" to currendelosztuj_rendeles_szamlak.toString()))
            // Copies only the VAT rows of this invoice, giving them new ids and pointing them to
            // the new order and invoice.
            for (afa in lekerdezes_rendeles_szamlak_afa.filter { it.s("szamla_afaszamlakid") == regiszamlakid }) {
                val it = LinkedHashMap<String, String?>(afa)
                it["szamlakafaid"] = (++currendelafa).toString()
                it["szamla_afaasztalrendelesid"] = currendelosztuj_asztal_rendeles.toString()
                it["szamla_afaszamlakid"] = currendelosztuj_rendeles_szamlak.toString()
                it[""] = neg(afa[""])
                insert("rendeles_szamlak_afa", it)
            }
        }

        // Payments are copied invoice by invoice; szamlak_id is remapped to the new invoice, and
        // rstorno_id links copy and original in both directions.
        for (osztuj_rendeles in lekerdezes_rendeles_szamlak) {
            for (kifizetes in lekerdezes_rendeles_kifizetes.filter { it.s("szamlak_id") == osztuj_rendeles.s("szamlakid") }) {
                val it = LinkedHashMap<String, String?>(kifizetes)
                it["rendkifid"] = (++currendelkifiz).toString()
                it[""] = currendelosztuj_asztal_rendeles.toString()
                it["szamlak_id"] = szamlakid_osztuj_rendelesid_map[osztuj_rendeles.s("szamlakid")].toString()
                it["rstorno_id"] = kifizetes["rendkifid"]
                it["rendkifiz_osszeg"] = neg(kifizetes["rendkifiz_osszeg"])
                it[""] = App.gepid.toString()
                it["user_id"] = globals.userid.toString()
                it["rendeles_kifizetes_datum"] = most
                insert("rendeles_kifizetes", it)
                update("rendeles_kifizetes", "rstorno_id", currendelkifiz.toString(), "rendkifid", kifizetes.s("rendkifid"))
            }
        }

        // Tips follow the same pattern as payments, with bstorno_id as the cross-link.
        for (osztuj_rendeles in lekerdezes_rendeles_szamlak) {
            for (borravalo in lekerdezes_borravalo.filter { it.s("szamlak_id") == osztuj_rendeles.s("szamlakid") }) {
                val it = LinkedHashMap<String, String?>(borravalo)
                it["borravaloid"] = (++currendelborrav).toString()
                it[""] = currendelosztuj_asztal_rendeles.toString()
                it["szamlak_id"] = szamlakid_osztuj_rendelesid_map[osztuj_rendeles.s("szamlakid")].toString()
                it["bstorno_id"] = borravalo["borravaloid"]
                it["borravalo_osszeg"] = neg(borravalo["borravalo_osszeg"])
                it[""] = App.gepid.toString()
                it["user_id"] = globals.userid.toString()
                insert("borravalo", it)
                update("borravalo", "bstorno_id", currendelborrav.toString(), "borravaloid", borravalo.s("borravaloid"))
            }
        }

        // Stores the last id used in each table, so later ids continue from here.
        val updatestring = "UPDATE szinkron SET asztal_rendeles = '$currendelosztuj_asztal_rendeles', rendeles = '$currendel', rendeles_szamlak = '$currendelsz', " +
            "asztal_rendeles_szamlak = '$currendelszasztal', rendeles_szamlak_afa = '$currendelafa', rendeles_kifizetes = '$currendelkifiz', borravalo = '$currendelborrav'"
        // Locally, all queued statements and the counter update commit together or not at all; for
        // the server source only the counter update runs here and the statements are sent below.
        if (!szerver) {
            database.beginTransaction()
            try {
                for (it in utasitasok) database.execSQL(it.sql, it.parameterek.toTypedArray())
                database.execSQL(updatestring)
                database.setTransactionSuccessful()
            }
            finally { database.endTransaction() }
        }
        else database.execSQL(updatestring); forgalommezok.asztal_rendeles = currendelosztuj_asztal_rendeles; forgalommezok.rendeles = currendel; forgalommezok.rendeles_szamlak = currendelsz; forgalommezok.asztal_rendeles_szamlak = currendelszasztal
        forgalommezok.rendeles_szamlak_afa = currendelafa; forgalommezok.rendeles_kifizetes = currendelkifiz; forgalommezok.borravalo = currendelborrav
        var ret: String? = null
        if (szerver) {
            // If sending fails and nothing was refunded, the storno is reported as not done; after
            // a refund, the queue is saved under this order id for a later retry, which ellenoriz
            // detects.
            try { adminiras.kuld (utasitasok) }
            catch (t: Exception) {
                globals.hiba("szamlastorno adminiras: " + t.message + globals.stacktrace (t))
                if (!visszateritve)
                    return App.szava("A szerver nem érhető el, a számla nincs stornózva.") + "\n" + (t.message ?: "")
                adminirasvarakozo.ment(asztalrendelesid, utasitasok)
                ret = App.szava("A visszatérítés megtörtént, a stornó a szerver elérésekor mentődik.")
            }
        }

        // Each VIP transaction is reversed with its amount negated on the new order id, written
        // locally via App.tranzakcioinsert.
        for (test in lekerdezes_vip_tranzakcio) {
            val mtr = tranzakcioinserttype()
            mtr.ugyfel_id = test.d("").toLong()
            vipugyfelek.add(mtr.ugyfel_id)
            mtr.asztalrendeles_id = currendelosztuj_asztal_rendeles
            mtr.osszeg = -1 * test.d("osszeg")
            mtr.vt_penznem = test.d("vt_penznem").toLong()
            mtr.tranzakcio_tipus = test.d("tranzakcio_tipus").toInt()
            App.tranzakcioinsert(mtr, database)
        }

        // Reopening runs after the storno counters are written back, so its ids follow the storno
        // rows.
        if (ujrafelut == 2) ujrafelutes(database, lekerdezes_asztal_rendeles, lekerdezes_rendeles)

        // Each new invoice is printed separately; a print failure is only logged and does not stop
        // the others.
        for (sz in osztuj_rendeles_szamlakid_lista)
        try { (ablak as Activity).szamlanyomtatass("", sz, currendelosztuj_asztal_rendeles, 0, null) } catch (t: Exception) { globals.hiba(t.message + globals.stacktrace(t)) }

        return ret
    }

    /**
     * Creates a fresh open copy of the order and its items, with closing sums, payment fields and
     * storno links cleared; it clears the queue, forces local mode, runs its own transaction and
     * advances only the order and item counters.
     */
    private fun ujrafelutes(database: SQLiteDatabase, lekerdezes_asztal_rendeles: List<Map<String, String?>>, lekerdezes_rendeles: List<Map<String, String?>>) {
        val forgalommezok = globals.forgalommezok ?: return
        utasitasok.clear()
        szerver = false

        val curasztalrend = forgalommezok.asztal_rendeles; var currendel = forgalommezok.rendeles
        val currendelosztuj_asztal_rendeles = curasztalrend + 1

        for (test in lekerdezes_asztal_rendeles) {
            val test = LinkedHashMap<String, String?>(test)
            test["helyszin_id"] = App.helyszin.toString()
            test["asztalrendelesid"] = currendelosztuj_asztal_rendeles.toString()
            // Clears closing totals, status, storno link, end time and invoiced flag, so the copy
            // behaves as an open order.
            for (it in listOf("elonyugta_nyomdb", "zaras_osszeg", "zaras_borravalo", "zaras_kedvezmeny", "", "status", "", "astorno_id", "vegeido", "invoiced")) test[it] = null
            test[""] = App.gepid.toString()
            test[""] = App.ekezetconvert_vissza(App.szava("Stornó") + szamlakid)
            test[""] = globals.curtime()
            test["rendeles_user_id"] = globals.userid.toString()
            insert("", test)
        }

        var currendelosztuj_rendeles_szamla_fomenu: Long? = null ; var currendelosztuj_rendeles_szamla: Long
        val map = HashMap<String, Long>()
        for (test in lekerdezes_rendeles) {
            currendelosztuj_rendeles_szamla = ++currendel
            test["rendelesid"]?.let {map[it] = currendelosztuj_rendeles_szamla}
            // Same main-menu tracking as in vegrehajt, relying on the same item ordering.
            currendelosztuj_rendeles_szamla_fomenu = if (test["menu_id"] == null) null else if (test["menu_id"] == test["rendelesid"]) currendelosztuj_rendeles_szamla else currendelosztuj_rendeles_szamla_fomenu
            val test = LinkedHashMap<String, String?>(test)
            test["rendelesid"] = currendelosztuj_rendeles_szamla.toString()
            test[""] = currendelosztuj_asztal_rendeles.toString()
            // Items keep their original quantities but lose paid state and paid price.
            test["fizetve"] = null
            test["fizetett_ar"] = null
            test[""] = App.gepid.toString()
            test["user_id"] = globals.userid.toString()
            test["menu_id"] = currendelosztuj_rendeles_szamla_fomenu?.toString()
            test["rkapcsid"] = test["rkapcsid"]?.let {map[it]}?.toString()
            insert("rendeles", test)
        }

        database.beginTransaction()
        try {
            for (it in utasitasok) database.execSQL(it.sql, it.parameterek.toTypedArray())
            database.execSQL("UPDATE szinkron SET asztal_rendeles = '$currendelosztuj_asztal_rendeles', rendeles = '$currendel'")
            database.setTransactionSuccessful()
        }
        finally { database.endTransaction() }
        forgalommezok.asztal_rendeles = currendelosztuj_asztal_rendeles; forgalommezok.rendeles = currendel
    }

    /**
     * Builds a parameterized INSERT from the row's keys, dropping modo, syncfel and syncido;
     * locally it also drops every key not found among the table's columns (column 1 of table_info
     * is the name).
     */
    private fun insert(tabla: String, sor: Map<String, String?>) {
        // helyi adatbázisnál csak a táblában létező oszlopok kerülnek be
        val csakhelyiek = if (szerver) null else helyioszlopok.getOrPut(tabla) {
            val cursor = adatbazis.kapcsolat().rawQuery("PRAGMA table_info($tabla)", null)
            val oszlopok = HashSet<String>()
            cursor.use { while (it.moveToNext()) oszlopok.add(it.getString(1)) }
            oszlopok
        }
        val oszlopok = sor.keys.filter { it != "modo" && it != "syncfel" && it != "syncido" && (csakhelyiek == null || it in csakhelyiek) }
        val sql = "INSERT INTO $tabla (" + oszlopok.joinToString(", ") + ") VALUES (" + oszlopok.joinToString(", ") { "?" } + ")"
        utasitasok.add(utasitas(sql, oszlopok.map { sor[it] }))
    }

    /**
     * For the server source, modo is set to this machine's gepid; locally, syncfel maps 1 to 2 and
     * 3 to 4, keeps 2, 4 and NULL, and turns any other value to NULL because the CASE has no ELSE.
     */
    private fun update(tabla: String, mezo: String, ertek: String, idmezo: String, id: String) {
        if (szerver) utasitasok.add(utasitas("UPDATE $tabla SET modo = ?, $mezo = ? WHERE $idmezo = ?", listOf(App.gepid.toString(), ertek, id)))
        else utasitasok.add(utasitas("UPDATE $tabla SET syncfel = CASE WHEN syncfel = 2 THEN 2 " +
            "WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 " +
            "WHEN syncfel = 4 THEN 4 END, $mezo = ? WHERE $idmezo = ?", listOf(ertek, id)))
    }

    companion object {

        /**
         * Trims and accepts a decimal comma: " 1,5" gives 1.5; text that is not a number gives
         * null.
         */
        private fun szam(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()

        /**
         * Null stays null and non-numeric text is returned unchanged; "250" becomes -250 formatted
         * by Math.ToString.
         */
        fun neg(s: String?): String? = s?.let { szam(it)?.let { d -> Math.ToString(-d) } ?: it }

        /**
         * Within each piece, fields split by elvalaszto are negated when their 0-based index is in
         * mezok and they parse as numbers; with mezok {1}, "a~10~5" becomes "a~-10~5" up to the
         * Math.ToString format; pieces are rejoined with \r\n.
         */
        fun mezoneg(szoveg: String, elvalaszto: Char, mezok: Set<Int>): String {
            val sb = StringBuilder()
            for (sor in szoveg.replace("\r", "").split(*charArrayOf())) {
                if (sb.isNotEmpty()) sb.append("\r\n")
                val s = sor.split(elvalaszto).toMutableList()
                for (i in s.indices) if (i in mezok) szam(s[i])?.let { d -> s[i] = Math.ToString(-d) }
                sb.append(s.joinToString(elvalaszto.toString()))
            }
            return sb.toString()
        }

        /**
         * Negates field 1 of each piece, and field 3 only when field 1 is empty; fields are
         * rejoined with ~.
         */
        fun nyomtatkepneg(szoveg: String): String {
            val sb = StringBuilder()
            for (sor in szoveg.replace("\r", "").split(*charArrayOf())) {
                if (sb.isNotEmpty()) sb.append("\r\n")
                val t = sor.split(*charArrayOf()).toMutableList()
                if (t.size > 1 && t[1] != "") szam(t[1].replace("", ""))?.let { d -> t[1] = Math.ToString(-d) + "" }
                if (t.size > 3 && t[3] != "" && t[1] == "") szam(t[3])?.let { d -> t[3] = Math.ToString(-d) }
                sb.append(t.joinToString("~"))
            }
            return sb.toString()
        }

        /**
         * Only the first field of each piece is negated: a value containing the base currency
         * loses spaces and currency, is negated and gets App.alappenznem appended; a plain number
         * is simply negated; anything unparseable stays as it was.
         */
        fun vegosszneg(szoveg: String): String {
            val sb = StringBuilder()
            val valuta = App.alappenznem.replace(" ", "")
            for (sor in szoveg.replace("\r", "").split(*charArrayOf())) {
                if (sb.isNotEmpty()) sb.append("\r\n")
                val t = sor.split(*charArrayOf()).toMutableList()
                val v = t[0]
                t[0] = when {
                    v.indexOf('(') != -1 && v.indexOf("") != -1 -> szam(v.replace("(", "").replace(")", "").replace("", ""))?.let { "(" + Math.ToString(-it) + "" } ?: v
                    valuta != "" && v.indexOf(valuta) != -1 -> szam(v.replace(" ", "").replace(valuta, ""))?.let { Math.ToString(-it) + App.alappenznem } ?: v
                    else -> szam(v)?.let { Math.ToString(-it) } ?: v
                }
                sb.append(t.joinToString("|"))
            }
            return sb.toString()
        }
    }
}
