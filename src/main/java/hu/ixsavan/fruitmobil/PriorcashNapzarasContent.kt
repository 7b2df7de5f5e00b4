/*
 * Callable handler that forwards every message string, unchanged, to priorcash.priorlog.
 */
package hu.ixsavan.fruitmobil

//-----------------------------------------------------------------------------
object PriorcashNapzarasContent : (String) -> Unit {
    override fun invoke(msg: String) {
        priorcash.priorlog(msg)
    }
}
