/*
 * Function object that copies each received String into the owner's jovairas property.
 */
package hu.ixsavan.fruitmobil

class BeallitasokJovairasSet(private val owner: beallitasok) : (String) -> Unit {
    override fun invoke(it: String) {
        owner.jovairas = it
    }
}
