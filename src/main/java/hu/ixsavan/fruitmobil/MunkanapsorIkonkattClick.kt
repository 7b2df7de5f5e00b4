/*
 * Wraps the supplied ikonkatt function, so invoking the wrapper simply calls it.
 */
package hu.ixsavan.fruitmobil

internal class MunkanapsorIkonkattClick(private val ikonkatt: () -> Unit) : () -> Unit {
    override fun invoke() = ikonkatt()
}
