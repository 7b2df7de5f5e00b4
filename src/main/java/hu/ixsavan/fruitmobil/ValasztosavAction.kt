/*
 * Invoking it either hands a ValasztosavKattintas for owner and v to egykatt (when ez) or assigns
 * v to owner.aktvendeg directly.
 */
package hu.ixsavan.fruitmobil

class ValasztosavAction(private val ez: Boolean, private val owner: termekfelutes, private val v: Int) : () -> Unit {
    override fun invoke() {
        if (ez) egykatt( ValasztosavKattintas(owner,v) )
        else owner.aktvendeg = v
    }

}
