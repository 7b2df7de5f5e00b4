/*
 * Stores only the input's digit characters in kdselvartido, so "1a2" becomes "12".
 */
package hu.ixsavan.fruitmobil

internal class KdsElvartido(
    private val owner: beallitasok,
) : (String) -> Unit {
    override operator fun invoke(it: String) { owner.kdselvartido = it.filter { c -> c.isDigit() } }
}
