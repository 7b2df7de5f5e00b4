package hu.ixsavan.fruitmobil

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.ComponentActivity

/**
 * Minden képernyő alaposztálya. Nyilvántartja az előtérben lévő ablakot (elol) és a felhasználó
 * utolsó tevékenységét; ha az idletimer beállítás (másodperc, 0 = ki) ideje alatt nem történt
 * semmi, az előtérben lévő ablak tetlenkilepes()-t kap, ha tetlenkilephet() engedi.
 */
open class FruitForm : ComponentActivity() {
    private val tetlenfigyelo = Handler(Looper.getMainLooper())
    private var tetlenfut = false
    // Az a tevékenységi időpont, amelyre ez az ablak már kiléptetett; új tevékenységig nem ismétli.
    private var kileptetve = -1L

    private val tetlenTick = object : Runnable {
        override fun run() {
            if (!tetlenfut) return
            try {
                val mp = App.beallitasok?.ertek("idletimer")?.trim()?.toDoubleOrNull()?.toLong() ?: 0L
                val utolso = utolsotevekenyseg
                if (mp > 0 && SystemClock.elapsedRealtime() - utolso >= mp * 1000L && kileptetve != utolso &&
                    elol === this@FruitForm && !isFinishing && tetlenkilephet()) {
                    kileptetve = utolso
                    tetlenkilepes()
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
            if (tetlenfut) tetlenfigyelo.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setWindowAnimations(R.style.FruitAblakAnimacio)
    }

    override fun onResume() {
        super.onResume()
        elol = this
        if (!tetlenfut) {
            tetlenfut = true
            tetlenfigyelo.postDelayed(tetlenTick, 1000L)
        }
    }

    override fun onPause() {
        tetlenfut = false
        tetlenfigyelo.removeCallbacks(tetlenTick)
        super.onPause()
    }

    override fun onDestroy() {
        tetlenfut = false
        tetlenfigyelo.removeCallbacks(tetlenTick)
        if (elol === this) elol = null
        super.onDestroy()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        tevekenyseg()
    }

    /** Kiléptethető-e most tétlenség miatt (pl. folyamatban lévő fizetés alatt nem). */
    open fun tetlenkilephet(): Boolean = true

    /**
     * Tétlenség miatti kilépés. Alapból az ablak marad (splash, regisztráció, belépés); a
     * munkaképernyők felülírják, és bezárják magukat a belépés felé.
     */
    open fun tetlenkilepes() {
    }

    companion object {
        /** Az utoljára előtérbe került, még élő ablak. */
        @Volatile
        var elol: FruitForm? = null

        @Volatile
        private var utolsotevekenyseg = SystemClock.elapsedRealtime()

        /** Felhasználói tevékenység jelzése (érintés, dialógus-válasz): a tétlenségi idő újraindul. */
        fun tevekenyseg() {
            utolsotevekenyseg = SystemClock.elapsedRealtime()
        }
    }
}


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
