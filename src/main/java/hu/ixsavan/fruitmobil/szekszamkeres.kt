package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.io.use

fun tulajdonsagcsoportokbetolt(): ArrayList<tulajdonsagcsoporttype> {
    var ret = arrayListOf<tulajdonsagcsoporttype>()
    var sql: String
    sql =
        "SELECT tulajdonsagcsoport.tcsnev as tcsnev, tulajdonsagcsoport.tcstipus as tcstipus, tulajdonsagcsoport.tulajdonsagcsoportid as tulajdonsagcsoportid, " +
            " tulajdonsag.tulajdonsagid as tulajdonsagid, tulajdonsag.tnev as tnev, IFNULL(tulajdonsag.alaptul, 0) as alaptul " +
            " FROM tulajdonsagcsoport " +
            " JOIN tulajdonsag ON tulajdonsag.tulajdonsagcsoport_id = tulajdonsagcsoport.tulajdonsagcsoportid AND tulajdonsag.tvalid = 1" +
            " WHERE tulajdonsagcsoport.tcsvalid = 1 ORDER BY tulajdonsagcsoport.tcsnev, tulajdonsagcsoport.tulajdonsagcsoportid, tulajdonsag.tnev"
    var idx = 0
    var aktcs = -1L
    // Rows for one group must arrive back to back, which the ORDER BY on name then group id
    // guarantees even when two groups share a name.
    adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql).use {
        while (it.moveToNext()) {
            // új csoport kezdődik, ha a csoportazonosító megváltozik
            if (globals.ertekl(it, "tulajdonsagcsoportid") != aktcs) {
                idx++
                val cs = tulajdonsagcsoporttype()
                cs.tcsnev = App.ekezetconvert(adatbazis.mezo(it, "tcsnev"))
                // The type is read as a number and then truncated. An unparsable value falls back
                // to 1, the multi-select behaviour in check3change.
                cs.tcstipus = adatbazis.mezo(it, "tcstipus").toDoubleOrNull()?.toInt() ?: 1
                cs.tcsvalid = 1
                cs.tulajdonsagcsoportid = globals.ertekl(it, "tulajdonsagcsoportid")
                cs.idx = idx
                ret.add(cs)
                aktcs = cs.tulajdonsagcsoportid
            }

            val ts = tulajdonsagtype()
            ts.tvalid = 1
            ts.tulajdonsagid = globals.ertekl(it, "tulajdonsagid")
            ts.alaptul = adatbazis.mezo(it, "alaptul").toDoubleOrNull()?.toInt() ?: 0
            // Only an alaptul of exactly 1 starts checked; NULL becomes 0 in the query.
            ts.csekk = ts.alaptul == 1
            ts.tnev = App.ekezetconvert(adatbazis.mezo(it, "tnev"))
            // idx counts the groups added so far, so idx - 1 is the group opened for this row. The
            // inner JOIN means a group with no valid properties is never returned.
            ret[idx - 1].tulajdonsaglista.add(ts)
        }
    }
    return ret
}

fun vendegcsoport(
    minta: tulajdonsagcsoporttype,
    vendeg: Int,
    keresesmod: Int,
    tulajdonsagcsoportindex: Int,
    alapcsekk: (tulajdonsagtype) -> Boolean
): tulajdonsagcsoporttype {
    var cs = tulajdonsagcsoporttype()
    cs.tcsnev = minta.tcsnev
    cs.tcstipus = minta.tcstipus
    cs.tcsvalid = 1
    cs.tulajdonsagcsoportid = minta.tulajdonsagcsoportid
    cs.idx = tulajdonsagcsoportindex
    cs.vendeg_id = vendeg
    // With keresesmod other than 0, vendeg_nev is left unchanged.
    if ((vendeg > 0) && (keresesmod == 0))
        cs.vendeg_nev = App.szava("Vendég") + " " + vendeg
    else if ((vendeg == 0) && (keresesmod == 0))
        cs.vendeg_nev = App.szava("Minden vendég")
    for (i in 0 until minta.tulajdonsaglista.count()) {
        // Each group gets new property objects, so checking one guest's copy never changes the
        // template or another guest.
        var ts = tulajdonsagtype()
        ts.tvalid = 1
        ts.tulajdonsagid = minta.tulajdonsaglista[i].tulajdonsagid
        ts.alaptul = minta.tulajdonsaglista[i].alaptul
        // The callback runs before tnev is copied, so it sees only tvalid, tulajdonsagid and
        // alaptul.
        ts.csekk = alapcsekk(ts)
        ts.tnev = minta.tulajdonsaglista[i].tnev
        cs.tulajdonsaglista.add(ts)
    }
    return cs
}

