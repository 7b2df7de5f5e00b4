/*
 * Function object that stores each received Boolean in owner.vip_autofeltoltkeret.
 */
package hu.ixsavan.fruitmobil

class BeallitasokVipAutofeltoltkeretSet(private val owner: beallitasok) : (Boolean) -> Unit {
    override fun invoke(z: Boolean) {
        owner.vip_autofeltoltkeret = z
    }
}
