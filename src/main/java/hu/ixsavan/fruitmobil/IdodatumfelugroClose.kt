/*
 * Callback that closes the date-time popup by passing false to the owner's setIdodatumablak.
 */
package hu.ixsavan.fruitmobil

internal class IdodatumfelugroClose(
    private val owner: beallitasok
) : () -> Unit {
    override fun invoke() {
        owner.setIdodatumablak(false)
    }
}
