/*
 * Function object that passes modifier m's id to owner.mszmodvalaszt when invoked.
 */
package hu.ixsavan.fruitmobil

internal class MszmodositoValasztas (
	private val owner: beallitasok,
	private val m: beallitasok.mszmodositotype
) : () -> Unit {
	override fun invoke() {
		owner.mszmodvalaszt(m.id)
	}
}
