/*
 * Formats only the pair's second value, so (5, 2) gives ", 2".
 */
package hu.ixsavan.fruitmobil

internal object KatmentesOkSecond : (Pair<Long, Int>) -> CharSequence {
    override operator fun invoke(it: Pair<Long, Int>): CharSequence = ", ${it.second}"
}
