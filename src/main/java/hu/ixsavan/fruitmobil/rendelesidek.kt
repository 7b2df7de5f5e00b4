/*
 * Mutable holder of 21 independent Long fields named after order-related records, each starting at
 * 0L. The class has no methods, so any consistency between fields rests with the code that sets
 * them.
 */
package hu.ixsavan.fruitmobil

//-----------------------------------------------------------------------------
class rendelesidek {
    var errorlog = 0L
    var asztal_rendeles = 0L
    var asztal_rendeles_kupon = 0L
    var asztal_rendeles_szamlak = 0L
    var asztal_rendeles_nevek = 0L
    var rendeles = 0L
    var rendeles_kifizetes = 0L
    var borravalo = 0L
    var storno = 0L
    var rendeles_blokk = 0L
    var rendeles_szamlak = 0L
    var rendeles_szamlak_afa = 0L
    var rendeles_modositok = 0L
    var hazhoz_netpincer = 0L
    var hazhoz_honlap = 0L
    var vip_tranzakcio = 0L
    var hazhoz_wolt = 0L
    var hazhoz_futartranzakcio = 0L

    var fruitlog = 0L

    var kifizetesek = 0L

    var tulajdonsag_vendeg = 0L
}
