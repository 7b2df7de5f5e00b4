/*
 * Holds one payment row as five read-only values fixed at construction.
 */
package hu.ixsavan.fruitmobil

class vipfizetestetel (
    val tranzakcioid: Long,
    val asztalrendeles_id: Long,
    val etterem_id: Long,
    val datum: String,
    val osszeg: Double,
)
