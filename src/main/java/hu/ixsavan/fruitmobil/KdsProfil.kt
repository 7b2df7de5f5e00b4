/*
 * Writes the chosen profile id straight into owner.kdsprofil when invoked.
 */
package hu.ixsavan.fruitmobil

internal class KdsProfil(
    private val owner: beallitasok,
) : (Long) -> Unit {
    override operator fun invoke(profil: Long) { owner.kdsprofil = profil }
}
