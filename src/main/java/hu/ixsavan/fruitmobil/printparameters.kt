/*
 * Mutable holder for the values a print call needs: text blocks, integer settings, money amounts,
 * a product grid and a VAT list. Every field starts as null or zero, so callers set only what they
 * use. Readers must handle the nullable fields.
 */
package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.termekgridtype_alap

class printparameters {
    var repoharqrkod: String? = null
    var fejlec: String? = null
    var fejlec2: String? = null
    var lablec: String? = null
    var logo: String? = null
    var szamlainfo: String? = null
    var eleje_sor_szam: Int = 0
    var vege_sor_szam: Int = 0
    var margo: Int = 0
    var vanhotel: Int = 0
    var hazhozszallitas: Int = 0
    var visszajaro: Int = 0
    /**
     * This grid is the shape that prior_blokkforditas.betolt reads item names from.
     */
    var fizetgrid: termekgridtype_alap? = null
    var borravalo: Double = 0.toDouble()
    var foodora_rsz_dij: Double = 0.toDouble()
    var foodora_kedvezmeny: Double = 0.toDouble()
    var wolt_kedvezmeny: Double = 0.toDouble()
    var szervizszazalek: Double = 0.toDouble()
    var kerekiteszosszeg: Double = 0.toDouble()
    var aktnyelv: Int = 0
    var fejlecrendez: Int = 0
    var fejlec2rendez: Int = 0
    var lablecrendez: Int = 0
    var extraszoveg: String? = null
    var forintkiemel: Int = 0
    var eurokiemel: Int = 0
    var nyomtatasikep: String? = null
    var szamlainforendez: Int = 0
    var fizetoeszkozok: String? = null
    var afalist: List<afabonttype>? = null
    var jalvelia: String? = null
    var szamlaosszeg: Double = 0.toDouble()
    var asztalrendelesid: Long = 0
    var asztal_id: Long = 0
    /**
     * Unlike the other amounts, this one is nullable, so null can mean "not given" as distinct
     * from 0.0.
     */
    var szervizdij_ertek: Double? = null
}
