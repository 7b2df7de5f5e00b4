/*
 * Holds 22 Long fields, each starting at 0 behind a plain setter, so any value, negatives
 * included, is stored without checks; the class computes nothing and nothing ties one field to
 * another.
 */
package hu.ixsavan.fruitmobil.tableload

class forgalommezoktype {
    var asztal_rendeles: Long = 0
    var asztal_rendeles_korok: Long = 0
    var asztal_rendeles_kupon: Long = 0
    var asztal_rendeles_nevek: Long = 0
    var asztal_rendeles_szamlak: Long = 0
    var borravalo: Long = 0
    var errorlog: Long = 0
    var fruitlog: Long = 0
    var hazhoz_futartranzakcio: Long = 0
    var hazhoz_honlap: Long = 0
    var hazhoz_netpincer: Long = 0
    var hazhoz_wolt: Long = 0
    var kifizetesek: Long = 0
    var rendeles: Long = 0
    var rendeles_blokk: Long = 0
    var rendeles_kifizetes: Long = 0
    var rendeles_modositok: Long = 0
    var rendeles_szamlak: Long = 0
    var rendeles_szamlak_afa: Long = 0
    var storno: Long = 0
    var tulajdonsag_vendeg: Long = 0
    var vip_tranzakcio: Long = 0
}
