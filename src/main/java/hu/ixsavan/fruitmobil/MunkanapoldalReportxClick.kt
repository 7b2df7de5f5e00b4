/*
 * Adapts outer's reportx_Click handler to a plain no-argument click callback.
 */
package hu.ixsavan.fruitmobil

internal class MunkanapoldalReportxClick(private val outer: admin) : () -> Unit {
    override fun invoke() = outer.reportx_Click()
}
