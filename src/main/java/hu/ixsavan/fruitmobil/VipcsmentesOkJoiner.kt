/*
 * Prefixes each String with a comma and space, turning "abc" into ", abc" and "" into ", ".
 */
package hu.ixsavan.fruitmobil

internal object VipcsmentesOkJoiner : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return ", " + it
    }
}
