/*
 * Adapts outer's muszakzar_Click handler to a plain no-argument click callback.
 */
package hu.ixsavan.fruitmobil

internal class MunkanapoldalMuszakzarClick(private val outer: admin) : () -> Unit {
    override fun invoke() = outer.muszakzar_Click()
}
