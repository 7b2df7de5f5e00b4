/*
 * Waits 100 ms, then requests focus on the given requester, silently ignoring any exception the
 * request throws.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun focusAfterDelay(fokusz: FocusRequester) {
    delay(100)
    try {
        fokusz.requestFocus()
    } catch (e: Exception) {
    }
}
