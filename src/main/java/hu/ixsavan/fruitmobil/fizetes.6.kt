package hu.ixsavan.fruitmobil

import android.database.sqlite.SQLiteDatabase
import androidx.compose.runtime.snapshots.SnapshotStateList
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.fizetestype
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap

class fizetes : FruitForm() {
    private val kerek = MidpointRounding.AwayFromZero

    private var asztal_id: Long = 0
    private var minkor: Int = 0
    private var asztalrendelesid: Long = 0
    private var reszfizetes: Int = 0
    private var asztalnev: String? = null
    private var aktszerviz: Double = 0.0
    private var aktivelvitel: Int = 0
    private var fizetgrid: List<termekgridtyp_alap> = emptyList()
    private var fizetendoosszeg_total: Double = 0.0
    private var fizetendoosszeg: Double = 0.0
    private val fizeteslist: SnapshotStateList<fizetestype>
    private val syncfelcase: String
    private val fizetendolist: SnapshotStateList<fizetendotype>

    private fun masikterminal(): Boolean {
        // True when any of these terminal settings holds one of the listed values. Any other value
        // counts as false.
        return b.ertek("saltpayvisa") == "1" ||
                b.ertek("saltpayvisa") == "3" ||
                b.ertek("raifvisa") == "1" ||
                b.ertek("vivavisa") == "1" ||
                b.ertek("vivavisa") == "10" ||
                b.ertek("novovisa") == "1" ||
                b.ertek("otpvisa") == "1" ||
                b.ertek("festivisa") == "1" ||
                b.ertek("festivisa") == "2" ||
                b.ertek("hpvisa") == "1" ||
                b.ertek("hpvisa") == "2" ||
                b.ertek("khvisa") == "1"
    }

    companion object {
        @JvmField
        @Volatile
        var fizetesvege: Int = 0

        private fun szerviz(t: termekgridtyp_alap, form: fizetes): Double {
            var szervizd =
                hu.ixsavan.fruitmobil.tableload.Math.Round(
                    (t.termekarmod * t.termekdarab),
                    App.alappenzkerek,
                    form.kerek
                )
            // Reversed service fee: the fee is the difference of two rounded totals, so fee plus
            // price is itself rounded. With price 1234, 10 % and 0 decimals, this gives 1357 -
            // 1234 = 123, while the other branch gives 123.4, which is not rounded.
            if (form.b.forditottszerviz != 0 && !(form.b.forditottszerviz == 2 && form.aktivelvitel == 1)) {
                szervizd =
                    hu.ixsavan.fruitmobil.tableload.Math.Round(
                        (t.termekarmod * t.termekdarab) * (1 + (form.aktszerviz) / 100),
                        App.alappenzkerek,
                        form.kerek
                    ) - szervizd
            } else {
                szervizd = szervizd * (form.aktszerviz) / 100
            }
            return szervizd
        }


        /**
         * Runs on the UI thread, so worker threads can report through it. When ujratolt is set,
         * the form reloads after the message.
         */
        private fun hibauzenet(form: fizetes, szoveg: String, ujratolt: Boolean = false) {
            form.runOnUiThread(Runnable {
                App.uzenet(
                    form,
                    szoveg,
                    null
                )
                if (ujratolt) form.feltolt()
            })
        }
    }

