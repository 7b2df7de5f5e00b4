package hu.ixsavan.fruitmobil

import androidx.compose.runtime.MutableState

/**
 * Picker callback that writes the chosen minute, narrowed from Long to Int, into perc.
 */
internal class IdoidofelugroSetPerc(
	private val perc: MutableState<Int>
) : (Long) -> Unit {
	override operator fun invoke(value: Long) {
		perc.value = value.toInt()
	}
}
