/*
 * Callable handler whose invoke takes a message string and ignores it entirely.
 */
package hu.ixsavan.fruitmobil

//-----------------------------------------------------------------------------
object PriorcashKasszanyitasContent : (String) -> Unit {
    override fun invoke(msg: String) {
        // nincs teendő
    }
}
