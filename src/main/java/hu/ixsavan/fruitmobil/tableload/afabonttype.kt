/*
 * Mutable row of names and numbers; gyorsnev derives a percent label from afa_ertek.
 */
package hu.ixsavan.fruitmobil.tableload

class afabonttype(var szernev: String) {
    var afa = 0.0
    var afa_ertek = 0.0
    var afaid: Long = 0
    var afanev: String? = null
    var brutto = 0.0
    var drse = 0
    var netto = 0.0
    var reggelie = 0
    var szervizdije = 0
    /**
     * afa_ertek 27.0 yields "27%"; with szervizdije 1 it yields szernev, a space, then "27%".
     */
    val gyorsnev: String
        get() = (if (szervizdije == 1) "$szernev ${Math.ToString(afa_ertek)}" else Math.ToString(
            afa_ertek
        )) + "%"
}
