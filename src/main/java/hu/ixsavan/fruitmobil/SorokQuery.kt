/*
 * Binds a fixed SQL string and runs it on whichever adatforras is passed.
 */
package hu.ixsavan.fruitmobil

internal class SorokQuery(private val sql: String) : (adatforras) -> List<Map<String, String>> {
    override fun invoke(f: adatforras): List<Map<String, String>> = f.query(sql)
}
