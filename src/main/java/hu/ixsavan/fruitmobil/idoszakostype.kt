/*
 * Holds one time-limited price rule: a yearly date range, a daily minute range, a day-list string
 * and a percentage, amount or fixed price, plus derived display strings.
 */
package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.tableload.Math
import java.util.Locale

class idoszakostype {
    var id_kedv_id: Long = 0
    var datum_kezdete: String = ""
        set(value) {
            field = value
            val list = value.split(".")
            datum_kezdete_honap = egesz(list, 0)
            datum_kezdete_nap = egesz(list, 1)
        }
    var datum_vege: String = ""
        set(value) {
            field = value
            val list = value.split(".")
            datum_vege_honap = egesz(list, 0)
            datum_vege_nap = egesz(list, 1)
        }
    val datum_teljes : String
        get() {
            return String.format(Locale.US, "%02d.%02d - %02d.%02d", datum_kezdete_honap, datum_kezdete_nap, datum_vege_honap, datum_vege_nap)
        }

    var datum_kezdete_honap : Int = 0
    var datum_kezdete_nap : Int = 0
    var datum_vege_honap : Int = 0
    var datum_vege_nap : Int = 0

    /**
     * A missing part counts as 1 and a non-numeric one as 0, so "5" gives day 1 and "" gives month
     * 0.
     */
    private fun egesz(arr: List<String>, index: Int): Int {
        if (index >= arr.size) {
            return 1
        } else {
            return (arr[index].toIntOrNull()) ?: 0
        }
    }

    var nap: String? = null

    var termek_id: Long? = null
    var kategoria_id: Long? = null
    var termekkiszereles_id: Long? = null
    var idoszak_kezdete: Int = 0
    var idoszak_vege: Int = 0

    var szazalekos: Double? = null
    var osszeg: Double? = null
    var fix_ar: Double? = null

    var idoszaknev: String = ""

    /**
     * Interval bounds are minutes from midnight, so 510 formats as 08:30.
     */
    val idoszak : String
        get() = String.format(Locale.US, "%02d:%02d - %02d:%02d", this.idoszak_kezdete / 60, this.idoszak_kezdete % 60, this.idoszak_vege / 60, this.idoszak_vege % 60)

    val kedvezmenynev : String
        get() = run {
            // A percentage is stored as a fraction and scaled by 100. The first non-null of
            // percentage, amount and fixed price decides the text.
            return@run if (szazalekos != null) szazalekos!!.times(100).let {
                Math.ToString(it) + "% " + App.szava("kedvezmény")
            } else if (osszeg != null) osszeg!!.let {
                Math.ToString(it) + App.alappenznem + " " + App.szava("kedvezmény")
            } else (fix_ar?.let { Math.ToString(it.toDouble()) } ?: "").let {
                it + App.alappenznem + " " + App.szava("időszakos ár")
            }
        }

    val napok : String
        get() {
            // Each digit 1–7 in nap is replaced in place by a weekday name, and any separators are
            // kept. A null nap gives an empty string.
            val r = nap?.replace("1", "Hétfő")?.replace("2", "Kedd")?.replace("3", "Szerda")?.replace("4", "Csütörtök")?.replace("5", "Péntek")?.replace("6", "Szombat")?.replace("7", "Vasárnap") ?: ""
            return r
        }

    /**
     * Assigning through the setters fills the month and day fields. This block must stay after
     * their declarations, or their 0 initializers would overwrite the parsed values.
     */
    init {
        datum_kezdete = "1.1"
        datum_vege = "12.31"
        idoszaknev = ""
    }
}
