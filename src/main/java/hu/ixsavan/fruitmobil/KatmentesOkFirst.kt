/*
 * Formats a pair's first value as ", pult_lat<first>" and ignores second.
 */
package hu.ixsavan.fruitmobil

internal object KatmentesOkFirst : (Pair<Long, Int>) -> CharSequence {
    override operator fun invoke(it: Pair<Long, Int>): CharSequence = ", pult_lat${it.first}"
}
