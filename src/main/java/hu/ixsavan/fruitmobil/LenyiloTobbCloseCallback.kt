/*
 * Closes the multi-select dropdown by setting its open flag to false.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.runtime.MutableState

/**
 * Bezárja a többválasztós lenyílót.
 */
internal class LenyiloTobbCloseCallback(
    private val nyitva: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        nyitva.value = false
    }
}
