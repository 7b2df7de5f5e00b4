/*
 * Adapts outer's tizperc_Click handler to a plain no-argument click callback.
 */
package hu.ixsavan.fruitmobil

internal class MunkanapoldalTizpercClick(private val outer: admin) : () -> Unit {
    override fun invoke() = outer.tizperc_Click()
}
