/*
 * Adapts outer's checkin_Click handler to a plain no-argument click callback.
 */
package hu.ixsavan.fruitmobil

internal class MunkanapoldalCheckinClick(private val outer: admin) : () -> Unit {
    override fun invoke() = outer.checkin_Click()
}
