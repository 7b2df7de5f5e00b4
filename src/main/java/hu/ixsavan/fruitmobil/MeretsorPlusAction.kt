/*
 * Forwards each invocation directly to the given callback, and does nothing else.
 */
package hu.ixsavan.fruitmobil

class MeretsorPlusAction(
    private val plusz: () -> Unit
) : () -> Unit {
    override fun invoke() = plusz()
}
