/*
 * Uses the Long as an index into owner.naplotipuslista and passes that pair's first value to
 * owner.naplotipusvalt.
 */
package hu.ixsavan.fruitmobil

internal class NaplotipusValasztas (
	private val owner: beallitasok
) : (Long) -> Unit {
	override fun invoke(p1: Long) {
		owner.naplotipusvalt(owner.naplotipuslista[p1.toInt()].first)
	}
}
