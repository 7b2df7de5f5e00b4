/*
 * Adapts outer's muszaknyit_Click handler to a plain no-argument click callback.
 */
package hu.ixsavan.fruitmobil

internal class MunkanapoldalMuszaknyitClick(private val outer: admin) : () -> Unit {
    override fun invoke() = outer.muszaknyit_Click()
}
