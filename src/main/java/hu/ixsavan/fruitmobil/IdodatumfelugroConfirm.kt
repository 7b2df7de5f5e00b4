/*
 * Copies the four picker states h1, n1, h2 and n2 into the owner's idodatum list at indices 0 to
 * 3, then hides the popup.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.runtime.MutableState

internal class IdodatumfelugroConfirm(
	private val owner: beallitasok,
	private val h1: MutableState<Int>,
	private val n1: MutableState<Int>,
	private val h2: MutableState<Int>,
	private val n2: MutableState<Int>
) : () -> Unit {
	override fun invoke() {
		owner.idodatum.set(0, h1.value)
		owner.idodatum.set(1, n1.value)
		owner.idodatum.set(2, h2.value)
		owner.idodatum.set(3, n2.value)
		owner.setIdodatumablak(false)
	}
}
