/*
 * Stores the captured Long id into vipcsprofil when this no-argument callback runs.
 */
package hu.ixsavan.fruitmobil

internal class ProfilSetter(private val beallitasok: beallitasok, private val id: Long) : () -> Unit {
    override fun invoke() {
        beallitasok.vipcsprofil = id
    }
}
