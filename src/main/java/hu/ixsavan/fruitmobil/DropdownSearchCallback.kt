/*
 * Writes each edited search-field text into the state the field displays.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.runtime.MutableState

internal class DropdownSearchCallback(
    private val searchState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) { searchState.value = value }
}
