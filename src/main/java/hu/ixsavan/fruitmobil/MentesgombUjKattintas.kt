/*
 * Function object that forwards each invocation to the wrapped uj callback.
 */
package hu.ixsavan.fruitmobil

internal class MentesgombUjKattintas (
	private val uj: () -> Unit
) : () -> Unit {
	override fun invoke() {
		uj()
	}
}
