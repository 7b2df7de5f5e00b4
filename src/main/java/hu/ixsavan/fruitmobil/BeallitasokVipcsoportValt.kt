/*
 * Function object forwarding each received Long unchanged to owner.vipcsoport_valt.
 */
package hu.ixsavan.fruitmobil

class BeallitasokVipcsoportValt(private val owner: beallitasok) : (Long) -> Unit {
    override fun invoke(l: Long) {
        owner.vipcsoport_valt(l)
    }
}