    private fun kedvezmenyszervizdijbol(
        maradekkedvezmeny: Double,
        fizetgrid: List<termekgridtyp_alap>,
        szervizdijTotal: Double,
        szamlaosszeg: Double
    ): DoubleArray {
        var maradekkedvezmeny = maradekkedvezmeny
        var szervizdijmaradek = szervizdijTotal
        var szamlaosszeg = szamlaosszeg
        // Discount no larger than the service fee: each item's fee is scaled by (total - discount)
        // / total. For example, total 1000 and discount 200 give ratio 0.8; with fees 600 and 400
        // the first becomes 480 (remainder 200 - 120 = 80) and the last becomes 400 - 80 = 320, so
        // the fees add up to exactly 800.
        if (szervizdijTotal > 0 && maradekkedvezmeny <= szervizdijTotal) {
            //ha a maradek kedvezmeny kisebb mint a szervizdij, akkor a maradek kedvezmenyt kivonjuk a szerviz dijbol
            val szervizmentes = szervizdijTotal - maradekkedvezmeny
            val kedvezmenymutato = szervizmentes / szervizdijTotal
            var szervmin = 0
            var szervminis = 0
            for (t in fizetgrid) {
                // the last item with a service fee takes the rounding remainder
                if (t.szervizdijment > 0) szervmin = szervminis
                szervminis++
            }

            var maradek = maradekkedvezmeny

            var tetelsorszam = 0

            for (t in fizetgrid) {
                if (t.szervizdijment > 0 && tetelsorszam != szervmin) {
                    val umper =
                        hu.ixsavan.fruitmobil.tableload.Math.Round(
                            (t.szervizdijment * kedvezmenymutato),
                            App.alappenzkerek + 2
                        )
                    maradek -= (t.szervizdijment - umper)
                    t.szervizdijment = umper
                } else if (t.szervizdijment > 0 && tetelsorszam == szervmin) {
                    t.szervizdijment = t.szervizdijment - maradek
                }
                tetelsorszam++
            }
            szervizdijmaradek = szervizmentes
            szamlaosszeg -= maradekkedvezmeny
            // Zeroing the discount here keeps the second branch from running as well.
            maradekkedvezmeny = 0.0
        }
        // Discount larger than the service fee: the whole fee is cancelled and the rest of the
        // discount carries over. With no service fee (total 0), neither branch runs and the inputs
        // come back unchanged.
        if (szervizdijmaradek > 0 && maradekkedvezmeny > szervizdijmaradek) {
            for (t in fizetgrid) {
                t.szervizdijment = 0.0
            }
            szamlaosszeg -= szervizdijmaradek
            maradekkedvezmeny -= szervizdijmaradek
            szervizdijmaradek = 0.0
        }
        // The order is remaining discount, remaining service fee, invoice amount.
        return doubleArrayOf(maradekkedvezmeny, szervizdijmaradek, szamlaosszeg)
    }

