package hu.ixsavan.fruitmobil

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** State shared by the tests: fresh app statics, hosts on this machine, the app's own loading. */
object Alap {
    /** Starts each test from a fresh database and a fresh load, with no host outside this machine. */
    fun friss(licencszerver: String = "http://127.0.0.1:9/") {
        adatbazis::class.java.getDeclaredField("peldany").apply { isAccessible = true }.set(null, null)
        App::class.java.getDeclaredField("betoltve").apply { isAccessible = true }.setBoolean(null, false)
        App.licencszerver = licencszerver
        App.posfelho = "http://127.0.0.1:9/"
        // Robolectric's clock starts again in each test: times kept from an earlier test are reset.
        FruitForm.tevekenyseg()
        kattintasvedo::class.java.getDeclaredField("utolso").apply { isAccessible = true }.setLong(kattintasvedo, 0L)
        // Compose's main dispatcher outlives the test: a dispatch or frame it asked for before the looper was emptied never comes.
        androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]!!.let { d ->
            for (n in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) d.javaClass.getDeclaredField(n).apply { isAccessible = true }.setBoolean(d, false)
        }
    }

    /** The app's tables with their columns (name, type), as the venue-server stand-in takes them. */
    fun tablak(): Map<String, List<Pair<String, String>>> {
        val db = adatbazis.kapcsolat()
        return App.gettablak().associateWith { t ->
            db.rawQuery("PRAGMA table_info($t)", null).use { c -> List(c.count) { c.moveToNext(); c.getString(1) to c.getString(2) } }
        }
    }

    /** Runs the app's own loading (App.betoltes: schema, words, settings) and seeds settings. */
    fun betolt(vararg beallitasok: Pair<String, String>) {
        App.betoltes()
        val db = adatbazis.kapcsolat()
        for ((k, v) in beallitasok) {
            if (adatbazis.ExecuteNonQuery(db, "UPDATE settings SET value = ? WHERE var = ?", v, k) == 0)
                adatbazis.ExecuteNonQuery(db, "INSERT INTO settings (var, value) VALUES (?, ?)", k, v)
        }
        App.beallitasbetolt()
    }

    /**
     * Behind login: the state that login sets (user 1 with every right) and an open work day and
     * shift on this terminal, as the admin screen writes them.
     */
    fun belepve(jogszint: Long = 1) {
        val db = adatbazis.kapcsolat()
        adatbazis.ExecuteNonQuery(db, "INSERT INTO munkanap (munkanapid, munkanap_id, status, tipus, user_id, gep_id, nyitas_ido) VALUES (1, 0, 0, 1, 1, ?, datetime('now')), (2, 1, 0, 2, 1, ?, datetime('now'))", App.gepid, App.gepid)
        App.munkanapfeltolt()
        globals.userid = 1L
        globals.username = "Anna"
        globals.jogg = "1".repeat(300)
        globals.jogszint = jogszint
    }

    /** Waits up to [ms] (main looper time, real time for threads) until [feltetel] holds. */
    fun varj(ms: Long = 10000, feltetel: () -> Boolean): Boolean {
        val vege = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < vege) {
            if (feltetel()) return true
            Kepernyo.var_(100)
            Thread.sleep(20)
        }
        return feltetel()
    }

    /** The next activity the app asked Android to start, or null. */
    fun kovetkezo(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}
