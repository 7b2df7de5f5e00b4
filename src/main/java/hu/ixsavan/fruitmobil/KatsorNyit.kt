/*
 * Click handler that runs the optional nyit callback and does nothing when it is null.
 */
package hu.ixsavan.fruitmobil

private class KatsorNyit(
    private val nyit: (() -> Unit)?,
) : () -> Unit {
    override operator fun invoke() { nyit?.invoke() }
}
