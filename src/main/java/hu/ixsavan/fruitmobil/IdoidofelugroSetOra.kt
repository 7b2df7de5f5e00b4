package hu.ixsavan.fruitmobil

import androidx.compose.runtime.MutableState

/**
 * Picker callback that writes the chosen hour, narrowed from Long to Int, into ora.
 */
internal class IdoidofelugroSetOra(
	private val ora: MutableState<Int>
) : (Long) -> Unit {
	override operator fun invoke(value: Long) {
		ora.value = value.toInt()
	}
}
