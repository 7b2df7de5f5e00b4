package hu.ixsavan.fruitmobil

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hu.ixsavan.fruitmobil.tableload.forgalommezoktype
import java.nio.charset.Charset
import org.json.JSONObject

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set first, because the companion's helpers use context.
        context = applicationContext
        try {val pInfo = packageManager.getPackageInfo(packageName, 0)
            // If the version cannot be read, verzio stays "".
            verzio = pInfo.versionName?:""
        } catch (ex: Exception) { }
    }
    companion object {
        @JvmField val nyelvverzio: MutableIntState = mutableIntStateOf(0)
        @JvmField var pultonkentiszerviz: MutableMap<Long,Double> = HashMap()
        @JvmField var gepid = -1L
        @JvmField var helyszin = 1L
        @JvmField var maxmodos = 0L
        @JvmField var vanecustom = 0
        @JvmField var alappenzkerek = 0
        @JvmField var idotermekek: Map<Long, List<idoszakostype>>? = null
        @JvmField var idotermekkiszerelesek: Map<Long, List<idoszakostype>>? = null
        @JvmField var idokategoriak: Map<Long, List<idoszakostype>>? = null
        @JvmField var aktnyelv = -1
        lateinit var context: Context
        @JvmField var helyszinnev = ""
        @JvmField var alappenznem = " Ft"
        @JvmField var aktmuszak = -1L
        @JvmField var aktmunkanap = -1L
        @JvmField var verzio = ""

        @JvmField var beallitasok: FruitBeallitas? = null
        @JvmField var szavak2: Map<String, String>? = null


        @JvmField var szavak: Map<String, String>? = null
        @JvmField var szinkronszerv: szinkron? = null
        @JvmField var loginform: login? = null
        @JvmField var splash: splash? = null
        @JvmField var euroar: Double? = null
        val cp1252: Charset = Charset.forName("windows-1252")
        @JvmField var modositok: MutableMap<Long, appmodositokgridtype> = HashMap()
        @JvmField var asztalform: asztalterkep? = null
        @JvmField var allapotform : szinkronallapot? = null
        /**
         * Held in Compose state so screens reading it recompose when it changes.
         */
        var teyaform: teya? by mutableStateOf(null)
        /**
         * With no usable window the message is only logged, but utana still runs so the caller's
         * flow continues.
         */
        fun uzenet(ablak: android.app.Activity?, szoveg: CharSequence, utana: Runnable?) {
            if (ablak != null && !ablak.isFinishing()) {
                msg(ablak, szoveg, msgtipus.Ok, valasz = { utana?.run() }).ShowDialog()
            } else {
                globals.hiba("uzenet (nincs ablak): "+szoveg)
                utana?.run()
            }
        }
        /**
         * Without a window valasz is never called.
         */
        fun uzenet(ablak: android.app.Activity?, szoveg: CharSequence, tipus: msgtipus, extra: @Composable () -> Unit, extramagassag: Int, valasz: (Int) -> Unit) {
            if (ablak != null && !ablak.isFinishing()) {
                msg(ablak, szoveg, tipus, extra = extra, extramagassag = extramagassag, valasz = valasz).ShowDialog()
            } else {
                globals.hiba("uzenet (nincs ablak): "+szoveg)
            }
        }
        fun uzenet(ablak: android.app.Activity?, szoveg: CharSequence, tipus: msgtipus, valasz: (Int) -> Unit) {
            if (ablak != null && !ablak.isFinishing()) {
                msg(ablak, szoveg, tipus, valasz = valasz).ShowDialog()
            } else {
                globals.hiba("uzenet (nincs ablak): "+szoveg)
            }
        }
        fun tranzakcioinsert(ujtran:tranzakcioinserttype, database: SQLiteDatabase,felhobe:Boolean=true):Int {
            try {
                val forgalommezok: forgalommezoktype = globals.forgalommezok ?: throw IllegalStateException("tranzakcioinsert: nincs forgalommezok")
                val tranid = forgalommezok.vip_tranzakcio + 1
                adatbazis.ExecuteNonQuery(database, "INSERT INTO vip_tranzakcio (tranzakcioid, vt_penznem, ugyfel_id, user_id, gep_id, datum, osszeg, tranzakcio_tipus, vt_munkanap_id,  helyszin_id, asztalrendeles_id, kiegyenlitendo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    tranid,ujtran.vt_penznem,ujtran.ugyfel_id,ujtran.user_id,ujtran.gep_id,ujtran.datum,ujtran.osszeg,ujtran.tranzakcio_tipus,ujtran.vt_munkanap_id,ujtran.helyszin_id,ujtran.asztalrendeles_id,ujtran.kiegyenlitendo
                )
                database.execSQL("UPDATE szinkron SET vip_tranzakcio = '$tranid'")
                forgalommezok.vip_tranzakcio = tranid
                // Types 0, 1 and 4 stay local and report 1 without any upload.
                if (ujtran.tranzakcio_tipus == 0 || ujtran.tranzakcio_tipus == 1 || ujtran.tranzakcio_tipus == 4) return 1
                if (!felhobe) return 0

                // Off the main thread the upload runs inline and its result is returned. On the
                // main thread it goes to a new thread, since Android forbids network calls there,
                // and 1 is returned before the upload finishes.
                if (Looper.myLooper()!=Looper.getMainLooper())
                    return if (viptranzakciofelkuld(ujtran, tranid)) 1 else 0
                else {
                    Thread {
                        viptranzakciofelkuld(ujtran, tranid)
                    }.start()
                }
                return 1
            }
            catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
                return -1
            }
        }
        private fun viptranzakciofelkuld(ujtran:tranzakcioinserttype, tranid:Long):Boolean {
            try {
                val apikey = beallitasok?.ertek("apikey") ?: ""
                if (apikey=="") return false
                val ertek =
                globals.felhopost("https://api.pos-vendor.example/api30/viptranzakcio3.php", listOf(
                    "apikey" to apikey,
                    "tranzakcioid" to tranid.toString(),
                    "ugyfel_id" to ujtran.ugyfel_id.toString(),
                    "user_id" to ujtran.user_id.toString(),
                    "gep_id" to ujtran.gep_id.toString(),
                    "helyszin_id" to ujtran.helyszin_id.toString(),
                    "asztalrendeles_id" to (ujtran.asztalrendeles_id?.toString()?:""),
                    "osszeg" to hu.ixsavan.fruitmobil.tableload.Math.ToString(ujtran.osszeg).replace(',','.'),
                    "vt_penznem" to ujtran.vt_penznem.toString(),
                    "tranzakcio_tipus" to ujtran.tranzakcio_tipus.toString(),
                    "vt_munkanap_id" to ujtran.vt_munkanap_id.toString(),
                    "kiegyenlitendo" to ujtran.kiegyenlitendo.toString()
                )
                )
                // Success means the trimmed response ends with "1". Anything else, or an empty API
                // key, counts as not uploaded.
                return ertek.trim().endsWith("1")
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
                return false
            }
        }
        fun vipegyenleg(vipid:Long): vipvalasztype? {
            try {
                // Only runs when onlinee() returns exactly 1. A missing sync service counts as
                // offline.
                if (szinkronszerv?.onlinee() ?: 0 == 1) {
                    val apikey = beallitasok?.ertek("apikey") ?: ""
                    if (apikey=="") return null
                    val ertek =
                        globals.felhopost("https://api.pos-vendor.example/api30/vipegyenleg3.php", listOf(
                            "apikey" to apikey,
                            "vipid" to vipid.toString(),
                        )
                        )
                    val valaszjs = JSONObject(ertek)
                    val vipvaltipus = vipvalasztype(
                        valaszjs.optLong("vipid",Long.MIN_VALUE),
                        valaszjs.optDouble("egyenleg",0.00),
                        valaszjs.optDouble("vk_points",0.00),
                        valaszjs.optDouble("vk_money",0.00),
                        valaszjs.optDouble("leemeet",0.00),
                        valaszjs.optString("dbid","").toIntOrNull() ?: 0,
                    )
                    // A response for another customer is discarded rather than shown.
                    if (vipvaltipus.vipid!=vipid) return null
                    return vipvaltipus
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
            return null
        }
        fun fruigloginsert(ujlog: fruitlogtype, database: SQLiteDatabase) {
            try {
                val forgalommezok: forgalommezoktype = globals.forgalommezok ?: throw IllegalStateException("fruigloginsert: nincs forgalommezok")
                // Unlike tranzakcioinsert, the in-memory counter advances before the insert. The
                // szinkron row is written only after the insert succeeds.
                val logid = forgalommezok.fruitlog + 1
                forgalommezok.fruitlog +=1
                adatbazis.ExecuteNonQuery(database, "INSERT INTO fruitlog (fruitlogid, user_id, helyszin_id, gep_id, munkanap_id, asztal_id, hivatkozas_id, datum, tipus, field1, field2, field3, asztal_rendeles_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    logid, ujlog.user_id, ujlog.helyszin_id, ujlog.gep_id, ujlog.munkanap_id, ujlog.asztal_id, ujlog.hivatkozas_id, ujlog.datum, ujlog.tipus, if (ujlog.field1=="") null else ujlog.field1,if (ujlog.field2=="") null else ujlog.field2,if (ujlog.field3=="") null else ujlog.field3,ujlog.asztal_rendeles_id
                )
                database.execSQL("UPDATE szinkron SET fruitlog = '" + forgalommezok.fruitlog + "'")
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }
        fun lepjelmarki(ablak:Activity?){
            ablak?.finishAffinity()
        }
        fun szinkronstart() {
            szinkronszerv = szinkron()
            termekvisszasync.indit()
            geptorles.figyelindit()
        }
        @Volatile
        private var betoltve = false
        fun betoltve(): Boolean = betoltve
        /**
         * Synchronized with the volatile flag, so concurrent callers load only once.
         */
        @Synchronized
        fun betoltes() {
            if (betoltve) return
            mindenbetolt()
            if (szinkronszerv==null) szinkronstart()
            else {
                szinkronszerv?.szinkronstop=0
                // An existing sync service is restarted at 1000 ms only if its timer is stopped.
                if (!szinkronszerv!!.timer1.Enabled()) {
                    szinkronszerv!!.timer1.Interval = 1000L
                    szinkronszerv!!.timer1.Start()
                }
            }
            // Set last, so a load that throws leaves the flag false and the next call retries.
            betoltve = true
        }
        fun gepnev():String {
            // Mentett gépnév, ha nincs: modellnév + az Android ID első 4 karaktere
            val eltettnev = context.getSharedPreferences("ixsavan", Context.MODE_PRIVATE).getString("gepnev", "")?:""
            if (eltettnev != "") return eltettnev

            val modell = Build.MODEL.replace(Regex("[^A-Za-z0-9]"), "")
            val androidIdPart = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                .orEmpty().take(4).uppercase()
            var geptmpnev = "Android-$modell"
            // For example, model "SM-A515F" and ID "a1b2…" give "Android-SMA515F-A1B2". Without an
            // ID it is just "Android-SMA515F".
            if (androidIdPart != "") geptmpnev += "-$androidIdPart"

            return geptmpnev
        }
        fun gepnevment(nev:String) {
            context.getSharedPreferences("ixsavan", Context.MODE_PRIVATE)
                .edit().putString("gepnev", nev.trim()).apply()
        }
        fun ujraindit() {
            // Clearing the flag makes the next betoltes reload everything.
            betoltve = false
            // A splash új, tiszta feladatban indul az alkalmazás-kontextusból
            Handler(Looper.getMainLooper()).post {
                val intent = Intent(context, hu.ixsavan.fruitmobil.splash::class.java)
                // NEW_TASK is required when starting from the application context. CLEAR_TASK
                // drops every activity still open.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
        fun mindenbetolt() {
            sqlitecheck()
            szavakbetolt()
            beallitasbetolt()
            munkanapfeltolt()
            alappenzbetolt()
            idoszakosfeltolt()
            globals.forgalommezofeltolt()
        }
        /**
         * Reverse of ekezetconvert: UTF-8 bytes read as windows-1252, so "á" becomes "Ã¡". Returns
         * "" on failure.
         */
        fun ekezetconvert_vissza(utf16String:String): String {
            var ertek = ""
            try {
                val bytes = utf16String.toByteArray(Charsets.UTF_8)
                ertek = String(bytes, cp1252)
            } catch (_: Exception) { }
            return ertek
        }
        /**
         * Undoes text whose UTF-8 bytes were read as windows-1252, so "Ã¡" becomes "á". Null or
         * failure gives "".
         */
        fun ekezetconvert(utf16String:String?):String {
            if (utf16String==null) return ""
            var ertek = ""
            try {
                val bytes = utf16String.toByteArray(cp1252)
                ertek = String(bytes, Charsets.UTF_8)
            }
            catch (_: Exception) {}
            return ertek
        }
    }
}
