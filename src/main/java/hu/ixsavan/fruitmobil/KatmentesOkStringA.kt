/*
 * Prefixes the given string with a comma and space separator.
 */
package hu.ixsavan.fruitmobil

internal object KatmentesOkStringA : (String) -> CharSequence {
    override operator fun invoke(it: String): CharSequence = ", $it"
}