    private fun elonyugta_Click() {
        try {
            if (jogos.elonyugta != 0 && !folyamatban) {
                val penz = aktpenznem()

                val telj = adatbazis.kapcsolat()

                val reszeloyugtabol = (reszfizetes == 1 && b.ertek("elonyugta_zaras") != "0")
                var nyugtaasztal_id = asztalrendelesid
                if (reszeloyugtabol) {
                    // A null result means the copy failed or there are no counters, so nothing is
                    // printed.
                    nyugtaasztal_id = reszelonyugtaasztal(telj, penz?.fizetoeszkozid) ?: return
                } else {
                    var zaroban = ""
                    if (b.ertek("elonyugta_zaras") == "1") zaroban = ", status = 1"
                    // Marks a synced row as changed again: 1 becomes 2 and 3 becomes 4, while 2, 4
                    // and NULL stay. Any other value becomes NULL, because the CASE has no ELSE.
                    adatbazis.ExecuteNonQuery(
                        telj,
                        "UPDATE asztal_rendeles SET syncfel = CASE " +
                                "WHEN syncfel = 2 THEN 2 " +
                                "WHEN syncfel is null THEN null " +
                                "WHEN syncfel = 1 THEN 2 " +
                                "WHEN syncfel = 3 THEN 4 " +
                                "WHEN syncfel = 4 THEN 4 END" +
                                zaroban + ", " +
                                "elonyugta_penznem = ?, " +
                                "elonyugta_nyomdb = IFNULL(elonyugta_nyomdb, 0) + 1 " +
                                "WHERE " + "asztalrendelesid = ?",
                        *arrayOf<Any?>(penz?.fizetoeszkozid, asztalrendelesid)
                    )
                }

                // The amount of the rounding line, or 0 when there is none; it is added to the
                // payable amount.
                val tadni =
                    if (fizetendolist.filter { it.kerekites == 1 }.firstOrNull() != null) fizetendolist.filter { it.kerekites == 1 }.firstOrNull()!!.fizetendoosszege else 0.0
                val fizfizlist = ArrayList<fizetestype>(fizeteslist)
                // With no payment entered, the receipt gets one payment in the current currency
                // that covers the total.
                if (fizfizlist.isEmpty() && penz != null) {
                    val penztipfiz = fizetestype()

                    var penztipusosszeg = hu.ixsavan.fruitmobil.tableload.Math.Round(
                        (fizetendoosszeg_total / penz.arfolyam),
                        2
                    )
                    // Raises the amount in 0.01 steps until, converted back and rounded, it covers
                    // the total. For example, a total of 1001 at rate 400 starts at 2.50 (1000 <
                    // 1001) and stops at 2.51 (1004).
                    while (hu.ixsavan.fruitmobil.tableload.Math.Round(
                            (penztipusosszeg * penz.arfolyam),
                            App.alappenzkerek
                        ) < fizetendoosszeg_total
                    ) penztipusosszeg = penztipusosszeg + 0.01
                    penztipfiz.osszeg = penztipusosszeg
                    penztipfiz.hosszunev = penz.hosszunev + ":"
                    penztipfiz.rovidnev = penz.rovidnev
                    penztipfiz.penznem = penz.fizetoeszkozid
                    penztipfiz.arfolyam = penz.arfolyam
                    fizfizlist.add(penztipfiz)
                }

                val afabontasList = hu.ixsavan.fruitmobil.tableload.globals.afabontas(
                    fizetgrid,
                    aktszerviz,
                    null,
                    if (b.ertek("afaosszevonas") == "1") 1 else 0,
                    App.alappenzkerek,
                    b.ertek("szernev"),
                    b.ertek("szervizafa"),
                    b.ertek("elvitelszerviz")
                )

                var afabontlist = afabontasList ?: kotlin.collections.ArrayList()
                afanevek(afabontlist)

                var szervizdijafaosszes = 0.0
                for (k in afabontlist.filter { it.szervizdije == 1 }.toList()) {
                    szervizdijafaosszes +=  k.brutto
                }

                var fizetendo = fizetendoosszeg + tadni
                var visszajaroaktiv_ = visszajaroaktiv
                val teljesmentes = asztal_id <= -100
                val nyugta_id = (globals.forgalommezok?.rendeles_szamlak ?: 0L) + 1L

                val grid = this.fizetgrid

                // Set before the worker starts, so a second click is ignored until the UI thread
                // clears it.
                folyamatban = true

                Thread(Runnable {
                    try {
                        konyhanyomtato.konyhanyomtato(
                            this,
                            asztalrendelesid,
                            "",
                            false,
                            false,
                            asztalnev,
                            false,
                            asztal_id,
                            minkor
                        )

                        szamlanyomtatas(
                            this,
                            nyugtaasztal_id,
                            nyugta_id,
                            telj,
                            afabontlist,
                            grid,
                            App.szava("ELŐNYUGTA"),
                            "",
                            tadni,
                            aktszerviz,
                            0.0,
                            0,
                            0,
                            0,
                            fizfizlist,
                            fizetendo,
                            0.0,
                            0.0,
                            (if (visszajaroaktiv_) 1 else 0),
                            szervizdijafaosszes,
                            null,
                            asztal_id,
                            asztalnev,
                            -1,
                            0
                        )
                    } catch (ex: Exception) {
                        // A print error is only logged; the form still closes below.
                        globals.hiba(ex.message + globals.stacktrace(ex))
                    }
                    runOnUiThread(Runnable {
                        folyamatban = false
                        // 2 marks a partial advance receipt and 1 a normal one. With asztal_id <=
                        // -100 the form stays open.
                        if (reszeloyugtabol) {
                            fizetesvege = 2
                            finish()
                        } else if (!teljesmentes) {
                            fizetesvege = 1
                            finish()
                        }
                    })
                }, "elonyugta").start()
            }
        } catch (ex: Exception) {
            folyamatban = false
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    private fun afanevek(afabontlist: List<afabonttype>) {
        val afakodok = HashMap<Long, String?>()
        adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT afaid, afa_nev FROM afa").use { row1 ->
            while (row1.moveToNext()) {
                // An id that does not parse is stored under 0.
                afakodok.put(
                    adatbazis.mezo(row1, "afaid").toDoubleOrNull()?.toLong() ?: 0L,
                    App.ekezetconvert(adatbazis.mezo(row1, "afa_nev"))
                )
            }
        }

        for (k in afabontlist) {
            // Only non-service rows without a name get one, in the form "name (rate%)", or just
            // "(rate%)" when the rate id is unknown.
            if (k.szervizdije == 0 && k.afanev == null) {
                val vc = afakodok.get(k.afaid)
                val punkt = if (vc == null) "" else "$vc "
                val kedw = ")"
                k.afanev = punkt + "(" + hu.ixsavan.fruitmobil.tableload.Math.ToString(k.afa_ertek) + "%" + kedw
            }
        }
    }

    private fun reszelonyugtaasztal(
        telj: SQLiteDatabase,
        elonyugta_penznem: Long?
    ): Long? {
        // Without the counters no new id can be chosen.
        val forgalommezok = globals.forgalommezok ?: return null
        val nyugtaasztal_id = forgalommezok.asztal_rendeles + 1L

        val oszlopnevek = ArrayList<String>()
        // The column list is read from the schema, so the copy follows any column added to
        // asztal_rendeles.
        adatbazis.ExecuteReader(telj, "PRAGMA table_info(asztal_rendeles)").use { v1 ->
            while (v1.moveToNext()) oszlopnevek.add(adatbazis.mezo(v1, "name"))
        }

        // copies the order row, overriding the columns that belong to the new advance receipt
        val selectoszlopok = oszlopnevek.map { when(it) {
            "asztalrendelesid" -> "?"
            "rendeles_user_id" -> globals.userid.toString()
            "munkanap_id" -> App.aktmunkanap.toString()
            "gep_id" -> App.gepid.toString()
            "syncfel" -> "NULL"
            "status" -> "1"
            "zaras_osszeg" -> "NULL"
            "zaras_borravalo" -> "NULL"
            "zaras_szervizdij" -> "NULL"
            "vegeido" -> "NULL"
            "helyszin_id" -> App.helyszin.toString()
            "astorno_id" -> "NULL"
            "elonyugta_nyomdb" -> "1"
            "elonyugta_penznem" -> elonyugta_penznem?.toString() ?: "NULL"
            "zaras_kedvezmeny" -> "NULL"
            else -> it
        } }.toTypedArray()

        telj.beginTransaction()
        try {
            // The bind order matters: the first ? is the new id in the SELECT list, and the second
            // is the source row.
            adatbazis.ExecuteNonQuery(telj, "INSERT INTO asztal_rendeles (" + oszlopnevek.joinToString(",") + ") SELECT " + selectoszlopok.joinToString(",") + " FROM asztal_rendeles WHERE asztalrendelesid = ?", *arrayOf(nyugtaasztal_id, asztalrendelesid))
            for (t in fizetgrid) {
                adatbazis.ExecuteNonQuery(telj, "UPDATE rendeles SET " + syncfelcase + ", asztal_rendeles_id = ? WHERE rendelesid = ?", nyugtaasztal_id, t.rendelesid)
                adatbazis.ExecuteNonQuery(telj, "UPDATE rendeles_modositok SET " + syncfelcase + ", asztal_rendeles_id = ? WHERE rendeles_id = ?", nyugtaasztal_id, t.rendelesid)
            }
            // The counter row is updated in the same transaction as the copy, so a rollback leaves
            // both unchanged.
            telj.execSQL("UPDATE szinkron SET asztal_rendeles = '$nyugtaasztal_id'")
            telj.setTransactionSuccessful()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            return null
        } finally {
            telj.endTransaction()
        }
        // The in-memory counter only advances after a successful commit.
        forgalommezok.asztal_rendeles = nyugtaasztal_id
        return nyugtaasztal_id
    }
}
