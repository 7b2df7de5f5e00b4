/*
 * Formats a pair as a fragment; (5, 2) gives ", pult_lat5 = 2".
 */
package hu.ixsavan.fruitmobil

internal object KatmentesOkPair : (Pair<Long, Int>) -> CharSequence {
    override operator fun invoke(it: Pair<Long, Int>): CharSequence =
        ", pult_lat${it.first} = ${it.second}"
}
