/*
 * Builds a SQL column definition from a (name, type, key) triple; szemelyzet is always tinyint and
 * non-key columns are NULL.
 */
package hu.ixsavan.fruitmobil

internal object ColumnDefinition : Function1<Triple<String, String, Boolean>, CharSequence> {
    override fun invoke(it: Triple<String, String, Boolean>): CharSequence =
        it.first + " " + (if (it.first == "szemelyzet") "tinyint" else it.second) + 
        (if (it.third) " PRIMARY KEY " else " NULL ")
}
