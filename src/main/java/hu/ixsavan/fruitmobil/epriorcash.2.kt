package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap
import hu.ixsavan.fruitmobil.tableload.termekgridtype_alap

object epriorcash {

    /**
     * Header, footer and product block sizes are fixed. The per-product name arrays hold exactly
     * blokkdb entries, so an empty grid gives empty arrays.
     */
    private class blokknevektype(blokkdb : Int) {
        val fejlec = Array(20) {""}
        val alsosor = Array(15) {""}
        val termekblokk = Array(6) {Array(20) {""}}
        val termeknev = Array(blokkdb) {""}
        val termeknev_teljes = Array(blokkdb) {""}
        val kiszerelesnev = Array(blokkdb) {""}
        val fizetosmodositonevek = Array(blokkdb) {""}
        val modositonevek = Array(blokkdb) {""}
    }

    @Composable
    fun afabontaspanel(afalist: List<afabonttype>) {
        Column(modifier = Modifier
            .width(370.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // Each entry gets one 45dp row, with the name and the gross amount splitting the width
            // equally.
            for (a in afalist) {
                Row (modifier = Modifier
                    .fillMaxWidth()
                    .height(45.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(modifier = Modifier
                        .weight(1f),
                        text = a.gyorsnev,
                        textAlign = TextAlign.Left,
                        fontSize = 20.sp)
                    Text(modifier = Modifier
                        .weight(1f),
                        text = ts(a.brutto),
                        textAlign = TextAlign.Right,
                        fontSize = 20.sp)
                }
            }
        }
    }

    private fun blokkforditasbetolt(fizetgrid : termekgridtype_alap, nyelv : Int) : blokknevektype {
        val blokkdb = fizetgrid.termekek.size
        val blokknevek = blokknevektype(blokkdb)
        // Index i in each name array matches position i in fizetgrid.termekek.
        for (i in 0..< blokkdb) {
            // Every element must be a termekgridtyp_alap, or the cast throws ClassCastException.
            val fizetgridtermek = fizetgrid.termekek[i] as termekgridtyp_alap
            blokknevek.termeknev[i] = fizetgridtermek.termeknev
            blokknevek.termeknev_teljes[i] = fizetgridtermek.termeknev_teljes
            blokknevek.kiszerelesnev[i] = fizetgridtermek.kiszerelesnev
            blokknevek.fizetosmodositonevek[i] = fizetgridtermek.fizetosmodositonevek
            blokknevek.modositonevek[i] = fizetgridtermek.modositonevek
        }
        return blokknevek
    }

    fun getstatus() : Int {
        try {
            val valasz = hu.ixsavan.fruitmobil.priorcashkozos.kuldes("Request2", "command=rs&ver=v2", 15000, content = { "" })
            val priorvalasz = priorvalasz.feldolgoz(valasz)
            // Only F000 gives 1. Every other code, and any exception below, gives 0, so callers
            // cannot tell a bad status from a failed request.
            when (priorvalasz.errorCode) {
                "F000" -> {
                    return 1
                }
                else -> {
                    return 0
                }
            }
        }
        catch (e: Exception) {
            epriorlog("===\t" + globals.curtime() + "\t" + e.message + (e.cause?.toString() ?: ""))
            globals.hiba(e.message + (e.cause?.toString() ?: "") + globals.stacktrace(e))
        }
        return 0
    }

    fun xreport (@Suppress("UNUSED_PARAMETER") recpttype : Int = 1) : Int {
        try {
            val teljesreportcontent = "pgr\t0\t5"
            val valasz = hu.ixsavan.fruitmobil.priorcashkozos.kuldes("Request2", "command=$teljesreportcontent&ver=v2", 15000, content = { "" })
            val priorvalasz = priorvalasz.feldolgoz(valasz)
            when (priorvalasz.errorCode) {
                "F000", "F030" -> {
                    return 1
                }
                else -> {
                    uzenet("Nyomtatás sikertelen!\n" + priorcashkozos.hibaszoveg(priorvalasz))
                    return 0
                }
            }
        }
        catch (e: Exception) {
            priorcashkozos.hibajelzes(hu.ixsavan.fruitmobil.App.szava("Nyomtatás sikertelen!") + "\n" +
                    priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }
    }

    /**
     * Returns null after reporting the error, so callers must handle a missing response.
     */
    fun tranzlekeres() : priorvalasz? {
        try {
            val waitms = tryparse(b("priorcashwait"))
            // Thread.sleep throws on a negative argument, so the clamp keeps a negative
            // priorcashwait setting from failing the query. For example, -500 becomes -400 and
            // then 0, while 200 waits 300.
            Thread.sleep((waitms + 100).coerceAtLeast(0).toLong())
            val tranzakcio = "P"
            val valasz = penztargepkuldes("Command=rfpd\t" + tranzakcio)
            return priorvalasz.feldolgoz(valasz)
        }
        catch (e: Exception) {
            priorcashkozos.hibajelzes(hu.ixsavan.fruitmobil.App.szava("Pénztárgép lekérdezés sikertelen!") + "\n" +
                    priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return  null
        }
    }
}
