/*
 * Shows the sync status screen and lets the user start a sync by hand. onCreate closes the screen
 * at once if no sync is running and the percentage is negative; otherwise it stores itself in
 * App.allapotform, which onDestroy clears only while it still points here. frissit builds the text
 * from szinkron's status text and percentage, the server's online state and the stored last sync
 * time, then sets the button's state. A click sets gombfut, runs startsync on a background thread
 * and calls frissit again on the UI thread when it ends.
 */
package hu.ixsavan.fruitmobil

import android.os.Bundle
import android.view.View
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * A szinkron állapota (szinkron.allapot szövege és százaléka, a szerver elérhetősége, az utolsó
 * sikeres szinkron ideje); a szinkrongomb egy szinkront indít.
 */
class szinkronallapot : FruitForm() {
    private lateinit var allapot: TextView
    private lateinit var szinkrongomb: View

    // a gombbal indított szinkron fut
    @Volatile private var gombfut = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.szinkronallapot)
        allapot = findViewById<TextView>(R.id.allapot)!!
        szinkrongomb = findViewById<View>(R.id.szinkrongomb)!!
        // az ablakot nyitó első szinkron a megnyílás előtt már véget ért
        if (szinkron.allapotszazalek < 0.0 && !szinkron.elsoszinkronfolyik() && !szinkron.felholetoltesfolyik()) {
            finish()
            return
        }
        App.allapotform = this
        szinkrongomb.setOnClickListener { szinkrongomb_Click() }
        frissit()
    }

    override fun onDestroy() {
        if (App.allapotform === this) App.allapotform = null
        super.onDestroy()
    }

    fun frissit() {
        // frissit can be called after the screen has finished, for example from the worker
        // thread's runOnUiThread, or before onCreate has bound the views, so it returns silently
        // in both cases.
        if (isFinishing || !::allapot.isInitialized) return
        val sb = StringBuilder()
        val szoveg = szinkron.allapotszoveg
        val szazalek = szinkron.allapotszazalek
        if (szoveg != "") sb.append(szoveg)
        // The percentage is shown only when it lies from 0 to 100 and is rounded, so 42.6 gives "
        // (43%)"; a negative value means there is no progress to show.
        if (szazalek in 0.0..100.0) sb.append(" (").append(szazalek.roundToInt()).append("%)")
        if (sb.isNotEmpty()) sb.append("\n\n")
        sb.append(App.szava(if (App.szinkronszerv?.onlinee() == 1) "Szerver: online" else "Szerver: offline"))
        val utolso = App.beallitasok?.ertek("utolso_sync") ?: ""
        if (utolso != "") sb.append("\n").append(App.szava("Utolsó szinkron:")).append(" ").append(utolso)
        allapot.text = sb
        // The button stays disabled while a click-started sync runs or when there is no sync
        // service.
        szinkrongomb.isEnabled = !gombfut && App.szinkronszerv != null
    }

    private fun szinkrongomb_Click() {
        val szinkronszerv = App.szinkronszerv ?: return
        // gombfut is volatile because the worker thread resets it, so a second click during a
        // running sync is ignored.
        if (gombfut) return
        gombfut = true
        szinkron.allapot(App.szava("Szinkron indul..."), 0.0)
        frissit()
        Thread({
            try {
                szinkronszerv.startsync()
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            } finally {
                // The flag is reset in finally so the button becomes usable again even if
                // startsync throws.
                gombfut = false
                runOnUiThread { frissit() }
            }
        }, "szinkrongomb").start()
    }
}
