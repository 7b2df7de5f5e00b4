/*
 * A no-argument action that asks the owner to open the product section for k.id.
 */
package hu.ixsavan.fruitmobil

internal class TermekreszmegnyitLambda(
    private val owner: beallitasok,
    private val k: beallitasok.menutype
) : () -> Unit {
    override fun invoke() {
        owner.termekreszmegnyit(k.id)
    }
}
