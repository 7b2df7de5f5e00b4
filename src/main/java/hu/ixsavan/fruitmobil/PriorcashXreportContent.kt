/*
 * Callable handler that accepts a message string and does nothing with it.
 */
package hu.ixsavan.fruitmobil

//-----------------------------------------------------------------------------
object PriorcashXreportContent : (String) -> Unit {
    override fun invoke(msg: String) {
        // nincs teendő
    }
}
