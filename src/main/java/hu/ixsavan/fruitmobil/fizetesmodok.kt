/*
 * Runs card payments and refunds through Teya. teyav2fizet totals the amounts due and any tip,
 * shows the Teya dialog, and writes a changed tip back into the caller's tip list. It then packs
 * the transaction ids and the card response into a fizetesvalasz. teyastorno refreshes the access
 * token and POSTs a refund for the amount plus tip. It returns the prefixed transaction id, or
 * null on any failure.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.fizetestype
import hu.ixsavan.fruitmobil.tableload.vivovalasz
import java.io.IOException

object fizetesmodok {

    /**
     * The result starts as a copy of the passed-in ids, response and visszajaro, and is returned
     * unchanged when the Teya branch does not run.
     */
    @Throws(InterruptedException::class)
    fun teyav2fizet(
        van_visa_fizetes: Double,
        fizetoeszkozok: List<fizetestype>,
        borravalo: MutableList<fizetestype>,
        aktform: FruitForm,
        FPtran: String,
        HPtran: String,
        fizvalassz: vivovalasz?,
        visszajaro: Int,
    ): fizetesvalasz {

        val fv = fizetesvalasz()
        fv.FPtran = FPtran
        fv.HPtran = HPtran
        fv.fizvalassz = fizvalassz
        fv.visszajaro = visszajaro


        // The Teya flow runs only for a positive van_visa_fizetes and only when the "saltpayvisa"
        // setting is "2".
        if (van_visa_fizetes > 0 && App.beallitasok?.ertek("saltpayvisa") == "2") {
            var teyaform = teya(0, aktform)
            var ossz = 0.0
            // Only entries with penznem 1 or fpatkuld 1 count. For example, 1000 with penznem 1
            // plus 500 with neither flag gives ossz 1000.
            for (f in fizetoeszkozok) {
                if (f.penznem == 1L || f.fpatkuld == 1.toShort()) ossz += f.osszeg
            }
            var bo = 0.0

            // The tip is added only when no change is due.
            if (visszajaro == 0) {
                for (f in borravalo) {
                    if (f.penznem == 1L || f.fpatkuld == 1.toShort()) bo += f.osszeg
                }
            }

            // The amounts are rounded to App.alappenzkerek decimals with halves away from zero,
            // but the display strings are built from the unrounded sums.
            teyaform.osszeg = Math.Round(ossz, App.alappenzkerek, MidpointRounding.AwayFromZero)
            teyaform.borravalooszeg =
                Math.Round(bo, App.alappenzkerek, MidpointRounding.AwayFromZero)
            teyaform.hposszeg = Math.ToString(ossz) + App.alappenznem
            teyaform.hpborravalo = Math.ToString(bo) + App.alappenznem
            teyaform.hposszesen = Math.ToString(ossz + bo) + App.alappenznem


            teyaform.ShowDialog()

            // When the dialog reports siker 0, the result comes back with siker 0 and the original
            // ids.
            if (teyaform.siker == 0) {
                fv.siker = 0
                return fv
            }


            try {
                // The tip goes into the first entry with penznem 1, otherwise the first with
                // fpatkuld 1. If neither exists, a new penznem 1 entry at rate 1.0 is appended.
                // This changes the caller's list.
                if (teyaform.kellborravaloupdate == 1) {
                    var frissit = false

                    // A positive tip clears the change due.
                    if (teyaform.borravalooszeg > 0.0) {
                        fv.visszajaro = 0
                    }
                    for (f in borravalo) {

                        if (f.penznem == 1L) {
                            f.osszeg = teyaform.borravalooszeg
                            frissit = true
                            break
                        }
                    }

                    if (!frissit) {
                        for (f in borravalo) {
                            if (f.fpatkuld == 1.toShort()) {
                                f.osszeg = teyaform.borravalooszeg
                                frissit = true
                                break
                            }
                        }
                    }

                    // A zero tip with no matching entry adds nothing.
                    if (!frissit && teyaform.borravalooszeg > 0.0) {
                        var bo = fizetestype()
                        bo.penznem = 1
                        bo.osszeg = teyaform.borravalooszeg
                        bo.arfolyam = 1.0
                        borravalo.add(bo)
                    }
                }

            } catch (e: Exception) {
                // Errors are only logged, so the payment still completes.
                globals.hiba(e.message + globals.stacktrace(e))
            }


            fv.FPtran = "TEYA" + teyaform.tranzid
            fv.HPtran = "TEYA" + teyaform.gateway_payment_id


            // The fizosszeg field falls back to 0 when the response has no requested amount.
            val tv = teyaform.tranzakciovalasz
            if (tv != null) {
                try {
                    val vivoval = vivovalasz()
                    vivoval.datum = tv.created_at
                    vivoval.tid = tv.terminal_id
                    vivoval.fizosszeg = (tv?.requested_amount?.amount ?: 0).toDouble()
                    // csak a meglévő mezőket írjuk felül
                    tv?.metadata?.payment_method_details?.authorisation_code?.let { vivoval.auth = it }
                    tv?.metadata?.payment_method_details?.response_code?.let { vivoval.respMessageResp = it }
                    vivoval.transzam = tv.transaction_id
                    tv?.metadata?.payment_method_details?.card?.brand?.let { vivoval.cardtype = it }
                    tv?.metadata?.payment_method_details?.card?.last4?.let { vivoval.cardnum = "**** **** **** " + it }

                    fv.fizvalassz = vivoval
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }

        }

        return fv
    }

    fun teyastorno(
        ablak: FruitForm,
        database: SQLiteDatabase?,
        gateway_payment_id: String,
        osszeg: Double,
        borravalo: Double,
    ): String? {
        // The amount is sent in hundredths. For example, osszeg 12.345 and borravalo 1.0 give
        // 1234.5 + 100 = 1334.5, which rounds to 1335.
        var amount = Math.Round((osszeg * 100.0) + (borravalo * 100.0), 0, MidpointRounding.AwayFromZero).toInt()


        try {
            //megújítjuk a tokent
            globals.teyarefresh(database)

            var refreq = teyarefundtype()
            refreq.amount = amount
            refreq.gateway_payment_id = gateway_payment_id

            val refreqjson = teyahttp.gson.toJson(refreq)
            globals.teyalog("===> REFUND https://api.teya.com/poslink/v1/refunds $refreqjson")
            var tk = App.beallitasok?.ertek("teyaatoken") ?: ""
            val valasz = teyahttp.keres(
                "POST",
                "https://api.teya.com/poslink/v1/refunds",
                "application/json",
                refreqjson,
                "Bearer " + tk,
                15000
            )
            // An unsuccessful HTTP reply shows the error text and yields null.
            if (!valasz.sikeres) {
                var hiba = teyahttp.hibaszoveg(valasz)
                globals.teyalog("<=== SIKERTELEN REFUND " + hiba)
                App.uzenet(ablak, hiba, null)
                return null
            }


            globals.teyalog("<===" + valasz.szoveg)
            val tv1 = teyahttp.gson.fromJson(valasz.szoveg, teyarefundvalasztype::class.java)

            // Only status "SUCCESSFUL" counts as a completed refund.
            if (tv1?.status == "SUCCESSFUL") {
                return "TEYA" + tv1.transaction_id
            } else {
                App.uzenet(ablak, App.szava("Teya stornó sikertelen!"), null)
                return null
            }
        } catch (e: IOException) {
            // A connection failure is shown to the user, while other exceptions are only logged;
            // both end in null.
            globals.teyalog("<=== SIKERTELEN REFUND " + e.message)
            App.uzenet(ablak, e.message ?: App.szava("Kapcsolódás sikertelen!"), null)
            return null
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
        return null
    }

    /**
     * Here siker stays 1 unless the Teya dialog reports siker 0.
     */
    class fizetesvalasz {
        var fizvalassz: vivovalasz? = null
        var visszajaro: Int = 0
        var siker: Int = 1
        var FPtran: String = ""
        var HPtran: String = ""
    }
}
