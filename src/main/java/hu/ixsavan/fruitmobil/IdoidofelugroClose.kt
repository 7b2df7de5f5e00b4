/*
 * Callback that closes the time popup by setting the owner's idoidoablak to 0.
 */
package hu.ixsavan.fruitmobil

internal class IdoidofelugroClose(
	private val owner: beallitasok
) : () -> Unit {
	override fun invoke() {
		owner.setIdoidoablak(0)
	}
}
