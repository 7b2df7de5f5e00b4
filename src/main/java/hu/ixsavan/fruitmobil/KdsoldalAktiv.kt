/*
 * Copies the toggled boolean value into owner.kdsaktiv each time it is called.
 */
package hu.ixsavan.fruitmobil

internal class KdsoldalAktiv(
    private val owner: beallitasok,
) : (Boolean) -> Unit {
    override operator fun invoke(aktiv: Boolean) { owner.kdsaktiv = aktiv }
}
