/*
 * Runs the stored SQL text against whichever adatforras is supplied and returns the query's row
 * maps.
 */
package hu.ixsavan.fruitmobil

internal class MunkanapzarasSorok(private val sqll: String) : (adatforras) -> List<Map<String, String>> {
    override fun invoke(f: adatforras) = f.query(sqll)
}
