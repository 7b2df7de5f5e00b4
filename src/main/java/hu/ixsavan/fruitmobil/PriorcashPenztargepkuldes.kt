/*
 * Callable handler that forwards each received message string unchanged to priorcash.priorlog.
 */
package hu.ixsavan.fruitmobil

//-----------------------------------------------------------------------------
object PriorcashPenztargepkuldes : (String) -> Unit {
    override fun invoke(msg: String) {
        priorcash.priorlog(msg)
    }
}
