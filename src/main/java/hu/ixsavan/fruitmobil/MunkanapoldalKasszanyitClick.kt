/*
 * Adapts outer's kasszanyit_Click handler to a plain no-argument click callback.
 */
package hu.ixsavan.fruitmobil

internal class MunkanapoldalKasszanyitClick(private val outer: admin) : () -> Unit {
    override fun invoke() = outer.kasszanyit_Click()
}
