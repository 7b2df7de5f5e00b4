/*
 * Settles VIP customer transactions. It downloads each selected transaction from the cloud server,
 * turns the results into on-screen bill rows and a merged VAT breakdown, pays them off with the
 * given payments (through a Teya card terminal when one is set up), records each accepted payment
 * locally, and prints an ESC/POS receipt. The list that letolt returns is the input of
 * szamlasorok, afabontas, rendezes and szamlanyomtatas. No state is kept between calls; every step
 * reads the settings afresh through b. letolt and rendezes block on network calls and dialogs, and
 * kerdes posts its dialog to the UI thread and then waits. They must therefore run off the UI
 * thread, or the wait would block the thread that delivers the answer.
 */
package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.tableload.Math as mf_Math
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.fizetestype
import hu.ixsavan.fruitmobil.tableload.modositokgridtype
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Stateless singleton, so every function can be called from any thread that is allowed to block.
 */
object vipkiegyenlites {

    /**
     * The getter runs on every access, so settings changes are seen between calls. When
     * App.beallitasok is null, a new default FruitBeallitas answers every ertek lookup.
     */
    private val b: FruitBeallitas
        get() = App.beallitasok ?: FruitBeallitas()

    // -----------------------------------------------------------------------------------------
    // segédek
    // -----------------------------------------------------------------------------------------

    private fun kerdes(
        ablak: android.app.Activity, szoveg: String, tipus: msgtipus
    ): Int {
        // Returns 0 as "no answer" when the window is already closing; letolt treats 0 as cancel.
        if (ablak.isFinishing) return 0
        // The latch is released once, by the dialog callback. await then makes the eredmeny
        // written on the UI thread visible to this waiting thread.
        val latch = CountDownLatch(1)
        var eredmeny = 0
        ablak.runOnUiThread {
            // The dialog must be shown on the UI thread; the callback stores the chosen button
            // value and releases the waiter.
            App.uzenet(ablak, szoveg, tipus) { r ->
                eredmeny = r
                latch.countDown()
            }
        }
        // a válaszra várva figyeli, hogy közben bezárták-e az ablakot
        while (true) {
            // Polls in 500 ms steps, so a window closed while the dialog is open ends the wait
            // with 0 instead of hanging forever.
            if (latch.await(500, TimeUnit.MILLISECONDS)) return eredmeny
            if (ablak.isFinishing) return 0
        }
    }

    // -----------------------------------------------------------------------------------------
    // 1) tranzakciók letöltése
    // -----------------------------------------------------------------------------------------

