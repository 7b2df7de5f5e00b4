/*
 * Turns a (name, type, key) triple into just its column name.
 */
package hu.ixsavan.fruitmobil

internal object ColumnName : Function1<Triple<String, String, Boolean>, CharSequence> {
    override fun invoke(it: Triple<String, String, Boolean>): CharSequence = it.first
}
