/*
 * Function object forwarding each received Long unchanged to owner.vip_autofeltolt_valt.
 */
package hu.ixsavan.fruitmobil

class BeallitasokVipAutofeltoltValt(private val owner: beallitasok) : (Long) -> Unit {
    override fun invoke(l: Long) {
        owner.vip_autofeltolt_valt(l)
    }
}
