/*
 * Function object that stores each received Long in the owner's fizmod property.
 */
package hu.ixsavan.fruitmobil

class BeallitasokFizmodSet(private val owner: beallitasok) : (Long) -> Unit {
    override fun invoke(l: Long) {
        owner.fizmod = l
    }
}
