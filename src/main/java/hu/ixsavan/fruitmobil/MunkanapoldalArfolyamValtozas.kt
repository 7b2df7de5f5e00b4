/*
 * Records an edited rate field: the raw text goes into outer's list at index, and its parsed
 * number into arf.
 */
package hu.ixsavan.fruitmobil

internal class MunkanapoldalArfolyamValtozas(
    private val index: Int, private val outer: admin, private val arf: arfolyamtype,
) : (String) -> Unit {
    override fun invoke(uj: String) {
        if (index < outer.arfolyamszoveg.size) outer.arfolyamszoveg[index] = uj
        // Commas become dots, so " 1,5" yields 1.5, and text that does not parse yields null.
        arf.arfolyam = uj.trim().replace(',', '.').toDoubleOrNull()
    }
}
