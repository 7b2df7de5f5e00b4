/*
 * Sends kitchen order slips to network receipt printers. The konyhanyomtato entry point moves the
 * work to a background thread, which loads the order lines to print, attaches modifier names, and
 * groups the lines into print tasks. Lines go first by this machine's printer profiles, then to
 * the category printer, then the default printer, then the cash register. Each printer task is
 * rendered to ESC/POS text by blokkszoveg, encoded by stringtoprinterformat and sent with a retry
 * prompt. Every task is logged to rendeles_blokk, and the successful lines are flagged as printed.
 * The retry prompt blocks on a latch that main-thread callbacks release, so printing never runs on
 * the UI thread.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

// Konyhai (és egyéb ESC/POS) nyomtatás: a nyomtatók kiválasztása nyomtatási profil szerint,
// a blokk összeállítása, küldés nyers TCP-n, sikertelen nyomtatásnál Újra/Tovább kérdés.
object konyhanyomtato {

    /**
     * A printer as printerbetolt reads it from the printer table; the defaults here apply only to
     * a freshly built instance, because printerbetolt overwrites every field.
     */
    class printertype {
        var printerid: Long = 0
        var printernev: String = ""
        /**
         * Only types 2, 3 and 4 are printed over TCP; konyhanyomtatohatter logs any other type and
         * skips it.
         */
        var tipus: Int = 2
        /**
         * A left margin counted in spaces; blokkszoveg prefixes every line with it and subtracts
         * it from the usable width.
         */
        var margo: Int = 0
        var ip: String = ""
        var port: Int = 9100
        /**
         * The number of blank lines fed before the slip header; vege_sor_szam does the same after
         * the closing rule, before the cut.
         */
        var eleje_sor_szam: Int = 0
        var vege_sor_szam: Int = 0
        /**
         * Characters per line; with the margin it sets the wrap widths in blokkszoveg.
         */
        var karakterszam: Int = 42
    }

    // egy nyomtatandó tétel (a pénztárgépes konyhai nyomtatás is ezt kapja)
    class termeknyomtatastype {
        var rendelesid: Long = 0
        var termekid: Long = 0
        var kategoriaid: Long = 0
        var fokat: Long = 0
        var printer_id: Long = 0
        /**
         * -1 means no course; the SQL maps NULL to -1, and blokkszoveg prints no course heading
         * for it.
         */
        var kor_szam: Int = -1
        /**
         * The seat number from szek_id; blokkszoveg uses it for guest headings when guest
         * splitting is on.
         */
        var vendeg: Int = 0
        /**
         * 1 for a line that belongs to a menu but is not the menu's own head row; such lines are
         * indented by two spaces.
         */
        var menu: Int = 0
        /**
         * Already formatted for printing, so blokkszoveg concatenates it as it is.
         */
        var darab: String = ""
        var nev: String = ""
        var kiszerelesnev: String = ""
        /**
         * Raw modifier text; only the first line's comma-separated ids are read, and only when
         * rendeles_modositok has no rows for this order line.
         */
        var modositok: String = ""
        var extra_modos: String = ""
        /**
         * The ready-to-print modifier lines that modositonevekbetolt fills; the list stays empty
         * when neither source yields a name.
         */
        var modositonevek: List<String> = listOf()
    }

    // egy nyomtatási feladat: egy nyomtató (vagy a pénztárgép, ha printer null) és a tételei
    private class feladattype(val printer: printertype?, val peldany: Int, val vendegbontas: Boolean) {
        /**
         * The lines of one task in query order; blokkszoveg's course and guest headings depend on
         * this order.
         */
        val tetelek = ArrayList<termeknyomtatastype>()
    }

    /**
     * One printer_sablon_tarsitas row joined to its template; the three id sets decide which order
     * lines go to printer_id.
     */
    private class profiltype(
        val printer_id: Long,
        val peldany: Int,
        val vendegbontas: Boolean,
        val termekek: Set<Long>,
        val fokategoriak: Set<Long>,
        val alkategoriak: Set<Long>
    )

    /**
     * A SET fragment for the printed-flag update: syncfel 1 becomes 2 and 3 becomes 4, while 2, 4
     * and NULL stay unchanged. Because the CASE has no ELSE, any other value becomes NULL.
     */
    private val syncfelcase = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

    /**
     * Null when the platform has no such charset; stringtoprinterformat then skips the encoder
     * step and writes characters up to 0xFF as single bytes.
     */
    private val ibm852: Charset? = try {
        Charset.forName("IBM852")
    } catch (_: Exception) {
        null
    }

    // a magyar ékezetes betűk kódja a 852-es kódlapon (ESC t 18)
    private val kodlap852 = hashMapOf(
        'á' to 0xA0, 'é' to 0x82, 'í' to 0xA1, 'ó' to 0xA2, 'ö' to 0x94, 'ő' to 0x8B, 'ú' to 0xA3, 'ü' to 0x81, 'ű' to 0xFB,
        'Á' to 0xB5, 'É' to 0x90, 'Í' to 0xD6, 'Ó' to 0xE0, 'Ö' to 0x99, 'Ő' to 0x8A, 'Ú' to 0xE9, 'Ü' to 0x9A, 'Ű' to 0xEB
    )

    // A szöveget legfeljebb szelesseg hosszú sorokra tördeli: sortörésnél új sor, szóköznél tör
    // (a szóköz elmarad), túl hosszú szót keményen vág.
    fun darabolas(szoveg: String, szelesseg: Int): Array<String> {
        // Widths below 1 are clamped to 1, so the hard cut always advances and the loop ends.
        val w = if (szelesseg < 1) 1 else szelesseg
        val ret = ArrayList<String>()
        // Carriage returns are dropped first, so CRLF and LF text give the same lines; an empty
        // input yields one empty line.
        for (sor in szoveg.replace("\r", "").split('\n')) {
            var maradek = sor
            while (maradek.length > w) {
                // Finds the last space at or before index w, so the cut part is at most w
                // characters long. For "alma korte" with w 6, the space at 4 gives "alma" and then
                // "korte".
                val vag = maradek.lastIndexOf(' ', w)
                // A space at index 0, or no space at all, falls to the hard cut: "abcdefgh" with w
                // 3 gives "abc", "def", "gh".
                if (vag > 0) {
                    ret.add(maradek.substring(0, vag))
                    maradek = maradek.substring(vag + 1)
                } else {
                    ret.add(maradek.substring(0, w))
                    maradek = maradek.substring(w)
                }
            }
            // The remainder is added even when empty, so a trailing newline produces a blank
            // printed line.
            ret.add(maradek)
        }
        return ret.toTypedArray()
    }

    // Szöveg → nyomtató bájtok: a betűk a 852-es kódlapra, a vezérlő (0-255 közötti, a kódlapon
    // nem szereplő) karakterek változatlan bájtként mennek át.
    fun stringtoprinterformat(szoveg: String): ByteArray {
        // Each character maps to at most a couple of bytes, so the initial size only avoids early
        // regrowth.
        val ki = java.io.ByteArrayOutputStream(szoveg.length + 16)
        val enc = ibm852?.newEncoder()
        for (c in szoveg) {
            // The explicit table wins over the charset encoder, so these letters always get the
            // listed bytes.
            val k = kodlap852[c]
            if (k != null) {
                ki.write(k)
            } else if (c.code < 0x80) {
                ki.write(c.code)
            } else if (enc != null && enc.canEncode(c)) {
                val b = c.toString().toByteArray(ibm852!!)
                ki.write(b, 0, b.size)
            } else if (c.code <= 0xFF) {
                ki.write(c.code)
            } else {
                ki.write('?'.code)
            }
        }
        return ki.toByteArray()
    }

    // nyers TCP küldés a nyomtató ip:port címére (alapértelmezett port 9100)
    fun tcpkuld(bytes: ByteArray, printer: printertype, copies: Int): Boolean {
        // A blank address fails at once, without a connection attempt or a log entry.
        if (printer.ip.trim() == "") return false
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(printer.ip.trim(), if (printer.port > 0) printer.port else 9100), 3000)
                // A read timeout of 5 seconds on the socket.
                s.soTimeout = 5000
                val out = s.getOutputStream()
                // Copies are sent back to back over one connection; a count below 1 still sends
                // one copy.
                for (i in 0 until maxOf(1, copies)) out.write(bytes)
                out.flush()
            }
            true
        } catch (e: Exception) {
            globals.hiba("tcpkuld: " + printer.printernev + " " + printer.ip + ":" + printer.port + " " + e.message)
            false
        }
    }

    // A bájtokat kinyomtatja; a UI szálról háttérszálon indítja. Sikertelenségnél Újra/Tovább kérdés.
    fun nyomtatas(ablak: Activity?, bytes: ByteArray, printer: printertype, copies: Int): Boolean {
        // The job built from the bytes, printer and copy count is what probalkozas reruns on each
        // retry.
        val munka = konyhanyomtatoNyomtatas(bytes, printer, copies)
        // On the UI thread the work moves to a new thread and true is returned at once, so the
        // caller never sees a failure from that path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread({
                try {
                    probalkozas(ablak, printer, munka)
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }, "nyomtatas").start()
            return true
        }
        // Off the UI thread the call blocks until the job succeeds or the user chooses Tovább.
        return probalkozas(ablak, printer, munka)
    }

    // Futtatja a nyomtatást; hibánál (ha van ablak) megkérdezi: Újra vagy Tovább. A kérdés 20
    // másodperc után magától újrapróbál. Csak háttérszálról hívható.
    private fun probalkozas(ablak: Activity?, printer: printertype, munka: () -> Boolean): Boolean {
        // Loops until success, a missing or closing window, or a Tovább answer; an Újra answer
        // starts the next pass.
        while (true) {
            if (munka()) return true
            // Without a usable window nobody can answer the prompt, so the failure is returned at
            // once.
            if (ablak == null || ablak.isFinishing || ablak.isDestroyed) return false
            val tovabb = Ref.BooleanRef()
            // Released by the answer handler or the countdown on the main thread; awaiting it on
            // the UI thread would block the callbacks that release it.
            val kesz = CountDownLatch(1)
            val ido = Ref.IntRef()
            // The starting value of the countdown; the callback posted below receives it together
            // with the latch, the dialog and the handler.
            ido.element = 20
            val ablakm = msg(
                ablak,
                App.szava("Sikertelen nyomtatás!") + "\n" + App.ekezetconvert(printer.printernev) + " (" + printer.ip + ")",
                msgtipus.UjraTovabb,
                valaszfv = konyhanyomtatoSikertelenValasz(tovabb, kesz)
            )
            ablakm.ShowDialog()
            val h = Handler(Looper.getMainLooper())
            // The first countdown tick runs on the main looper after one second.
            h.postDelayed(konyhanyomtatoSikertelenVisszaszamlalo(kesz, ido, ablakm, h), 1000)
            kesz.await()
            // The answer handler sets this flag; if the latch is released while it is still false,
            // the loop tries the job again.
            if (tovabb.element) return false
        }
    }

    // A rendelés még nem nyomtatott tételeit (rendeles.nyomt) kinyomtatja a nyomtatási profil
    // (printer_sablon, printer_sablon_tarsitas), a kategória nyomtatója (kategoria.printer_id) vagy
    // a pénztárgép szerint. rendelesids: vesszővel elválasztott rendelésazonosítók, üres: mind.
    // stornoblokk: a megadott tételek sztornó blokkja; kovkorblokk: a következő fogás kérése.
    fun konyhanyomtato(
        form: Activity?,
        asztalrendelesid: Long,
        rendelesids: String,
        stornoblokk: Boolean,
        kovkorblokk: Boolean,
        asztalnev: String?,
        hazhozszallitas: Boolean,
        asztal_id: Long,
        minkor: Int
    ): Boolean {
        // As in nyomtatas, a UI-thread call returns true before anything is printed.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread({
                konyhanyomtatohatter(form, asztalrendelesid, rendelesids, stornoblokk, kovkorblokk, asztalnev ?: "", hazhozszallitas, asztal_id, minkor)
            }, "konyhanyomtato").start()
            return true
        }
        return konyhanyomtatohatter(form, asztalrendelesid, rendelesids, stornoblokk, kovkorblokk, asztalnev ?: "", hazhozszallitas, asztal_id, minkor)
    }

    /**
     * Does the work on the current thread; it returns true only when every task succeeded, and
     * false on any exception.
     */
    private fun konyhanyomtatohatter(
        form: Activity?,
        asztalrendelesid: Long,
        rendelesids: String,
        stornoblokk: Boolean,
        kovkorblokk: Boolean,
        asztalnev0: String,
        hazhozszallitas: Boolean,
        asztal_id: Long,
        minkor: Int
    ): Boolean {
        // Declared outside the try so the catch can log the failing SQL text.
        var sql = ""
        try {
            val db = adatbazis.kapcsolat()
            // név nélkül hívva a valódi asztal nevét a blokk fejlécébe betöltjük
            val asztalnev = if (asztalnev0 == "" && asztal_id > 0)
                // The looked-up name is converted with App.ekezetconvert, like the other printed
                // texts.
                App.ekezetconvert(adatbazis.ExecuteScalar(db, "SELECT nev FROM asztal WHERE asztalid = ?", asztal_id))
            else asztalnev0
            val beall = App.beallitasok ?: FruitBeallitas()
            // Ids are parsed through Double, so "12, 13.0,x" yields 12 and 13, and entries that do
            // not parse are dropped.
            val idk = rendelesids.split(',').mapNotNull { it.trim().toDoubleOrNull()?.toLong() }
            // A storno slip needs explicit lines; without ids nothing is printed and the call
            // counts as a success.
            if (stornoblokk && idk.isEmpty()) return true

            val feltetel = StringBuilder("rendeles.asztal_rendeles_id = ?")
            val parameterek = ArrayList<Any?>()
            parameterek.add(asztalrendelesid)
            // NULL, an empty string and 0 all count as not cancelled.
            val nemstorno = " AND (rendeles.storno_id IS NULL OR rendeles.storno_id = '' OR rendeles.storno_id = 0)"
            // The next-course request selects the course's non-cancelled lines whether or not they
            // were printed. A normal slip takes the non-cancelled lines not yet printed, and a
            // storno slip applies neither filter, so it relies on the id list alone.
            if (kovkorblokk) {
                feltetel.append(nemstorno).append(" AND rendeles.kor_szam = ?")
                parameterek.add(minkor)
            } else if (!stornoblokk) {
                feltetel.append(nemstorno).append(" AND IFNULL(rendeles.nyomt, 0) = 0")
            }
            if (idk.isNotEmpty()) {
                // One placeholder per id keeps the values bound as parameters.
                feltetel.append(" AND rendeles.rendelesid IN (").append(idk.joinToString(",") { "?" }).append(")")
                parameterek.addAll(idk)
            }
            // The ORDER BY sorts lines by course, then seat, then time, and keeps each menu's
            // lines together under IFNULL(menu_id, rendelesid). blokkszoveg prints a heading only
            // when the course or guest changes, so it relies on this order.
            sql = "SELECT rendeles.rendelesid as rendelesid, IFNULL(rendeles.termek_id, 0) as termek_id, IFNULL(rendeles.termek_nev, '') as termek_nev, " +
                    " IFNULL(rendeles.termek_db, 0) as termek_db, IFNULL(rendeles.kor_szam, -1) as kor_szam, IFNULL(rendeles.szek_id, 0) as szek_id, " +
                    " rendeles.menu_id as menu_id, IFNULL(rendeles.modositok, '') as modositok, IFNULL(rendeles.extra_modos, '') as extra_modos, " +
                    " IFNULL(kiszereles.kiszerelesnev, '') as kiszerelesnev, IFNULL(termek.szulo, 0) as szulo, IFNULL(kategoria.kategoriaszulo, 0) as fokat, " +
                    " IFNULL(kategoria.printer_id, 0) as printer_id " +
                    " FROM rendeles LEFT JOIN termek ON termek.termekid = rendeles.termek_id " +
                    " LEFT JOIN kategoria ON kategoria.kategoriaid = termek.szulo " +
                    " LEFT JOIN termek_kiszereles ON termek_kiszereles.termekkiszerelesid = rendeles.ter_ki_id " +
                    " LEFT JOIN kiszereles ON kiszereles.kiszerelesid = termek_kiszereles.kiszereles_id " +
                    " WHERE " + feltetel +
                    " ORDER BY IFNULL(rendeles.kor_szam, -1), IFNULL(rendeles.szek_id, 0), rendeles.rendelesido, IFNULL(rendeles.menu_id, rendeles.rendelesid), rendeles.rendelesid"
            val tetelek = ArrayList<termeknyomtatastype>()
            adatbazis.ExecuteReader(db, sql, *parameterek.toTypedArray()).use { c ->
                while (c.moveToNext()) {
                    val t = termeknyomtatastype()
                    t.rendelesid = globals.ertekl(c, "rendelesid")
                    t.termekid = globals.ertekl(c, "termek_id")
                    t.kategoriaid = globals.ertekl(c, "szulo")
                    t.fokat = globals.ertekl(c, "fokat")
                    t.printer_id = globals.ertekl(c, "printer_id")
                    // Fields are parsed through Double, so a stored "2.0" becomes 2; a value that
                    // does not parse gives the same defaults as the IFNULLs.
                    t.kor_szam = (adatbazis.mezo(c, "kor_szam").toDoubleOrNull() ?: -1.0).toInt()
                    t.vendeg = (adatbazis.mezo(c, "szek_id").toDoubleOrNull() ?: 0.0).toInt()
                    val menu_id = adatbazis.mezo(c, "menu_id").toDoubleOrNull()?.toLong()
                    // a menü tételei (nem a menü fejsora) behúzva nyomtatódnak
                    t.menu = if (menu_id != null && menu_id != t.rendelesid) 1 else 0
                    t.darab = hu.ixsavan.fruitmobil.tableload.Math.ToString(adatbazis.mezo(c, "termek_db").toDoubleOrNull() ?: 0.0)
                    t.nev = App.ekezetconvert(adatbazis.mezo(c, "termek_nev"))
                    t.kiszerelesnev = App.ekezetconvert(adatbazis.mezo(c, "kiszerelesnev"))
                    t.modositok = adatbazis.mezo(c, "modositok")
                    t.extra_modos = adatbazis.mezo(c, "extra_modos")
                    tetelek.add(t)
                }
            }
            // With no lines to print the call succeeds at once; a next-course request goes on, but
            // with no lines it builds no tasks.
            if (tetelek.isEmpty() && !kovkorblokk) return true
            // Runs before task building, so every task shares the same modifier lists.
            modositonevekbetolt(db, tetelek, stornoblokk)

            // feladatok: nyomtatási profil, kategória nyomtató, beállított nyomtató, pénztárgép
            val feladatok = ArrayList<feladattype>()
            val nyomtatok = HashMap<Long, printertype?>()
            // Caches printer lookups per id; getOrPut treats a stored null as absent, so a missing
            // printer is queried again on every lookup.
            fun nyomtato(id: Long): printertype? = nyomtatok.getOrPut(id) { printerbetolt(db, id) }
            val profilok = profilokbetolt(db)
            val maradt = ArrayList<termeknyomtatastype>()
            if (profilok.isEmpty()) {
                maradt.addAll(tetelek)
            } else {
                val elhelyezett = HashSet<Long>()
                for (p in profilok) {
                    // A line matches a profile by product, subcategory or main category. A line
                    // whose category has no parent (fokat 0) is also checked by its own category
                    // against the main-category set.
                    val illik = tetelek.filter {
                        p.termekek.contains(it.termekid) || p.alkategoriak.contains(it.kategoriaid) ||
                                p.fokategoriak.contains(it.fokat) || (it.fokat == 0L && p.fokategoriak.contains(it.kategoriaid))
                    }
                    // A line that matches several profiles is printed by each of them.
                    if (illik.isEmpty()) continue
                    // When a profile's printer is missing or invalid, its lines are not marked as
                    // placed and fall through to the fallback printers.
                    val pr = nyomtato(p.printer_id) ?: continue
                    val f = feladattype(pr, p.peldany, p.vendegbontas)
                    f.tetelek.addAll(illik)
                    feladatok.add(f)
                    illik.forEach { elhelyezett.add(it.rendelesid) }
                }
                // Only lines that no usable profile took go on to the fallback chain.
                tetelek.filterTo(maradt) { !elhelyezett.contains(it.rendelesid) }
            }
            val alapnyomtato = beall.ertek("printerid").trim().toDoubleOrNull()?.toLong() ?: 0L
            val penztargepre = ArrayList<termeknyomtatastype>()
            val nyomtatonkent = LinkedHashMap<Long, feladattype>()
            for (t in maradt) {
                var pr: printertype? = null
                // Fallback order: the category's printer, then the printerid setting, then the
                // cash register.
                if (t.printer_id > 0) pr = nyomtato(t.printer_id)
                if (pr == null && alapnyomtato > 0) pr = nyomtato(alapnyomtato)
                if (pr == null) {
                    penztargepre.add(t)
                    continue
                }
                // Groups fallback lines per printer in order of first appearance, with one copy
                // and no profile guest split.
                nyomtatonkent.getOrPut(pr.printerid) { feladattype(pr, 1, false) }.tetelek.add(t)
            }
            feladatok.addAll(nyomtatonkent.values)
            val ptipus = beall.ertek("penztartipus")
            // Only these cash register types get a task; with any other type the leftover lines
            // get no task and no failure entry, so the final update still marks them printed.
            if (penztargepre.isNotEmpty() && (ptipus == "3" || ptipus == "6" || ptipus == "11" || ptipus == "14" || ptipus == "15")) {
                val f = feladattype(null, 1, false)
                f.tetelek.addAll(penztargepre)
                feladatok.add(f)
                penztargepre.clear()
            }

            // The log type of every task in this call.
            val tipus = if (stornoblokk) "storno" else if (kovkorblokk) "kovkor" else "konyha"
            val sikertelen = HashSet<Long>()
            for (f in feladatok) {
                val pr = f.printer
                var siker: Boolean
                var szoveg: String
                if (pr == null) {
                    // pénztárgép nem fiskális nyomtatása
                    val p = printparameters2()
                    p.hazhozszallitas = hazhozszallitas
                    p.stornoblokk = stornoblokk
                    p.kovkorblokk = kovkorblokk
                    // Flags are passed as 0/1 from "1"-valued settings.
                    p.rendvendegbontas = if (beall.ertek("rendvendegbontas") == "1") 1 else 0
                    p.rendblokkossze = if (beall.ertek("rendblokkossze") == "1") 1 else 0
                    p.fejlec = asztalnev + "\n" + globals.curtime() + "\n" + globals.username
                    p.termeklista = f.tetelek
                    // Types 14 and 15 go through epriorcash, the other listed types through
                    // priorcash.
                    val v = if (ptipus == "14" || ptipus == "15") epriorcash.konyhanyomtato(p, null) else priorcash.konyhanyomtato(p, null)
                    // Success requires no error code and no list of failed prints.
                    siker = v.volthiba == 0 && v.sikertelennyomtatas.isNullOrEmpty()
                    // The log text for the cash register is a plain item list, since its slip
                    // layout is not built here.
                    szoveg = f.tetelek.joinToString("\n") { it.darab + " " + it.nev + " " + it.kiszerelesnev }
                } else if (pr.tipus != 2 && pr.tipus != 3 && pr.tipus != 4) {
                    globals.hiba("konyhanyomtato: a(z) " + App.ekezetconvert(pr.printernev) + " (tipus " + pr.tipus + ") nyomtató Androidról nem nyomtatható")
                    szoveg = ""
                    // Unsupported printer types are logged but count as success, so their lines
                    // are marked printed.
                    siker = true
                } else {
                    // Guest splitting comes from the profile or the global setting, whichever is
                    // on.
                    val vendegbontas = f.vendegbontas || beall.ertek("rendvendegbontas") == "1"
                    szoveg = blokkszoveg(pr, asztalnev, f.tetelek, stornoblokk, kovkorblokk, minkor, vendegbontas, beall.ertek("rendeles_osszegzes") == "1")
                    // Called directly because this code already runs off the UI thread; the user
                    // may retry here before the next task starts.
                    siker = probalkozas(form, pr, konyhanyomtatoNyomtatas(stringtoprinterformat(szoveg), pr, f.peldany))
                }
                // Any failed task keeps its lines unprinted, even when another task printed them;
                // the next run sends them to every matching printer again.
                if (!siker) f.tetelek.forEach { sikertelen.add(it.rendelesid) }
                // Every task is logged, including failed and skipped ones; cash register tasks
                // have a null printer id.
                blokknaplo(db, asztalrendelesid, pr?.printerid, tipus, asztalnev, szoveg, siker)
            }

            // sikeres (vagy nyomtató nélküli) tételek nyomtatottak
            if (!stornoblokk && !kovkorblokk) {
                // Storno and next-course slips never change the printed flag.
                val kesz = tetelek.map { it.rendelesid }.filter { !sikertelen.contains(it) }
                if (kesz.isNotEmpty()) {
                    adatbazis.ExecuteNonQuery(
                        db,
                        "UPDATE rendeles SET nyomt = 1, " + syncfelcase + " WHERE rendelesid IN (" + kesz.joinToString(",") { "?" } + ")",
                        *kesz.toTypedArray()
                    )
                }
            }
            return sikertelen.isEmpty()
        } catch (e: Exception) {
            globals.hiba(sql + e.message + globals.stacktrace(e))
        }
        return false
    }

    // a tételek módosítóinak nevei: rendeles_modositok alapján, ha nincs, a rendeles.modositok
    // szöveges mező első sorából (azonosítók vesszővel)
    private fun modositonevekbetolt(db: SQLiteDatabase, tetelek: List<termeknyomtatastype>, stornoblokk: Boolean) {
        // An empty list would make an empty IN () clause, so it returns early.
        if (tetelek.isEmpty()) return
        val nevek = HashMap<Long, ArrayList<String>>()
        // Sums the quantity per order line and modifier, with NULL counting as 1, sorted by
        // modifier name. Storno slips also include invalidated modifier rows.
        adatbazis.ExecuteReader(
            db,
            "SELECT rendeles_modositok.rendeles_id as rendeles_id, modositok.modosito_nev as modosito_nev, SUM(IFNULL(rendeles_modositok.mod_darab, 1)) as darab " +
                    " FROM rendeles_modositok JOIN modositok ON modositok.modositoid = rendeles_modositok.modosito_id " +
                    " WHERE rendeles_modositok.rendeles_id IN (" + tetelek.joinToString(",") { "?" } + ")" +
                    (if (stornoblokk) "" else " AND rendeles_modositok.invalid IS NULL") +
                    " GROUP BY rendeles_modositok.rendeles_id, rendeles_modositok.modosito_id, modositok.modosito_nev ORDER BY modositok.modosito_nev",
            *tetelek.map { it.rendelesid }.toTypedArray()
        ).use { c ->
            while (c.moveToNext()) {
                val darab = (adatbazis.mezo(c, "darab").toDoubleOrNull() ?: 1.0).toInt()
                val nev = App.ekezetconvert(adatbazis.mezo(c, "modosito_nev"))
                // A summed quantity above 1 is shown in brackets, for example "Sajt (2)".
                nevek.getOrPut(globals.ertekl(c, "rendeles_id")) { ArrayList() }.add(if (darab > 1) "$nev ($darab)" else nev)
            }
        }
        for (t in tetelek) {
            val n = nevek[t.rendelesid]
            // Rows from rendeles_modositok take precedence; the text field is then ignored.
            if (n != null) {
                t.modositonevek = n
                continue
            }
            if (t.modositok == "") continue
            // Only the first line of the text holds ids; for "5,5,7" id 5 is counted twice and
            // printed once with "(2)".
            val idk = t.modositok.split('\n')[0].split(',').mapNotNull { it.trim().toLongOrNull() }
            val lista = ArrayList<String>()
            for (id in idk.distinct()) {
                // Ids missing from App.modositok are skipped silently.
                val m = App.modositok[id] ?: continue
                val db2 = idk.count { it == id }
                lista.add(if (db2 > 1) m.modosito_nev + " (" + db2 + ")" else m.modosito_nev)
            }
            t.modositonevek = lista
        }
    }

    private fun profilokbetolt(db: SQLiteDatabase): List<profiltype> {
        val ret = ArrayList<profiltype>()
        // Parses id lists split on commas or semicolons, so "1;2, 3.0" gives {1, 2, 3}.
        fun halmaz(s: String): Set<Long> = s.split(',', ';').mapNotNull { it.trim().toDoubleOrNull()?.toLong() }.toSet()
        // Loads only this machine's (App.gepid) assignments; a NULL valid flag counts as valid.
        // The copy count comes from the assignment, then the template, then 1. Rows are ordered by
        // tsorrend, so print tasks follow that order.
        adatbazis.ExecuteReader(
            db,
            "SELECT printer_sablon_tarsitas.printer_id as printer_id, IFNULL(printer_sablon_tarsitas.tpeldany, IFNULL(printer_sablon.peldany, 1)) as peldany, " +
                    " IFNULL(printer_sablon_tarsitas.trendvendegbontas, 0) as vendegbontas, IFNULL(printer_sablon.termek_id, '') as termekek, " +
                    " IFNULL(printer_sablon.fokateg, '') as fokateg, IFNULL(printer_sablon.alkateg, '') as alkateg " +
                    " FROM printer_sablon_tarsitas JOIN printer_sablon ON printer_sablon.printersablonid = printer_sablon_tarsitas.sablon_id " +
                    " WHERE printer_sablon_tarsitas.gep_id = ? AND IFNULL(printer_sablon_tarsitas.valid, 1) = 1 AND IFNULL(printer_sablon.valid, 1) = 1 " +
                    " ORDER BY IFNULL(printer_sablon_tarsitas.tsorrend, 0), printer_sablon_tarsitas.tarsitasid",
            App.gepid
        ).use { c ->
            while (c.moveToNext()) {
                val peldany = (adatbazis.mezo(c, "peldany").toDoubleOrNull() ?: 1.0).toInt()
                ret.add(
                    profiltype(
                        globals.ertekl(c, "printer_id"),
                        if (peldany < 1) 1 else peldany,
                        adatbazis.mezo(c, "vendegbontas") == "1",
                        halmaz(adatbazis.mezo(c, "termekek")),
                        halmaz(adatbazis.mezo(c, "fokateg")),
                        halmaz(adatbazis.mezo(c, "alkateg"))
                    )
                )
            }
        }
        return ret
    }

    private fun printerbetolt(db: SQLiteDatabase, printerid: Long): printertype? {
        // Invalidated printers are not loaded, so callers fall back to other printers.
        adatbazis.ExecuteReader(db, "SELECT * FROM printer WHERE printerid = ? AND IFNULL(invalid, 0) = 0", printerid).use { c ->
            if (!c.moveToFirst()) return null
            val p = printertype()
            p.printerid = printerid
            p.printernev = adatbazis.mezo(c, "printernev")
            // An unparseable type becomes 0, which the print loop treats as not printable.
            p.tipus = adatbazis.mezo(c, "tipus").toDoubleOrNull()?.toInt() ?: 0
            p.margo = adatbazis.mezo(c, "margo").toDoubleOrNull()?.toInt() ?: 0
            p.eleje_sor_szam = adatbazis.mezo(c, "eleje_sor_szam").toDoubleOrNull()?.toInt() ?: 0
            p.vege_sor_szam = adatbazis.mezo(c, "vege_sor_szam").toDoubleOrNull()?.toInt() ?: 0
            val kar = adatbazis.mezo(c, "karakterszam").toDoubleOrNull()?.toInt() ?: 0
            // A missing or non-positive width falls back to 42 characters.
            p.karakterszam = if (kar > 0) kar else 42
            // The ip field may include ":port"; with no colon, or a port that does not parse, the
            // port is 9100.
            val cim = adatbazis.mezo(c, "ip").trim().split(':')
            p.ip = cim[0].trim()
            p.port = if (cim.size > 1) cim[1].trim().toIntOrNull() ?: 9100 else 9100
            return p
        }
    }

    // a konyhai blokk szövege ESC/POS vezérlőkkel
    private fun blokkszoveg(
        pr: printertype,
        asztalnev: String,
        tetelek: List<termeknyomtatastype>,
        stornoblokk: Boolean,
        kovkorblokk: Boolean,
        minkor: Int,
        vendegbontas: Boolean,
        osszegzes: Boolean
    ): String {
        val esc = 0x1B.toChar()
        val gs = 0x1D.toChar()
        // ESC ! print-mode strings: nagy for the table name and notices, vastag for course
        // headings and item lines, normal to reset.
        val nagy = "" + esc + '!' + 0x30.toChar()
        val vastag = "" + esc + '!' + 0x18.toChar()
        val normal = "" + esc + '!' + 0x00.toChar()
        val sz = pr.karakterszam
        val margo = " ".repeat(maxOf(0, pr.margo))
        // With 42 characters and a margin of 2, this is 2 spaces and 40 dashes; the width never
        // drops below one dash.
        val vonal = margo + "-".repeat(maxOf(1, sz - margo.length)) + "\n"
        val sb = StringBuilder()
        // ESC @ resets the printer, then ESC t 18 selects the codepage that stringtoprinterformat
        // encodes for.
        sb.append(esc).append('@').append(esc).append('t').append(18.toChar())
        for (i in 0 until pr.eleje_sor_szam) sb.append('\n')
        sb.append(nagy)
        // Header lines wrap at half the usable width because of the large mode; 42 characters with
        // a margin of 2 give 20 per line.
        for (s in darabolas(asztalnev, maxOf(1, (sz - margo.length) / 2))) sb.append(margo).append(s).append('\n')
        sb.append(normal)
        sb.append(margo).append(globals.curtime()).append('\n')
        if (globals.username != "") sb.append(margo).append(globals.username).append('\n')
        sb.append(vonal)
        if (stornoblokk) {
            sb.append(nagy).append(margo).append(App.szava("STORNO")).append('\n').append(normal)
        }
        if (kovkorblokk) {
            sb.append(nagy)
            sb.append(margo).append(App.szava("KÉREM A")).append('\n')
            sb.append(margo).append(App.szava("Fogás")).append(' ').append(minkor).append('\n')
            for (s in darabolas(asztalnev, maxOf(1, (sz - margo.length) / 2))) sb.append(margo).append(s).append('\n')
            sb.append(normal)
        }
        // The next-course slip lists items only when the rendeles_osszegzes setting is "1".
        if (!kovkorblokk || osszegzes) {
            var kor = -1
            var vendeg = 0
            for (t in tetelek) {
                // A course heading is printed only when the course changes and is not -1; it
                // resets the guest so the guest heading repeats within each course.
                if (kor != t.kor_szam && t.kor_szam != -1 && !kovkorblokk) {
                    sb.append(vastag).append(margo).append(App.szava("Fogás")).append(' ').append(t.kor_szam).append(':').append('\n').append(normal)
                    kor = t.kor_szam
                    vendeg = 0
                }
                // Since vendeg starts at 0, guest 0 at the start of a course gets no heading.
                if (vendegbontas && vendeg != t.vendeg) {
                    sb.append(margo).append(App.szava("Vendég")).append(' ').append(t.vendeg).append(':').append('\n')
                    vendeg = t.vendeg
                }
                val behuz = if (t.menu == 1) "  " else ""
                sb.append(vastag)
                // Item lines wrap at the full usable width; menu lines get two extra spaces of
                // indent.
                for (s in darabolas(behuz + t.darab + " " + t.nev + " " + t.kiszerelesnev, maxOf(1, sz - margo.length)))
                    sb.append(margo).append(s).append('\n')
                sb.append(normal)
                for (m in t.modositonevek)
                    // Modifiers and the extra free text print in normal mode, indented by four
                    // more spaces.
                    for (s in darabolas("$behuz    $m", maxOf(1, sz - margo.length))) sb.append(margo).append(s).append('\n')
                if (t.extra_modos != "")
                    for (s in darabolas(behuz + "    " + App.ekezetconvert(t.extra_modos), maxOf(1, sz - margo.length)))
                        sb.append(margo).append(s).append('\n')
            }
        }
        sb.append(vonal)
        for (i in 0 until pr.vege_sor_szam) sb.append('\n')
        // GS V 1 cuts the paper after the trailing blank lines.
        sb.append(gs).append('V').append(1.toChar())
        return sb.toString()
    }

    // naplózás a rendeles_blokk táblába (a forgalmi azonosító a globals számlálójából)
    private fun blokknaplo(db: SQLiteDatabase, asztalrendelesid: Long, printerid: Long?, tipus: String, fejlec: String, szoveg: String, siker: Boolean) {
        try {
            // Without the shared counters nothing is logged.
            val mz = globals.forgalommezok ?: return
            // Locking the shared counters gives concurrent print threads distinct ids.
            synchronized(mz) {
                val id = mz.rendeles_blokk + 1
                adatbazis.ExecuteNonQuery(
                    db,
                    "INSERT INTO rendeles_blokk (rendelesblokkid, parama, fejlec, visszajelzes, ido, tipus, gep_id, asztalrendeles_id, printer_id, user_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    id,
                    App.ekezetconvert_vissza(szoveg.filter { it == '\n' || it.code >= 0x20 }),
                    App.ekezetconvert_vissza(fejlec),
                    if (siker) "OK" else "Sikertelen",
                    globals.curtime(),
                    tipus,
                    App.gepid,
                    asztalrendelesid,
                    printerid,
                    globals.userid
                )
                // The persisted counter is updated before the in-memory one, and neither changes
                // if the insert throws.
                db.execSQL("UPDATE szinkron SET rendeles_blokk = ?", arrayOf<Any>(id))
                mz.rendeles_blokk = id
            }
        } catch (e: Exception) {
            // Logging errors are only reported, so a failed log never changes the print result.
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }
}
