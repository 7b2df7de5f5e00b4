/*
 * Builds a month-then-day picker over working days held as Compose state, so a UI reading these
 * lists and fields redraws when they change. munkanapok reads type 1 rows, ordered by nyitas_ido,
 * into munkanaptipus values. betolt stores them and collects distinct (year, month) pairs in
 * first-seen order. honapvalt fills munkanaplist with one month's days, and napvalaszt turns a day
 * into an id. Call betolt first, because osszes starts empty.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Calendar

/** Közös hónap+nap választó munkanapok listája alapján. */
class datumvalaszto {
    companion object {
        /** A tipus = 1 munkanapok nyitási idő szerint; az értelmezhetetlen nyitási idejűek kimaradnak. */
        fun munkanapok(ds: adatforras): List<munkanaptipus> {
            val lista = mutableListOf<munkanaptipus>()
            for (sor in ds.query("SELECT munkanapid, nyitas_ido, zaras_ido FROM munkanap WHERE tipus = 1 ORDER BY nyitas_ido")) {
                val nyitasIdo = sor.s("nyitas_ido")
                // A row whose opening time cannot be parsed is skipped.
                val nyitas = admin.datumparse(nyitasIdo) ?: continue
                val idk = Calendar.getInstance().apply { time = nyitas }
                lista.add(
                    munkanaptipus(
                        sor.d("munkanapid").toLong(),
                        nyitasIdo,
                        sor["zaras_ido"],
                        idk.get(Calendar.YEAR),
                        idk.get(Calendar.MONTH) + 1,
                        idk.get(Calendar.DAY_OF_MONTH)
                    )
                )
            }
            return lista
        }
    }

    private var osszes: List<munkanaptipus> = emptyList()
    val honaplist = mutableStateListOf<Pair<Int, Int>>()
    var akthoidx by mutableStateOf(-1)
        private set
    val munkanaplist = mutableStateListOf<munkanaptipus>()
    var aktnap by mutableStateOf(-1)
        private set
    var aktmunkanapid by mutableStateOf<Long?>(null)

    fun betolt(lista: List<munkanaptipus>) {
        osszes = lista
        honaplist.clear()
        for (mh in lista) {
            val kulcs = Pair(mh.ev, mh.honap)
            if (!honaplist.contains(kulcs)) honaplist.add(kulcs)
        }
        // Selects the last month. For an empty list the index is -1, so getOrNull returns null and
        // the selection clears to -1 and null.
        honapvalt(honaplist.size - 1)
    }

    fun honapvalt(idx: Int) {
        akthoidx = idx
        munkanaplist.clear()
        val hav = honaplist.getOrNull(idx) ?: run { napvalaszt(-1); return }
        munkanaplist.addAll(osszes.filter { it.ev == hav.first && it.honap == hav.second })
        napvalaszt(munkanaplist.lastOrNull()?.valodinap ?: -1)
    }

    fun napvalaszt(nap: Int) {
        aktnap = nap
        // If several days share a valodinap, the last one wins. No match gives null.
        aktmunkanapid = munkanaplist.lastOrNull { it.valodinap == nap }?.munkanapid
    }

    /** A kiválasztott munkanap, ha van ilyen. */
    fun getmunkanap(): munkanaptipus? {
        val aid = aktmunkanapid ?: return null
        return osszes.firstOrNull { it.munkanapid == aid }
    }

    /** A megadott munkanap kijelölése, a hónapjára váltással. */
    fun munkanapfrissit(munkanapid: Long) {
        val mh = osszes.firstOrNull { it.munkanapid == munkanapid } ?: return
        // honapvalt selects that month's last day, so the next two lines set the exact requested
        // row afterwards.
        honapvalt(honaplist.indexOf(Pair(mh.ev, mh.honap)))
        aktnap = mh.valodinap
        aktmunkanapid = mh.munkanapid
    }
}
