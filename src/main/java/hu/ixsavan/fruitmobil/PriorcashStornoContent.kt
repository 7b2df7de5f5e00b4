/*
 * Callable handler that hands every message string, unchanged, to priorcash.priorlog.
 */
package hu.ixsavan.fruitmobil

//-----------------------------------------------------------------------------
object PriorcashStornoContent : (String) -> Unit {
    override fun invoke(msg: String) {
        priorcash.priorlog(msg)
    }
}
