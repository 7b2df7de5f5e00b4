/*
 * Function object that stores each received String in owner.vip_autofeltoltosszeg.
 */
package hu.ixsavan.fruitmobil

class BeallitasokVipAutofeltoltosszegSet(private val owner: beallitasok) : (String) -> Unit {
    override fun invoke(it: String) {
        owner.vip_autofeltoltosszeg = it
    }
}
