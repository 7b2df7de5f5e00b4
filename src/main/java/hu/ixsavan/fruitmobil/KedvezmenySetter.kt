/*
 * Stores the captured Long id into vipcskedvezmeny when this no-argument callback runs.
 */
package hu.ixsavan.fruitmobil

internal class KedvezmenySetter(private val beallitasok: beallitasok, private val id: Long) : () -> Unit {
    override fun invoke() {
        beallitasok.vipcskedvezmeny = id
    }
}