fun check3change(cs: tulajdonsagcsoporttype, aktcheck: tulajdonsagtype, fulllista: List<tulajdonsagcsoporttype>) {
    try {
        // Type 1 toggles independently; any other type acts as a radio group where clicking the
        // selected item keeps it selected.
        if (cs.tcstipus == 1) {
            aktcheck.csekk = !aktcheck.csekk
            if (cs.vendeg_id == 0)
                // An edit in the vendeg_id 0 group is copied by tulajdonsagid into every list from
                // index 1 on; index 0 is skipped, and a list of one or none copies nothing.
                for (idx in 1..fulllista.count() - 1) {
                    for (tsstest in fulllista[idx].tulajdonsaglista) {
                        if (tsstest.tulajdonsagid == aktcheck.tulajdonsagid)
                            tsstest.csekk = aktcheck.csekk
                    }
                }
        } else {
            for (ts in cs.tulajdonsaglista) {
                if (ts.csekk && ts !== aktcheck)
                    ts.csekk = false
                else if (ts === aktcheck)
                    ts.csekk = true
            }
            // Every property's state is copied, so the items just cleared are cleared in the other
            // lists too.
            if (cs.vendeg_id == 0)
                for (ts in cs.tulajdonsaglista) {
                    for (idx in 1..fulllista.count() - 1) {
                        for (tsstest in fulllista[idx].tulajdonsaglista) {
                            if (tsstest.tulajdonsagid == ts.tulajdonsagid)
                                tsstest.csekk = ts.csekk
                        }
                    }
                }
        }
    } catch (e: Exception) {
        // Errors are reported rather than thrown, because this runs from a click handler.
        globals.hiba(e.message + globals.stacktrace(e))
    }
}

@Composable
fun tulajdonsagvalasztmobil(
    cs: tulajdonsagcsoporttype,
    fulllista: List<tulajdonsagcsoporttype>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (cs.vendeg_nev != "") {
            Text(
                modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
                text = cs.vendeg_nev, color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
        }
        Text(
            modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
            text = cs.tcsnev + ":", color = Color(0xFF555555), fontSize = 13.sp, fontWeight = FontWeight.Bold
        )

        // Sorokba rendezve: max 2 oszlop
        val rows = cs.tulajdonsaglista.chunked(2)
        for (row in rows) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (ts in row) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .kijelolthatter(ts.csekk, kivalasztasszine = Color(0xFFF2F2F2))
                            .nemvillanokatt({ check3change(cs, ts, fulllista) })
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        var szov = ts.tnev
                        if (cs.tcstipus == 2)
                            szov = if (ts.csekk) "● $szov" else "○ $szov"
                        else
                            szov = if (ts.csekk) "✓ $szov" else szov
                        Text(text = szov,
                            color = if (ts.csekk) Color.White else Color(0xFF333333),
                            fontSize = 14.sp, fontWeight = if (ts.csekk) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                // ha csak 1 elem az utolsó sorban, üres Spacer töltse ki a helyet
                if (row.size < 2) {
                    // The weighted Spacer keeps a lone last item at half width instead of
                    // stretching it.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
