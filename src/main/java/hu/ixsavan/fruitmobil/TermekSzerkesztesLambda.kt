/*
 * A no-argument action that asks the owner to edit the product row with id t.id.
 */
package hu.ixsavan.fruitmobil

internal class TermekSzerkesztesLambda(
    private val owner: beallitasok,
    private val t: beallitasok.termeksortype
) : () -> Unit {
    override fun invoke() {
        owner.termekszerkesztes(t.id)
    }
}
