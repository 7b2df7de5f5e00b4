/*
 * Picker callback that stores the chosen n1 value, then has idodatumfelugroIgazit adjust the four
 * shared states together.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.runtime.MutableState

internal class IdodatumfelugroSetN1(
	private val n1: MutableState<Int>,
	private val owner: beallitasok,
	private val h1: MutableState<Int>,
	private val n2: MutableState<Int>,
	private val h2: MutableState<Int>
) : (Long) -> Unit {
	override operator fun invoke(value: Long) {
		// Long-to-Int narrowing keeps only the low 32 bits.
		n1.value = value.toInt()
		// The flag is true here and in the h1 setter.
		beallitasok.idodatumfelugroIgazit(owner, n1, h1, n2, h2, true)
	}
}
