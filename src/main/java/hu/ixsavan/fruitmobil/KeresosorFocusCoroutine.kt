package hu.ixsavan.fruitmobil

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

// A keresősor fókuszának kérése rövid késleltetés után.
class KeresosorFocusCoroutine(private val fokusz: FocusRequester) {
    /**
     * Waits 100 ms so the search field is laid out before focus is requested.
     */
    suspend operator fun invoke() {
        delay(100)
        try {
            fokusz.requestFocus()
        } catch (_: Exception) {
        } // a kivételt csendesen elnyeljük
    }
}
