/*
 * Callback that sends one open order's asztalrendelesid, as a single-item list, to
 * nyitottzaras_indit.
 */
package hu.ixsavan.fruitmobil

// Egyetlen asztalrendelés zárását indítja (nyitottzaras_indit).
internal class AsztalZarasAction(
    private val owner: admin,
    private val ny: nyitottasztallista,
) : () -> Unit {
    override fun invoke() {
        owner.nyitottzaras_indit(listOf(ny.asztalrendelesid))
    }
}
