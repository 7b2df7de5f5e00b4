/*
 * Adapts outer's checkout_Click handler to a plain no-argument click callback.
 */
package hu.ixsavan.fruitmobil

internal class MunkanapoldalCheckoutClick(private val outer: admin) : () -> Unit {
    override fun invoke() = outer.checkout_Click()
}
