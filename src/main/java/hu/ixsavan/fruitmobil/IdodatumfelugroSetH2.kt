/*
 * Picker callback that stores the chosen h2 value, then has idodatumfelugroIgazit adjust the four
 * shared states together.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.runtime.MutableState

internal class IdodatumfelugroSetH2(
	private val h2: MutableState<Int>,
	private val owner: beallitasok,
	private val n1: MutableState<Int>,
	private val h1: MutableState<Int>,
	private val n2: MutableState<Int>
) : (Long) -> Unit {
	override operator fun invoke(value: Long) {
		// Long-to-Int narrowing keeps only the low 32 bits.
		h2.value = value.toInt()
		// The flag is false here and in the n2 setter.
		beallitasok.idodatumfelugroIgazit(owner, n1, h1, n2, h2, false)
	}
}
