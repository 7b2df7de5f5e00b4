/*
 * Function object that forwards each invocation to the wrapped katt callback.
 */
package hu.ixsavan.fruitmobil

internal class MentesgombKattintas (
	private val katt: () -> Unit
) : () -> Unit {
	override fun invoke() {
		katt()
	}
}
