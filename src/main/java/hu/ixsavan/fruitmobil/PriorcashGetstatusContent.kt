/*
 * Callable handler that passes each received message string unchanged to priorcash.priorlog.
 */
package hu.ixsavan.fruitmobil

//-----------------------------------------------------------------------------
object PriorcashGetstatusContent : (String) -> Unit {
    override fun invoke(msg: String) {
        priorcash.priorlog(msg)
    }
}
