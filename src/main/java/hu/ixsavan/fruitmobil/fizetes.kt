package hu.ixsavan.fruitmobil

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.fizetestype
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap

class fizetes : FruitForm() {

    companion object {
        @Volatile
        @JvmField
        var fizetesvege: Int = 0
        private var ujasztalrendelesid: Long = -1
        private var ujasztal_id: Long = 0
        private var ujasztalnev: String = ""
        private var ujminkor: Int = 1000
        private var ujvendegtetelek: Set<Long>? = null
        private var ujvip: Companion.vipadat? = null

        @Volatile
        @JvmField
        var vipkiegyenlitesvege: Boolean = false
    }

    private val kerek = MidpointRounding.AwayFromZero

    private val syncfelcase =
        " syncfel =  CASE WHEN syncfel = 2 THEN 2 WHEN syncfel is null  THEN  null WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

    private var asztalrendelesid: Long = -1
    private var asztal_id: Long = 0
    private var asztalnev: String = ""
    private var minkor: Int = 1000
    private var vip_id: Long = -1

    private var viptipus: Long = -1

    private var vendegtetelek: Set<Long>? = null

    private var vipmod: Companion.vipadat? = null
    private val tora by mutableStateOf<String>("")

    private var online by mutableStateOf<Boolean>(false)
    private var reszfizetes: Int = 0
    private var fizetendoosszeg: Double = 0.toDouble()
    private var fizetendoosszeg_total: Double = 0.toDouble()
    private var fizetve: Int = 0
    private var vippenz: Double = 0.toDouble()
    private var vippenznem: penznemtype? = null
    private var vippont: Double? = null
    private var fizetesosszege: Double = 0.toDouble()
    private var kerekitesvissza: Double = 0.toDouble()
    private var aktszerviz: Double = 0.toDouble()
    private var szervizdijosszeg: Double = 0.toDouble()

    private var auto_vip_fizet: Int =
        0

    private var aktivelvitel: Int = 0

    private val vipsorok = mutableStateListOf<vipszamlasor>()
    private var vipafalist = listOf<afabonttype>()
    private val tetelek = mutableStateListOf<szamlatetel>()
    private var fizetgrid = listOf<termekgridtyp_alap>()

    // 11 pénznem gomb helye, kezdetben mind üres
    private val penzgombok = mutableStateListOf<penznemtype?>().apply { repeat(11) { add(null) } }

    var aktivgomb by mutableStateOf<Int>(-1) // A fizetésre használandó gomb

    private val fizeteslist = mutableStateListOf<fizetestype>()
    var kijeloltsor by mutableStateOf<Int>(-1)
    val fizetosszeg by mutableStateOf<String>("")

    var valtozas by mutableStateOf<Int>(0)

    val kedvezmenysor by mutableStateOf<Pair<String, String>?>(null)

    val szervizsor by mutableStateOf<Pair<String, String>?>(null)

    private val fizetendolist = mutableStateListOf<fizetendotype>()

    val fizetendoszoveg by mutableStateOf<String>("")
    var fennmaradoszoveg by mutableStateOf<String>("")
    var borravaloszoveg by mutableStateOf<String>("")
    val borravalocimke by mutableStateOf<String>("")

    var nagyfizetenabled by mutableStateOf<Boolean>(false)
    var visszajaroaktiv by mutableStateOf<Boolean>(false)
    var folyamatban by mutableStateOf<Boolean>(false)

    private val b: FruitBeallitas
        get() = App.beallitasok ?: FruitBeallitas()

    /**
     * When the paid amount covers the total, the remainder shows 0 and the excess is shown as tip.
     * For example, total 1000 and paid 1200 gives a tip of 200; paid 700 leaves 300 remaining.
     */
    fun setFizetesosszeg(value: Double) {
        fizetesosszege = value

        if (fizetendoosszeg_total - fizetesosszege <= 0.0) {
            fennmaradoszoveg = "0${App.alappenznem}"
            borravaloszoveg =
                globals.szamformaz(
                    Math.Round(
                        fizetesosszege - fizetendoosszeg_total,
                        App.alappenzkerek
                    )
                ) + App.alappenznem
            // Enabled only when nothing remains to pay.
            nagyfizetenabled = true
        } else {
            fennmaradoszoveg =
                globals.szamformaz(
                    Math.Round(
                        fizetendoosszeg_total - fizetesosszege,
                        App.alappenzkerek
                    )
                ) + App.alappenznem
            borravaloszoveg = "0${App.alappenznem}"
            nagyfizetenabled = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        asztalrendelesid = ujasztalrendelesid
        asztal_id = ujasztal_id
        asztalnev = ujasztalnev
        minkor = ujminkor
        vendegtetelek = ujvendegtetelek
        vipmod = ujvip
        // Only the VIP data is cleared after it is read, so a later opening without a VIP set does
        // not reuse it. The other uj values persist until overwritten.
        ujvip = null

        globals.aktstack = "fizetes"

        // A failed load closes the form before setContent, so no screen is built for it.
        if (vipmod != null) {
            if (!feltoltvip()) {
                finish()
                return
            }

        } else {
            if (!feltolt()) {
                finish()
                return
            }
        }
        setContent {
            felulet()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back is ignored while a payment is in progress.
        if (!folyamatban) finish()
    }

    override fun tetlenkilephet(): Boolean = !folyamatban

    override fun tetlenkilepes() {
        // Sets code 3 before closing so the caller can tell an idle timeout from other exits.
        fizetesvege = 3
        finish()
    }

    /**
     * Returns null when no button is selected (-1) or the index is outside the 11 slots.
     */
    private fun aktpenznem(): penznemtype? = penzgombok.getOrNull(aktivgomb)

    private fun tamogatott(id: Long, alappenznem: Int): Boolean {
        return when (id) {
            // Only allowed when viptipus is 0, a VIP is set and the user has the vipfizet right.
            2L -> viptipus == 0L && vip_id != -1L && jogos.vipfizet == 1
            6L, 7L, 8L, 9L, 10L, 11L -> false
            // Not offered when the base currency is 1.
            12L, 13L -> alappenznem != 1
            else -> true
        }
    }

}
