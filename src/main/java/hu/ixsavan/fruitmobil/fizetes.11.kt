package hu.ixsavan.fruitmobil

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap

// Payment screen: its payment state accessors, the companion helpers that open it,
// and the nested holders for payment methods, bill items, and VIP records.
class fizetes : FruitForm() {
    class fizetendotype(
        val fizetendonev: String,
        val fizetendoosszeg: String,
        val felkover: Boolean, val fizetendoosszege: Double = 0.0, val kerekites: Int = 0
    )
    /**
     * Returns fizetesosszege, not fizetendoosszeg; the two fields are set separately.
     */
    fun getFizetesosszeg(): Double = fizetesosszege

    /**
     * Snapshot lists, so adding or removing rows recomposes the screen.
     */
    val vipsorok = mutableStateListOf<vipszamlasor>()
    val tetelek = mutableStateListOf<szamlatetel>()
    val penzgombok: SnapshotStateList<penznemtype> = mutableStateListOf()

    var kerekitesvissza = 0.0

    private var fizetendoosszeg: Double = 0.0

    fun setFizetendoosszeg(fizetendoosszeg: Double) {
        this.fizetendoosszeg = fizetendoosszeg
    }

    private var vendegtetelek: Set<Long>? = null
    private var asztalrendelesid: Long = 0
    private var asztal_id: Long = 0
    private var asztalnev: String = ""
    private var minkor: Int = 0

    companion object {
        /**
         * Volatile because it is read and written from different threads without locking.
         */
        @JvmField @Volatile var fizetesvege = 0
        private var ujasztal_id: Long = 0
        private var ujvendegtetelek: Set<Long>? = null

        private var ujvip: vipadat? = null

        @JvmField @Volatile var vipkiegyenlitesvege = false

        private var ujasztalrendelesid: Long = 0
        private var ujasztalnev: String = ""
        private var ujminkor: Int = 0

        class vipadat(val ugyfelid: Long, val nev: String, val tranzakciok: List<viptransdatavisszatype> )

        /**
         * Staged in companion fields because the Intent carries no extras; they must be set before
         * startActivity, and table fields from an earlier megnyit are left as they were.
         */
        fun megnyitvip(ablak: Activity, ugyfelid: Long, nev: String, tranzakciok: List<viptransdatavisszatype>) {
            ujvip = vipadat(ugyfelid, nev, tranzakciok)
            vipkiegyenlitesvege = false
            ablak.startActivity(Intent(ablak, fizetes::class.java))
        }

        fun megnyit(
            ablak: Activity,
            asztalrendelesid: Long,
            asztal_id: Long,
            asztalnev: String,
            minkor: Int,
            vendegtetelek: Set<Long>? = null
        ) {
            // Clears any staged VIP record so an earlier megnyitvip call does not carry into a
            // table payment.
            ujvendegtetelek = vendegtetelek
            ujvip = null
            ujasztalrendelesid = asztalrendelesid
            ujasztal_id = asztal_id
            ujasztalnev = asztalnev
            ujminkor = minkor
            // Reset before launch so an end flag from a previous payment is not read as this one
            // finishing.
            fizetesvege = 0
            ablak.startActivity(Intent(ablak, fizetes::class.java))
        }
    }

    class szamlatetel(
        val t: termekgridtyp_alap,
        val menutetelek: List<termekgridtyp_alap>,
        val kapcsoltak: List<termekgridtyp_alap> = listOf()
    ) {
        /**
         * Compose state, so toggling an item redraws it; every item starts active.
         */
        var aktiv by mutableStateOf(true)
    }

    class penznemtype(
        val fizetoeszkozid: Long,
        val hosszunev: String,
        val rovidnev: String,
        val rnev: String,
        val arfolyam: Double,
        val alappenznem: Int,
        val tamogatott: Boolean = true
    )

    private var fizetendoosszeg_total: Double = 0.0

    fun setFizetendoosszeg_total(fizetendoosszeg_total: Double) {
        this.fizetendoosszeg_total = fizetendoosszeg_total
    }

    private var fizetesosszege: Double = 0.0

    var fizetve = 0

}
