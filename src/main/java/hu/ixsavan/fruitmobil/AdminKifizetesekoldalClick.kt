/*
 * Click callback that passes its stored index i to admin.kifizeteslista_valt.
 */
package hu.ixsavan.fruitmobil

internal class AdminKifizetesekoldalClick(private val admin: admin, private val i: Int) : () -> Unit {
    override fun invoke() {
        admin.kifizeteslista_valt(i)
    }
}
