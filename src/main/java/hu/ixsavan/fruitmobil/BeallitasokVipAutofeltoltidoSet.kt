/*
 * Function object that stores each received Long in owner.vip_autofeltoltido.
 */
package hu.ixsavan.fruitmobil

class BeallitasokVipAutofeltoltidoSet(private val owner: beallitasok) : (Long) -> Unit {
    override fun invoke(l: Long) {
        owner.vip_autofeltoltido = l
    }
}
