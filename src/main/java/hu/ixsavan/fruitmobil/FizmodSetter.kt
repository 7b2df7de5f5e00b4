/*
 * Stores the captured Long id into csfizmod when this no-argument callback runs.
 */
package hu.ixsavan.fruitmobil

internal class FizmodSetter(private val beallitasok: beallitasok, private val id: Long) : () -> Unit {
    override fun invoke() {
        beallitasok.csfizmod = id
    }
}
