/*
 * Waits 100 milliseconds, then requests focus, silently ignoring any exception the request throws.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestFocusDelayed(fokusz: FocusRequester) {
    delay(100L)
    try {
        fokusz.requestFocus()
    } catch (e: Exception) {
    }
}