    fun letolt(
        ablak: android.app.Activity, tetelek: List<vipfizetestetel>, apikey: String
    ): MutableList<viptransdatavisszatype>? {
        // Results keep the order of tetelek, with one request per item; an empty tetelek gives an
        // empty list, not null.
        val lista = mutableListOf<viptransdatavisszatype>()
        for (t in tetelek) {
            try {
                // Each item is fetched separately with its restaurant, transaction and table-order
                // ids.
                val per = globals.felhopost(
                    App.posfelho + "api30/viptransdata3.php",
                    listOf(
                        "apikey" to apikey,
                        "etteremid" to t.etterem_id.toString(),
                        "tranzakcioid" to t.tranzakcioid.toString(),
                        "asztalrendeles_id" to t.asztalrendeles_id.toString()
                    )
                ).trim()
                // A "-1" reply counts as a failure like an exception does and falls through to the
                // prompt; a JSON error inside feldolgoz is caught by the same try.
                if (per != "-1") {
                    lista.add(feldolgoz(per, t))
                    // Skips the failure prompt after a successful download.
                    continue
                }
            } catch (ex: Exception) {
                // The error is only logged here; whether to go on is decided by the prompt below.
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
            // hiba esetén a felhasználó dönt a folytatásról
            if (kerdes(
                    ablak,
                    App.szava("Hiba a tranzakció letöltése közben!") + "\n" +
                        t.datum + " " + mf_Math.ToString(t.osszeg),
                    msgtipus.OkMegsem
                ) == 0
            ) return null
        }
        // Holds only the successfully downloaded items; items the user chose to skip past are
        // simply missing from it.
        return lista
    }

    /**
     * A missing key and an explicit JSON null both give an empty string, so the numeric helpers
     * below fall back to zero.
     */
    private fun JSONObject.jsonString(kulcs: String): String {
        if (!has(kulcs) || isNull(kulcs)) return ""
        return optString(kulcs, "")
    }

    /**
     * Accepts a comma as the decimal mark, so "12,5" gives 12.5; empty or unparsable text gives
     * 0.0.
     */
    private fun JSONObject.jsonDouble(kulcs: String): Double {
        return jsonString(kulcs).trim().replace(',', '.').toDoubleOrNull() ?: 0.0
    }

    /**
     * Parses as a double first so "12.0" still works, then truncates toward zero: "12.9" gives 12.
     */
    private fun JSONObject.jsonLong(kulcs: String): Long {
        return jsonString(kulcs).trim().toDoubleOrNull()?.toLong() ?: 0
    }

    /**
     * Same truncating parse as jsonLong, narrowed to Int.
     */
    private fun JSONObject.jsonInt(kulcs: String): Int {
        return jsonString(kulcs).trim().toDoubleOrNull()?.toInt() ?: 0
    }

    /**
     * Throws on malformed JSON; letolt catches that and handles it as a failed download.
     */
    private fun feldolgoz(per: String, t: vipfizetestetel): viptransdatavisszatype {
        val json = JSONObject(per)
        val rv = viptransdatavisszatype()
        rv.kedvezmeny_nev = json.jsonString("kedvezmeny_nev")
        // ha a válasz nem tartalmazza, a letöltött tétel azonosítója marad
        rv.tranzakcioid =
            if (json.has("tranzakcioid")) json.jsonLong("tranzakcioid") else t.tranzakcioid
        // Same fallback as tranzakcioid. The reply key has no underscore, while the request item's
        // field does.
        rv.asztalrendelesid =
            if (json.has("asztalrendelesid")) json.jsonLong("asztalrendelesid")
            else t.asztalrendeles_id
        rv.szervizdij = json.jsonDouble("")
        rv.szamla_vegosszeg = json.jsonDouble("szamla_vegosszeg")
        rv.datum = json.jsonString("datum")
        // The restaurant id always comes from the request item, never from the reply.
        rv.etterem_id = t.etterem_id
        // Products sit under termekgrid.termekek; a missing grid or array leaves termekek empty
        // without an error.
        val grid = json.optJSONObject("termekgrid")
        val termekek = grid?.optJSONArray("termekek")
        if (termekek != null) {
            for (i1 in 0 until termekek.length()) {
                // Entries that are not JSON objects are skipped rather than failing the whole
                // transaction.
                val tj = termekek.optJSONObject(i1) ?: continue
                val tt = termekgridtyp()
                tt.rendelesid = tj.jsonLong("rendelesid")
                tt.afa_ertek = tj.jsonDouble("afa_ertek")
                tt.termekar = tj.jsonDouble("termekar")
                tt.teljesar = tj.jsonDouble("teljesar")
                tt.kiszerelesnev = tj.jsonString("kiszerelesnev")
                tt.termekid = tj.jsonLong("termekid")
                tt.repohar = tj.jsonInt("repohar")
                tt.drs = tj.jsonInt("")
                tt.termekszerviz = tj.jsonInt("termekszerviz")
                tt.termekkiszerelesid = tj.jsonLong("termekkiszerelesid")
                tt.termeknev = tj.jsonString("termeknev")
                tt.termeknev_teljes = tj.jsonString("termeknev_teljes")
                tt.termekdarab = tj.jsonDouble("termekdarab")
                tt.afaid = tj.jsonLong("afaid")
                // Modifiers are nested per product and are attached to that product only.
                val modositok = tj.optJSONArray("modositok")
                if (modositok != null) {
                    for (i2 in 0 until modositok.length()) {
                        val mj = modositok.optJSONObject(i2) ?: continue
                        val mg = modositokgridtype()
                        mg.modosito_nev = mj.jsonString("modosito_nev")
                        mg.modosito_teljesar = mj.jsonDouble("modosito_teljesar")
                        mg.modosito_darab = mj.jsonInt("modosito_darab")
                        mg.modosito_tipus = mj.jsonInt("modosito_tipus")
                        mg.modosito_mennyiseg = mj.jsonDouble("modosito_mennyiseg")
                        tt.modositok.add(mg)
                    }
                }
                rv.termekek.add(tt)
            }
        }
        // VAT rows are copied as sent; merging across transactions happens later in afabontas.
        val afabontas = json.optJSONArray("afabontas")
        if (afabontas != null) {
            for (i1 in 0 until afabontas.length()) {
                val aj = afabontas.optJSONObject(i1) ?: continue
                // Every VAT row is built with the current service-charge name setting.
                val ab = afabonttype(b.ertek("szernev"))
                ab.afaid = aj.jsonLong("afaid")
                ab.afanev = aj.jsonString("afanev")
                ab.brutto = aj.jsonDouble("brutto")
                ab.afa = aj.jsonDouble("")
                ab.netto = aj.jsonDouble("netto")
                ab.afa_ertek = aj.jsonDouble("afa_ertek")
                ab.szervizdije = aj.jsonInt("szervizdije")
                rv.afabontas.add(ab)
            }
        }
        return rv
    }

    // -----------------------------------------------------------------------------------------
    // 2) számlasorok felépítése
    // -----------------------------------------------------------------------------------------

    fun szamlasorok(
        tranzakciok: List<viptransdatavisszatype>, sorok: MutableList<vipszamlasor>
    ): Double {
        // The caller's list is cleared first, so rows never pile up between calls. The last
        // vipszamlasor argument marks the row kind as used here: 2 for the date header, 0 for
        // item, service and discount rows, 1 for modifier sub-rows and 3 for the per-transaction
        // total.
        sorok.clear()
        val kerek = MidpointRounding.AwayFromZero
        var osszesen = 0.0
        // Number of decimal places used for base-currency rounding throughout this function.
        val afazas = App.alappenzkerek
        for (t in tranzakciok) {
            val szervizdij = t.szervizdij
            // tranzakciónként dátum fejsor
            sorok.add(vipszamlasor("", t.datum, "", 2))
            // Per-transaction running values; osszesen, in contrast, runs over all transactions.
            var termekferat = 0.0
            var szervizertek = 0.0
            var kedvezmeny = 0.0
            for (tt in t.termekek) {
                // menü tétel: csak a menü fősora hordozza az árat
                val hatul = tt.menu_id != null && tt.menu_id == tt.rendelesid
                var oszlopjobb = ""
                // Only plain items and menu head rows are priced. Menu components get an empty
                // right column and add nothing to any total.
                if (tt.menu_id == null || hatul) {
                    // Line price from the full unit price, rounded. For example, teljesarmod 450 ×
                    // termekdarab 2 gives 900.
                    val arertek = mf_Math.Round(
                        tt.teljesarmod * tt.termekdarab, afazas, kerek
                    )
                    oszlopjobb = mf_Math.ToString(arertek)
                    // a teljes ár és a kedvezményes ár különbsége
                    kedvezmeny += arertek - mf_Math.Round(
                        tt.termekarmod * tt.termekdarab, afazas, kerek
                    )
                    // 0 Ft-os, szervizdíjmentes vagy (beállítástól függően) elviteles tétel kimarad
                    if (tt.termekarmod > 0 && tt.termekszerviz == 0 &&
                        !(b.ertek("elvitelszerviz") == "1" && tt.elviteles != 0)
                    ) {
                        // The service charge is worked out on the discounted line price: 800 at
                        // szervizdij 12 gives 96. The per-item shares are summed unrounded and
                        // rounded once after the loop.
                        szervizertek += mf_Math.Round(
                            tt.termekarmod * tt.termekdarab, afazas, kerek
                        ) * szervizdij / 100
                    }
                    // The full price is added here; the discount is subtracted once per
                    // transaction further down.
                    osszesen += arertek
                    termekferat += arertek
                }
                // nulla forintos tétel csak beállítás esetén szerepel a számlán
                if (b.ertek("nullaforintos") == "1" || tt.teljesarmod != 0.0) {
                    // For unpriced menu components oszlopjobb stays empty, so their row shows no
                    // amount.
                    sorok.add(
                        vipszamlasor(tt.darab, tt.termeknev + " " + tt.kiszerelesnev, oszlopjobb, 0)
                    )
                }
                for (mg in tt.modositok) {
                    // Type 1 modifiers are quantity changes: the count is modosito_mennyiseg ×
                    // modosito_darab, priced at the item's full unit price. Example: 0.5 × 2 = 1
                    // at 450 gives "+1 … (450)". A zero count is skipped, and a negative count
                    // gets no added sign beyond the number's own.
                    if (mg.modosito_tipus == 1) {
                        var valtoztdatomtartja = mg.modosito_mennyiseg * mg.modosito_darab
                        if (valtoztdatomtartja == 0.0) continue
                        val elojel = if (valtoztdatomtartja > 0) "+" else ""
                        valtoztdatomtartja = mf_Math.Round(
                            valtoztdatomtartja * tt.teljesarmod, afazas
                        )
                        val szoveg =
                            elojel + mf_Math.ToString(mg.modosito_mennyiseg * mg.modosito_darab) +
                                " " + tt.kiszerelesnev + " " + mg.modosito_nev + " (" +
                                mf_Math.ToString(valtoztdatomtartja) + ")"
                        sorok.add(vipszamlasor("", szoveg, "", 1))
                    } else {
                        // Other modifiers are listed only when they carry a price, and they never
                        // change any total here.
                        if (mg.modosito_teljesar != 0.0)
                            sorok.add(
                                vipszamlasor(
                                    "",
                                    mg.modosito_nev + " (" +
                                        mf_Math.ToString(mg.modosito_teljesar) + ")",
                                    "", 1
                                )
                            )
                    }
                }
            }
            // The service charge is rounded once, then added to both the grand total and this
            // transaction's total, under the name taken from the szernev setting.
            if (szervizertek > 0) {
                szervizertek = mf_Math.Round(szervizertek, afazas, kerek)
                osszesen += szervizertek
                termekferat += szervizertek
                sorok.add(
                    vipszamlasor("", b.ertek("szernev"), mf_Math.ToString(szervizertek), 0)
                )
            }
            // The discount is subtracted from both totals and shown as a negative amount, so 100
            // appears as -100.
            if (kedvezmeny > 0) {
                osszesen -= kedvezmeny
                termekferat -= kedvezmeny
                sorok.add(
                    vipszamlasor(
                        "",
                        App.szava("Kedvezmény") +
                            (if (t.kedvezmeny_nev != "") " (" + t.kedvezmeny_nev + ")" else ""),
                        mf_Math.ToString(mf_Math.Round(-1 * kedvezmeny, afazas)),
                        0
                    )
                )
            }
            // Closes each transaction with its own total and the base currency suffix.
            sorok.add(
                vipszamlasor(
                    "", App.szava("Összesen:"),
                    mf_Math.ToString(mf_Math.Round(termekferat, afazas, kerek)) + App.alappenznem, 3
                )
            )
        }
        // Grand total over all transactions. For example, transactions of 996 and 500 give 1496.
        // An empty list gives 0 with no rows.
        return mf_Math.Round(osszesen, afazas, kerek)
    }

    // -----------------------------------------------------------------------------------------
    // 3) ÁFA-bontás
    // -----------------------------------------------------------------------------------------

    fun afabontas(tranzakciok: List<viptransdatavisszatype>): MutableList<afabonttype> {
        // Merged rows are fresh afabonttype objects, so the downloaded rows are never changed by
        // the summing.
        val lista = mutableListOf<afabonttype>()
        for (t in tranzakciok) {
            for (ab in t.afabontas) {
                // azonos ÁFA-kategóriák összevonása (0%-os nem)
                var talalt: afabonttype? = null
                for (mi in lista) {
                    // Rows merge only when VAT id, rate and service flag all match. A 0% row never
                    // matches, so each one stays separate even when it is a duplicate.
                    if (mi.afaid == ab.afaid && mi.afa_ertek == ab.afa_ertek &&
                        mi.szervizdije == ab.szervizdije && mi.afa_ertek != 0.0
                    ) {
                        talalt = mi
                        break
                    }
                }
                // Only brutto, afa and netto are summed; drse and the label are kept from the
                // first row of the group.
                if (talalt != null) {
                    talalt.brutto += ab.brutto
                    talalt.afa += ab.afa
                    talalt.netto += ab.netto
                } else {
                    val uj = afabonttype(b.ertek("szernev"))
                    uj.szervizdije = ab.szervizdije
                    // Label by service flag: 1 uses the service-charge name setting and any value
                    // other than 1, 2 or 3 uses the row's own afanev (empty if null). Either way
                    // the rate follows in parentheses with a percent sign.
                    uj.afanev = when (ab.szervizdije) {
                        1 -> b.ertek("szernev") + " (" + mf_Math.ToString(ab.afa_ertek) + "%)"
                        2, 3 -> App.szava("") + " (" + mf_Math.ToString(ab.afa_ertek) + "%)"
                        else -> (ab.afanev ?: "") + " (" + mf_Math.ToString(ab.afa_ertek) + "%)"
                    }
                    uj.afaid = ab.afaid
                    uj.afa_ertek = ab.afa_ertek
                    uj.brutto = ab.brutto
                    uj.drse = ab.drse
                    uj.afa = ab.afa
                    uj.netto = ab.netto
                    lista.add(uj)
                }
            }
        }
        // An optional second merge pass, done by globals.afaosszevonas, runs only when the
        // afaosszevonas setting is "1".
        return if (b.ertek("afaosszevonas") == "1") globals.afaosszevonas(lista) else lista
    }

    // -----------------------------------------------------------------------------------------
    // 4) fizetési kiegyenlítés -> siker/változás/üzenet
    // -----------------------------------------------------------------------------------------

    class rendezesvalasz {
        /**
         * True only after every transaction was charged, posted and recorded. Every early return
         * leaves it false.
         */
        var sikeres = false
        /**
         * Set as soon as the terminal has charged or the server has accepted a payment. The caller
         * can then tell that something changed even when sikeres is false.
         */
        var valtozas = false
        /**
         * Message for the user. It stays empty on a declined terminal payment and on any
         * exception, which are only logged.
         */
        var uzenet = ""
    }

    /** Teyán kívüli bankkártya terminál van-e beállítva */
    private fun masikterminal(): Boolean =
        b.ertek("saltpayvisa") == "1" || b.ertek("saltpayvisa") == "3" ||
            b.ertek("raifvisa") == "1" ||
            b.ertek("vivavisa") == "1" || b.ertek("vivavisa") == "10" ||
            b.ertek("novovisa") == "1" ||
            b.ertek("") == "1" ||
            b.ertek("festivisa") == "1" || b.ertek("festivisa") == "2" ||
            b.ertek("") == "1" || b.ertek("") == "2" ||
            b.ertek("") == "1"

    /**
     * For each transaction it first splits the payments to cover szamla_vegosszeg. It then charges
     * the terminal part, posts each split payment to the server and records it locally. Processing
     * stops at the first failure, and transactions already handled stay posted.
     */
    fun rendezes(
        ablak: FruitForm, ugyfelid: Long,
        tranzakciok: List<viptransdatavisszatype>, fizetesek: List<fizetestype>
    ): rendezesvalasz {
        val valasz = rendezesvalasz()
        try {
            val apikey = b.ertek("apikey")
            val db = adatbazis.kapcsolat()
            // fizetesek is shared by all transactions and consumed in place: each item's osszeg is
            // reduced, so later transactions only see what is left, and so does the caller.
            for ((rindex, t) in tranzakciok.withIndex()) {
                var maradek = t.szamla_vegosszeg
                // a fizetésekből sorban fedezi a végösszeget; az utolsó fizetés viszi a maradékot
                val befizetesek = mutableListOf<fizetestype>()
                for ((index, item) in fizetesek.withIndex()) {
                    // Stops as soon as the transaction is covered, so later payments are not
                    // touched.
                    if (maradek <= 0) break
                    val utolso = index == fizetesek.size - 1
                    // Non-positive payments are skipped, except the last one, which always takes
                    // whatever remains.
                    if (item.osszeg <= 0 && !utolso) continue
                    val fi = fizetestype()
                    fi.arfolyam = item.arfolyam
                    fi.penznem = item.penznem
                    fi.hosszunev = item.hosszunev
                    fi.alappenznem = item.alappenznem
                    // A payment whose base-currency value fits in the remainder is used whole.
                    // Example: with 1000 due, cash 600 (arfolyam 1) gives fi 600 and leaves 400.
                    if (!(item.osszeg * item.arfolyam > maradek && item.osszeg > 0) && !utolso) {
                        fi.osszeg = item.osszeg
                        // A base-currency payment is subtracted exactly; a foreign one is
                        // converted and rounded to the base currency's digits first.
                        maradek -= if (item.arfolyam == 1.0) item.osszeg
                        else mf_Math.Round(item.osszeg * item.arfolyam, App.alappenzkerek)
                        // A payment used whole is fully consumed, so the next transaction skips
                        // it.
                        item.osszeg = 0.0
                    } else {
                        if (item.arfolyam != 1.0) {
                            // Covers exactly the remainder in the payment's own currency. With
                            // 1000 due and 5 units at arfolyam 400, fi gets 2.5 and the item keeps
                            // 2.5. For the last payment this also happens when it is too small,
                            // which can leave its osszeg negative.
                            item.osszeg -= mf_Math.Round(maradek / item.arfolyam, 2)
                            fi.osszeg = mf_Math.Round(maradek / item.arfolyam, 2)
                        } else {
                            item.osszeg -= maradek
                            fi.osszeg = maradek
                        }
                        maradek = 0.0
                    }
                    befizetesek.add(fi)
                }
                // Teya mode means the saltpayvisa setting is "2".
                val teya = b.ertek("saltpayvisa") == "2"
                // terminálon fizetendő összeg
                var kartyaosszeg = 0.0
                for (bf in befizetesek) {
                    if (bf.penznem == 0L) {
                        // készpénz: nem terminálos fizetés
                    } else if (bf.penznem == 1L) {
                        // Currency 1 always goes through the terminal.
                        kartyaosszeg += bf.osszeg
                    } else {
                        var fpatkuld = 0
                        adatbazis.ExecuteReader(
                            db,
                            "",
                            bf.penznem
                        ).use { c ->
                            while (c.moveToNext()) {
                                // The flag from the last row read wins; when no row comes back it
                                // stays 0.
                                fpatkuld =
                                    adatbazis.mezo(
                                        c,
                                        "fpatkuld"
                                    ).toDoubleOrNull()?.toInt() ?: 0
                            }
                        }
                        // Teyánál a megjelölt pénznemet is a terminálon kell fizetni
                        if (teya && fpatkuld == 1) {
                            bf.fpatkuld = 1
                            kartyaosszeg += bf.osszeg
                        }
                    }
                }
                // The terminal is used only with a connected POS and a non-zero card amount.
                // Otherwise the payments are posted to the server without any terminal step.
                if (b.pos_csatlakoztatva && kartyaosszeg != 0.0) {
                    if (teya && kartyaosszeg > 0) {
                        // Charges the whole card part at once. On failure the function returns
                        // before anything is posted for this transaction.
                        val tr = fizetesmodok.teyav2fizet(
                            kartyaosszeg, befizetesek,
                            mutableListOf(), ablak, "", "", null, 0
                        )
                        // valtozas is still false here, unless an earlier transaction already set
                        // it.
                        if (tr.siker == 0) return valasz
                        valasz.valtozas = true
                    } else if (masikterminal()) {
                        valasz.uzenet = App.szava(
                            "A beállított bankkártya terminál Androidon nem támogatott (csak a Teya poslink)."
                        )
                        return valasz
                    }
                }
                // Each split payment is posted and recorded separately, so a failure can leave
                // this transaction partly paid.
                for (bf in befizetesek) {
                    // A missing forgalommezok throws; the outer catch then returns a failed result
                    // with an empty message.
                    val forgalommezok =
                        globals.forgalommezok ?: error("vipkiegyenlites: nincs forgalommezok")
                    // The next local transaction id. It is stored back only after the local
                    // commit, so a failed write reuses the same id next time.
                    val vtid = forgalommezok.vip_tranzakcio + 1
                    var valasz2 = ""
                    try {
                        valasz2 = globals.felhopost(
                            App.posfelho + "api30/viptranspay3.php",
                            listOf(
                                "apikey" to apikey,
                                "eredetietteremid" to t.etterem_id.toString(),
                                "asztalrendeles_id" to t.asztalrendelesid.toString(),
                                "tranzakcioid" to t.tranzakcioid.toString(),
                                "" to vtid.toString(),
                                "" to ugyfelid.toString(),
                                "user_id" to globals.userid.toString(),
                                "" to App.gepid.toString(),
                                "helyszin_id" to App.helyszin.toString(),
                                "tran_tipus" to "2",
                                "vt_penznem" to bf.penznem.toString(),
                                "osszeg" to mf_Math.ToString(bf.osszeg).replace(',', '.'),
                                "vt_munkanap_id" to App.aktmunkanap.toString()
                            )
                        ).trim()
                    } catch (ex: Exception) {
                        // A network failure stops the settlement; the payments posted before it
                        // stay on the server.
                        globals.hiba(ex.message + globals.stacktrace(ex))
                        valasz.uzenet = App.szava("Szerver kapcsolódási hiba!")
                        return valasz
                    }
                    // Any reply other than "1" is passed through szava as the message for the
                    // user.
                    if (valasz2 != "1") {
                        valasz.uzenet = App.szava(valasz2)
                        return valasz
                    }
                    // Set before the local write, because the server has already accepted this
                    // payment.
                    valasz.valtozas = true
                    // a szerver által elfogadott fizetés rögzítése a helyi adatbázisban
                    db.beginTransaction()
                    try {
                        // The insert and the counter update run in one database transaction, so
                        // the stored id and the szinkron counter commit or roll back together.
                        adatbazis.ExecuteNonQuery(
                            db,
                            "INSERT INTO vip_tranzakcio (" +
                                "tranzakcioid, vt_penznem, ugyfel_id, user_id, gep_id, " +
                                "datum, osszeg, tranzakcio_tipus, vt_munkanap_id, " +
                                "helyszin_id)  VALUES (?, ?, ?, ?, ?, ?, ?, 2, ?, ?)",
                            vtid, bf.penznem, ugyfelid, globals.userid, App.gepid,
                            globals.curtime(), bf.osszeg, App.aktmunkanap, App.helyszin
                        )
                        db.execSQL("UPDATE szinkron SET vip_tranzakcio = '" + vtid + "'")
                        // Without this mark endTransaction rolls everything back; the in-memory
                        // counter moves on only after it.
                        db.setTransactionSuccessful()
                        forgalommezok.vip_tranzakcio = vtid
                    } finally {
                        // Always ends the database transaction, also when the insert or update
                        // throws.
                        db.endTransaction()
                    }
                }
                // Pauses 600 ms between transactions but not after the last one.
                if (rindex < tranzakciok.size - 1) Thread.sleep(600)
            }
            // Reached only when every transaction went through without an early return.
            valasz.sikeres = true
            return valasz
        } catch (ex: Exception) {
            // Any unexpected error is logged and returns the result as it stands, with sikeres
            // false.
            globals.hiba(ex.message + globals.stacktrace(ex))
            return valasz
        }
    }

    // -----------------------------------------------------------------------------------------
    // 5) számlanyomtatás
    // -----------------------------------------------------------------------------------------

    fun szamlanyomtatas(
        ablak: android.app.Activity, tranzakciok: List<viptransdatavisszatype>,
        afalist: List<afabonttype>,
        fizetendoosszeg: Double, fizetendoosszeg_total: Double, kerekites: Double
    ) {
        // Every error, including a missing printer setting, is only logged; nothing is reported
        // back to the caller.
        try {
            val db = adatbazis.kapcsolat()
            val printer = konyhanyomtato.printertype()
            // Reads the receipt printer assigned to this device. With no row, the return inside
            // the inline use lambda leaves szamlanyomtatas and nothing is printed.
            adatbazis.ExecuteReader(
                db,
                "SELECT * FROM printer_gep_szamla JOIN printer ON " +
                    "printer_id = printerid WHERE gep_id = ?",
                App.gepid
            ).use { c ->
                if (!c.moveToFirst()) return
                printer.karakterszam =
                    adatbazis.mezo(c, "karakterszam").toDoubleOrNull()?.toInt() ?: 0
                printer.eleje_sor_szam =
                    adatbazis.mezo(c, "").toDoubleOrNull()?.toInt() ?: 0
                printer.vege_sor_szam =
                    adatbazis.mezo(c, "").toDoubleOrNull()?.toInt() ?: 0
                printer.tipus = adatbazis.mezo(c, "tipus").toDoubleOrNull()?.toInt() ?: 0
                printer.margo = adatbazis.mezo(c, "margo").toDoubleOrNull()?.toInt() ?: 0
                printer.printernev = adatbazis.mezo(c, "printernev")
                // For type 2 the port comes from the second part of the address field and falls
                // back to 9100 when it is missing or not a number.
                if (printer.tipus == 2) {
                    val tomb =
                        adatbazis.mezo(c, "").split(*charArrayOf())
                    printer.ip = tomb[0]
                    printer.port =
                        if (tomb.size == 1) 9100
                        else tomb[1].trim().toIntOrNull() ?: 9100
                } else if (printer.tipus == 3) {
                    printer.ip = adatbazis.mezo(c, "")
                }
            }
            // Only types 2, 3 and 4 can be printed here; any other type is logged and skipped.
            if (printer.tipus != 2 && printer.tipus != 3 && printer.tipus != 4) {
                globals.hiba(
                    "vipkiegyenlites szamlanyomtatas: a(z) " +
                        App.ekezetconvert(printer.printernev) +
                        " Windows nyomtató, Androidról nem nyomtatható"
                )
                return
            }
            // ESC/POS vezérlőkódok
            val v = StringBuilder(24)
            // Each control value is a raw ESC/POS command whose byte values vezerlo turns into
            // characters.
            v.append(vezerlo(27, 116, 18))
            val bb = vezerlo(28, 112, 1, 0)
            val vszel = vezerlo(27, 33, 8)
            val vkege = vezerlo(27, 33, 64)
            val vnorm = vezerlo(27, 33, 0)
            val ncleft = vezerlo(27, 97, 0)
            val ncmid = vezerlo(27, 97, 1)
            val ncright = vezerlo(27, 97, 2)
            val vcut = vezerlo(29, 86, 1)
            val vkicso = vezerlo(29, 33, 0)
            val vkekkis = vezerlo(29, 33, 17)
            val afazas = App.alappenzkerek
            val alappenznem = App.alappenznem
            val kerek = MidpointRounding.AwayFromZero
            val karakterszam = printer.karakterszam
            // A separator line of karakterszam dashes; maxOf keeps a zero or negative width from
            // throwing.
            val elvalaszto = "-".repeat(maxOf(0, karakterszam)) + "\n"
            // oszlopszélességek a sorhossz arányában
            val oszlop1szel =
                (karakterszam * 0.22).toInt()
            // Example at 48 characters: column 1 is 10 wide, column 2 is 22, column 3 is 14 and
            // column 4 is 27.
            val oszlop2szel = (karakterszam * 0.453).toInt() + 1
            val oszlop3szel = (karakterszam * 0.31).toInt()
            val oszlop4szel = (karakterszam * 0.58).toInt()
            fun toStr(v: Double): String = mf_Math.ToString(v)
            // Pads on the right up to width i and never cuts, so an over-long text pushes
            // everything after it to the right.
            fun igazitr(v: String, i: Int): String {
                var s = v
                while (s.length < i) s += " "
                return s
            }

            // Removes the VIP marker text, then lets globals.szamlakepcsere fill in the block with
            // the payable amount.
            fun kepcsere(szov: String): String {
                val gomb = szov.replace(
                    "!:vipegy: !", ""
                ).replace("", "")
                return globals.szamlakepcsere(
                    gomb, "", null, null, -1, fizetendoosszeg,
                    0.0, 0, 0.0, db
                )
            }

            // Header, second header, bill info and footer blocks come from the settings; an empty
            // result means the block is left out.
            val beszedtartalma = kepcsere(b.ertek("fejlec"))
            val ct2 = kepcsere(b.ertek("fejlec2"))
            val szamlainfo = kepcsere(b.ertek("szamlainfo"))
            val szveszost = kepcsere(b.ertek("lablec"))
            // szövegblokkok igazítása a helyszín beállításából
            var blokkberi = listOf("2222", "")
            // The location's setting replaces the default only when a row exists. rendez uses only
            // its first part.
            adatbazis.ExecuteReader(
                db,
                "SELECT IFNULL(szamlarendez, '') as szamlarendez " +
                    "FROM helyszin WHERE helyszinid = ?",
                App.helyszin
            ).use { c ->
                if (c.moveToFirst()) blokkberi = adatbazis.mezo(c, "szamlarendez").split(*charArrayOf())
            }
            // Blank lines fed before the header, as set for this printer.
            for (i in 0 until printer.eleje_sor_szam) v.append('\n')
            // '2': középre, '3': jobbra, egyébként balra igazít
            fun rendez(arr: List<String>, i: Int): String {
                // Character i picks the alignment of block i. With "2312" the header is centred,
                // the second header is right-aligned, the bill info is left-aligned and the footer
                // is centred. The default "2222" centres all four, and a missing character means
                // left.
                val t2 = arr.firstOrNull() ?: ""
                if (t2.length > i) {
                    when (t2[i]) {
                        '2' -> return ncmid
                        '3' -> return ncright
                    }
                }
                return ncleft
            }
            if (beszedtartalma != "")
                v.append(rendez(blokkberi, 0))
                    .append(htmlszoveg.htmlfeldolgoz(beszedtartalma, karakterszam))
            // The bb command is sent centred, after which printing returns to left alignment.
            v.append(ncmid + bb + ncleft)
            if (ct2 != "")
                v.append(rendez(blokkberi, 1))
                    .append(htmlszoveg.htmlfeldolgoz(ct2, karakterszam))
            v.append(ncleft)
            // Header row: the item label fills column 1, and the quantity label runs up to column
            // 2.
            var sor = igazitr(App.szava("Tétel"), oszlop1szel) + App.szava("Menny.")
            sor = igazitr(sor, oszlop2szel) + App.szava("")
            val osszegfelirat = App.szava("Összeg")
            // The amount label is pushed right by padding to karakterszam minus its length.
            v.append(
                vszel + igazitr(sor, karakterszam - osszegfelirat.length) +
                    osszegfelirat + vnorm
            ).append('\n').append(elvalaszto)
            // Each transaction starts with its date in bold, small size.
            for (t in tranzakciok) {
                val szervizdij = t.szervizdij
                v.append(vszel).append(vkicso).append(t.datum).append('\n').append(vnorm)
                var oszlopjobba = 0.0
                var szervizertek = 0.0
                var kedvezmeny = 0.0
                for (tt in t.termekek) {
                    // menü tétel: csak a menü fősora hordozza az árat
                    val hatul = tt.menu_id == null || tt.menu_id == tt.rendelesid
                    // Plain zero-price items are dropped unless nullaforintos is "1"; menu
                    // components are always printed.
                    if (!(tt.menu_id == null && b.ertek("nullaforintos") != "1" && tt.teljesarmod == 0.0)) {
                        if (hatul) {
                            // The same price, discount and service sums as szamlasorok, kept per
                            // transaction in oszlopjobba.
                            oszlopjobba += mf_Math.Round(tt.teljesarmod * tt.termekdarab, afazas, kerek)
                            kedvezmeny += mf_Math.Round(tt.teljesarmod * tt.termekdarab, afazas, kerek) -
                                mf_Math.Round(tt.termekarmod * tt.termekdarab, afazas, kerek)
                            if (tt.termekarmod > 0 && tt.termekszerviz == 0 &&
                                !(b.ertek("elvitelszerviz") == "1" && tt.elviteles != 0)
                            )
                                szervizertek += mf_Math.Round(
                                    tt.termekarmod * tt.termekdarab, afazas, kerek
                                ) * szervizdij / 100
                        }
                        // Priced rows wrap the full name at full width; menu components are
                        // indented three spaces and wrapped three characters narrower.
                        if (hatul) {
                            val nevkerek =
                                konyhanyomtato.darabolas(tt.termeknev_teljes, karakterszam)
                            for (i2 in nevkerek.indices)
                                v.append(nevkerek[i2] + '\n')
                        } else {
                            val nevkerek = konyhanyomtato.darabolas(
                                tt.termeknev_teljes, karakterszam - 3
                            )
                            for (i2 in nevkerek.indices)
                                v.append("   " + nevkerek[i2] + '\n')
                        }
                        val oszlopbal = " ".repeat(maxOf(0, oszlop1szel))
                        // Quantity sits at column 2, then comes the unit price with two extra
                        // decimals. The line total is right-aligned. A negative unit price gets
                        // one column less of padding.
                        if (hatul) {
                            val oszlopkozep = igazitr(
                                oszlopbal + tt.darab,
                                if (tt.teljesarmod >= 0) oszlop2szel else oszlop2szel - 1
                            )
                            val arjobb1 = oszlopkozep + toStr(
                                mf_Math.Round(tt.teljesarmod, afazas + 2, kerek)
                            ) + alappenznem
                            val arjobb2 = toStr(
                                mf_Math.Round(tt.teljesarmod * tt.termekdarab, afazas, kerek)
                            ) + alappenznem
                            v.append(igazitr(arjobb1, karakterszam - arjobb2.length) + arjobb2)
                        } else {
                            // Menu components print only their quantity, rounded to three
                            // decimals, with no price.
                            val arjobb2 = oszlopbal + toStr(
                                mf_Math.Round(tt.termekdarab, 3)
                            ) + ""
                            v.append(arjobb2)
                        }
                        v.append('\n')
                        if (tt.modositok.size != 0) {
                            val modvegres = StringBuilder()
                            for (mod in tt.modositok) {
                                // Only positive quantity changes are printed here, while
                                // szamlasorok also lists negative ones.
                                if (mod.modosito_tipus == 1) {
                                    val valtmegmar = mod.modosito_darab * mod.modosito_mennyiseg
                                    if (valtmegmar > 0) {
                                        val elojel = "+"
                                        var valtmegláto = valtmegmar
                                        valtmegláto = mf_Math.Round(
                                            valtmegláto * tt.teljesarmod, afazas
                                        )
                                        val szoveg = elojel + toStr(valtmegmar) + " " +
                                            tt.kiszerelesnev + " " + mod.modosito_nev + " (" +
                                            toStr(valtmegláto) + ")"
                                        val modnevesz = konyhanyomtato.darabolas(
                                            szoveg, karakterszam - 3
                                        )
                                        for (i2 in modnevesz.indices)
                                            modvegres.append("   ").append(modnevesz[i2])
                                                .append('\n')
                                    }
                                } else if (mod.modosito_teljesar != 0.0) {
                                    val szoveg = mod.modosito_darab.toString() +
                                        "" + mod.modosito_nev + " (" +
                                        toStr(mod.modosito_teljesar) + ")"
                                    val modnevesz = konyhanyomtato.darabolas(
                                        szoveg, karakterszam - 3
                                    )
                                    for (i2 in modnevesz.indices)
                                        modvegres.append("   ").append(modnevesz[i2])
                                            .append('\n')
                                }
                            }
                            // Modifier lines are printed in their own print mode, and only when at
                            // least one was produced.
                            if (modvegres.isNotEmpty())
                                v.append(vkege).append(modvegres).append(vnorm)
                        }
                    }
                }
                // The discount lowers this transaction's printed total, and the discount name
                // follows in parentheses.
                if (kedvezmeny > 0) {
                    oszlopjobba -= kedvezmeny
                    v.append(
                        App.szava("Kedvezmény") +
                            (if (t.kedvezmeny_nev != "") " (" + t.kedvezmeny_nev + ")" else "") +
                            '\n'
                    )
                    val arjobb = "-" + toStr(
                        mf_Math.Round(kedvezmeny, afazas)
                    ) + alappenznem
                    var kedven = " ".repeat(maxOf(0, oszlop1szel)) + ""
                    kedven = igazitr(kedven, oszlop2szel - 1)
                    kedven += arjobb
                    kedven = igazitr(kedven, karakterszam - arjobb.length)
                    v.append(kedven + arjobb + '\n')
                }
                // The service charge is rounded once and added to the printed transaction total,
                // under the szernev label.
                if (szervizertek > 0) {
                    szervizertek = mf_Math.Round(szervizertek, afazas, kerek)
                    oszlopjobba += szervizertek
                    v.append(b.ertek("szernev") + "\n")
                    val arjobb = toStr(mf_Math.Round(szervizertek, afazas)) + alappenznem
                    var kedven = " ".repeat(maxOf(0, oszlop1szel)) + ""
                    kedven = igazitr(kedven, oszlop2szel)
                    kedven += arjobb
                    kedven = igazitr(kedven, karakterszam - arjobb.length)
                    v.append(kedven + arjobb).append('\n')
                }
                v.append(elvalaszto)
                // The per-transaction total is printed bold and right-aligned under a separator.
                val osszesenjobb = toStr(mf_Math.Round(oszlopjobba, afazas)) + alappenznem
                v.append(
                    vszel + vkicso +
                        igazitr(App.szava("Összesen:"), karakterszam - osszesenjobb.length) +
                        osszesenjobb + "\n\n" + vnorm
                )
            }
            v.append(elvalaszto)
            // The VAT table is printed only when afabontasnyom is "1". Its totals are summed from
            // afalist, not from the transactions.
            if (b.ertek("afabontasnyom") == "1") {
                var afaste = igazitr(
                    " ".repeat(maxOf(0, oszlop3szel)) + App.szava("Nettó"),
                    oszlop4szel
                ) + App.szava("")
                afaste = igazitr(afaste, karakterszam - App.szava("Bruttó").length)
                afaste += App.szava("Bruttó")
                v.append(vszel + afaste).append(vnorm).append('\n').append(elvalaszto)
                var netto = 0.0
                var brutto = 0.0
                var afaertek = 0.0
                for (ab in afalist) {
                    netto += ab.netto
                    brutto += ab.brutto
                    afaertek += ab.afa
                    // Name in column 3 width, net from column 3, VAT from column 4, gross
                    // right-aligned at the line end.
                    val soraf = igazitr(
                        igazitr(
                            igazitr(ab.afanev ?: "", oszlop3szel) + toStr(ab.netto),
                            oszlop4szel
                        ) + toStr(ab.afa),
                        karakterszam - toStr(ab.brutto).length
                    ) + toStr(ab.brutto)
                    v.append(soraf).append('\n')
                }
                v.append(vszel)
                var sorofli = igazitr(
                    igazitr(
                        igazitr(App.szava("Összesen"), oszlop3szel) + toStr(netto),
                        oszlop4szel
                    ) + toStr(afaertek),
                    karakterszam - toStr(brutto).length
                ) + toStr(brutto)
                v.append(sorofli).append('\n').append(vnorm).append(elvalaszto)
            }
            // Size flags for the payable line and the foreign-currency line, 0 when the setting is
            // missing.
            val kiemel5 = kiemeles(0)
            val kiemel5valuta = kiemeles(1)
            // With rounding applied, the unrounded total and the rounding come first. Example:
            // total 1495 and kerekites -1 print 1496 and then -1.
            if (kerekites != 0.0) {
                v.append(vnorm).append(vkicso)
                var balojobb = toStr(
                    mf_Math.Round(fizetendoosszeg_total - kerekites, afazas)
                ) + alappenznem
                v.append(
                    igazitr(
                        App.szava("Összesen:"),
                        karakterszam - balojobb.length
                    ) + balojobb
                ).append('\n')
                balojobb = toStr(mf_Math.Round(kerekites, afazas)) + alappenznem
                v.append(
                    igazitr(App.szava("Kerekítés:"), karakterszam - balojobb.length) + balojobb
                ).append('\n')
            }
            v.append(vszel)
            // Flag 1 switches the payable line to the larger size.
            v.append(if (kiemel5 == 1) vkekkis else vkicso)
            kiemeltsor(
                karakterszam, v, App.szava("Fizetendő:"),
                toStr(mf_Math.Round(fizetendoosszeg_total, afazas)) + alappenznem,
                kiemel5
            )
            val euroar = App.euroar
            // The euro line appears only when a rate is set and not zero. For example, 1495 at 400
            // gives 3.74.
            if (euroar != null && euroar != 0.0) {
                v.append(vszel)
                v.append(if (kiemel5valuta == 1) vkekkis else vkicso)
                kiemeltsor(karakterszam, v, App.szava(""),
                    toStr(mf_Math.Round(fizetendoosszeg_total / euroar, 2)) +
                        "", kiemel5valuta)
            }
            v.append(vkicso)
            // Bill info and footer use alignment characters 2 and 3 of the first part.
            if (szamlainfo != "")
                v.append(rendez(blokkberi, 2))
                    .append(htmlszoveg.htmlfeldolgoz(szamlainfo, karakterszam)).append('\n')
            if (szveszost != "")
                v.append(rendez(blokkberi, 3))
                    .append(htmlszoveg.htmlfeldolgoz(szveszost, karakterszam)).append('\n')
            v.append("\n").append(elvalaszto)
            // Trailing blank lines as set for the printer, then the cut command.
            for (i in 0 until printer.vege_sor_szam) v.append('\n')
            v.append(vcut)
            konyhanyomtato.nyomtatas(
                ablak, konyhanyomtato.stringtoprinterformat(v.toString()), printer, 1
            )
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // -----------------------------------------------------------------------------------------
    // nyomtató segédek
    // -----------------------------------------------------------------------------------------

    private fun vezerlo(vararg kodok: Int): String =
        kodok.joinToString("") { it.toChar().toString() }

    /** kiemelés jelzője a szamlarendez beállítás harmadik, vesszővel tagolt részéből */
    private fun kiemeles(i: Int): Int = try {
        // Takes the third part of szamlarendez, then comma-separated item i: "1,0" gives 1 for i =
        // 0 and 0 for i = 1. Any missing part or bad number gives 0.
        b.ertek("szamlarendez").split(*charArrayOf())[2].split(',')[i].trim().toInt()
    } catch (ex: Exception) {
        0
    }

    /** kiemelt sornál a karakterek a kiemelés mértékével szélesebbek, ehhez igazít */
    private fun kiemeltsor(
        karakterszam: Int, v: StringBuilder, szoveg: String, ertek: String, kiemeles: Int
    ) {
        var sor = szoveg
        // Each character takes kiemeles + 1 columns, so the padding is counted in those units.
        val lepes = kiemeles + 1
        var hossz = szoveg.length * lepes + ertek.length * lepes
        // Example: width 48, kiemeles 1, a 10-character label and an 8-character value give 36
        // columns, so 6 spaces are added. Text already too wide gets no padding.
        while (hossz < karakterszam) {
            sor += " "
            hossz += lepes
        }
        v.append(sor + ertek + "\n")
    }
}
