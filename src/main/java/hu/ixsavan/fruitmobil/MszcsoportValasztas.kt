/*
 * Function object that passes group cs's id to owner.mszcsopvalaszt when invoked.
 */
package hu.ixsavan.fruitmobil

internal class MszcsoportValasztas (
	private val owner: beallitasok,
	private val cs: beallitasok.mszcsoporttype
) : () -> Unit {
	override fun invoke() {
		owner.mszcsopvalaszt(cs.id)
	}
}
