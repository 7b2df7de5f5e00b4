/*
 * Hands the currently selected id to the confirm handler when invoked.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.runtime.MutableState

internal class DropdownOkCallback(
    private val kijelolt: MutableState<Long?>,
    private val onOk: (Long) -> Unit
) : () -> Unit {
    override fun invoke() { onOk(kijelolt.value!!) }
}
