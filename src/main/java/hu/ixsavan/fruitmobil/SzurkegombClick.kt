/*
 * Calls the click callback only when it was constructed with aktiv true.
 */
package hu.ixsavan.fruitmobil

class SzurkegombClick(
    private val aktiv: Boolean,
    private val katt: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (aktiv) katt()
    }
}
