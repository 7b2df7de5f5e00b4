/*
 * Function object forwarding each received Int unchanged to owner.vippenzugy_Click.
 */
package hu.ixsavan.fruitmobil

class BeallitasokVippenzugyClick(private val owner: beallitasok) : (Int) -> Unit {
    override fun invoke(i: Int) {
        owner.vippenzugy_Click(i)
    }
}
