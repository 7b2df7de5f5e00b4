package hu.ixsavan.fruitmobil

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun teljeskepernyosmutat(d: Dialog) {
    // A dialógus teljes képernyőn (immersive sticky) jelenik meg, rejtett rendszersávokkal.
    val w = d.window
    // If the dialog has no window, it is shown without any of the full-screen setup.
    if (w == null) { d.show(); return }
    // Megjelenítés alatt nem fókuszálható, így a rendszersávok nem ugranak elő.
    w.setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    )
    // Shown while still non-focusable, so the system bars do not appear before the flags below
    // take effect.
    d.show()
    val dv = w.decorView
    dv.systemUiVisibility = (
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    )
    // Focus is allowed again only after the hide flags are set, so the dialog's inputs keep
    // working.
    w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    // Ha a navigációs sáv előjön, 1,5 mp múlva újra elrejtjük.
    dv.setOnSystemUiVisibilityChangeListener { vis ->
        if ((vis and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            // Re-applies the same flag set after 1500 ms, letting a swipe briefly reveal the bars.
            dv.postDelayed({ dv.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            ) }, 1500L)
        }
    }
    // Fókusz visszanyerésekor ismét teljes képernyő.
    dv.viewTreeObserver.addOnWindowFocusChangeListener { hasFocus ->
        if (hasFocus) {
            dv.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )
        }
    }
}
fun billentyuzetfel(d: Dialog, input: EditText) {
    // A billentyűzet megjelenítése a beviteli mezőhöz, kis késleltetéssel.
    d.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    // The 200 ms delay lets the dialog finish showing before focus is requested; failures are
    // logged through globals.hiba, not rethrown.
    input.postDelayed(Runnable {
        try {
            input.requestFocus()
            val mgr = input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mgr.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        } catch (e: Exception) { globals.hiba(e.message + globals.stacktrace(e)) }
    }, 200L)
}
