/*
 * Holds the parameters p so that napizarasfeltolt2 can later run on any data source it is given.
 */
package hu.ixsavan.fruitmobil

internal class NapizarasFeltoltForras(private val p: napizarasparam) : (adatforras) -> List<adminlisttype> {
    override fun invoke(forras: adatforras) = napizaras.napizarasfeltolt2(forras, p)
}
