/*
 * Stores the captured Long id into vipcs_autofeltoltido whenever this no-argument callback runs.
 */
package hu.ixsavan.fruitmobil

internal class AutofeltoltMikorSetter(private val beallitasok: beallitasok, private val id: Long) : () -> Unit {
    override fun invoke() {
        beallitasok.vipcs_autofeltoltido = id
    }
}
