/*
 * Parallel name arrays, one empty-string slot per grid item, plus a modifier id to translation
 * map.
 */
package hu.ixsavan.fruitmobil

internal class prior_blokknevek(db: Int) { val termeknev = Array(db){""}; val termeknev_teljes = Array(db){""}; val kiszerelesnev = Array(db){""}; val fizetosmodositonevek = Array(db){""}; val modositonevek = Array(db){""}; val modositoford = HashMap<Long, String>() }
