/*
 * On confirm, folds the hour and minute states into one number and stores it as the start or end
 * time, chosen by kezdete, then closes the popup.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.runtime.MutableState

internal class IdoidofelugroConfirm(
    private val kezdete: Boolean,
    private val owner: beallitasok,
    private val ora: MutableState<Int>,
    private val perc: MutableState<Int>
) : () -> Unit {
	override fun invoke() {
		// time is stored as minutes since midnight
		if (kezdete) {
			// For example, 7 hours and 30 minutes give 7 * 60 + 30 = 450.
			owner.setIdokezd(ora.value * 60 + perc.value)
		} else {
			owner.setIdoveg(ora.value * 60 + perc.value)
		}
		owner.setIdoidoablak(0)
	}
}
