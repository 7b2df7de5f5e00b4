/*
 * Holds the app's process-wide state in the App companion and loads it at start-up. betoltes runs
 * mindenbetolt once. That first makes sqlitecheck bring the local SQLite tables, columns, indexes
 * and default settings up to date, then fills the word maps, the settings cache, aktmunkanap and
 * aktmuszak, the base currency, the idoszakos maps and the counter fields, and finally starts or
 * resumes sync. Screens read these fields directly and call the helpers here for dialogs, szava
 * translation, vip_tranzakcio and fruitlog rows and POS cloud queries. Row ids come from in-memory
 * counters mirrored into the szinkron table. ujraindit clears the loaded flag and relaunches
 * splash, so the next betoltes reloads everything.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.database.Cursor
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
import androidx.compose.ui.graphics.Color
import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.forgalommezoktype
import java.io.File
import java.nio.charset.Charset
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject

/**
 * Application subclass whose onCreate stores the application context before anything in the
 * companion opens files, preferences or the database. All other state lives in companion fields,
 * so it lasts as long as the process does, across activity restarts.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        // versionName can be null in the package info, so verzio falls back to an empty string. A
        // failed package lookup is swallowed and also leaves verzio empty, so nothing that reads
        // it has to handle null.
        try {val pInfo = packageManager.getPackageInfo(packageName, 0)
            verzio = pInfo.versionName?:""
        } catch (ex: Exception) { }
    }
    companion object {
        // ezt arra hasznáom, hogy ha megváltoztatjuk az aktnyelv-et, akkor az observer-ek is lefussanak
        @JvmField val nyelvverzio: MutableIntState = mutableIntStateOf(0)
        /**
         * Service charge per location, keyed by helyszinid and rebuilt by beallitasbetolt from
         * helyszin.szervizdij_pult. Locations whose column is NULL are absent from the map, so
         * pultszervizdij falls back to the global szervizdij setting for them.
         */
        @JvmField var pultonkentiszerviz: MutableMap<Long,Double> = HashMap()
        /**
         * Stays -1 until beallitasbetolt parses the gepid setting. munkanapfeltolt concatenates it
         * into its SQL, so while it is -1 no tipus 2 row matches and aktmuszak stays -1.
         */
        @JvmField var gepid = -1L
        /**
         * Starts at 1 and is replaced by the numeric defstand setting in beallitasbetolt. A
         * non-numeric defstand leaves the previous value in place.
         */
        @JvmField var helyszin = 1L
        /**
         * Read once by sqlitecheck. When the szinkron table is empty and this is nonzero, the
         * value seeds szinkron.modositas and is then reset to 0, so it is never applied twice.
         */
        @JvmField var maxmodos = 0L
        /**
         * Becomes 1 in szavakbetolt when a customfields file exists in filesDir, and nothing in
         * this class sets it back to 0. Both szava overloads use it to decide whether Hungarian
         * text needs a lookup at all.
         */
        @JvmField var vanecustom = 0
        /**
         * Decimal places for the base currency: 0 when alappenznem is Ft or Yen, otherwise 2.
         * alappenzbetolt sets it, and modositokbetolt uses it as the rounding precision.
         */
        @JvmField var alappenzkerek = 0
        /**
         * The three idoszakos maps are assigned together by idoszakosfeltolt from
         * idoszakos_kedvezmeny rows. This one is keyed by termek id, the next by termekkiszereles
         * id and the third by kategoria id. All three stay null until the first successful load.
         */
        @JvmField var idotermekek: Map<Long, List<idoszakostype>>? = null
        @JvmField var idotermekkiszerelesek: Map<Long, List<idoszakostype>>? = null
        @JvmField var idokategoriak: Map<Long, List<idoszakostype>>? = null
        /**
         * A value of -1 means the language has not been read yet. Values 1 to 6 index the nyelvek
         * column names in szavakbetolt, and beallitasbetolt overwrites this field again from the
         * nyelv setting.
         */
        @JvmField var aktnyelv = -1
        /**
         * Set in onCreate to the application context. Reading it earlier throws
         * UninitializedPropertyAccessException, so the companion helpers that open files, assets
         * or preferences must not run before App.onCreate.
         */
        lateinit var context: Context
        /**
         * Name of the defstand location, read by beallitasbetolt and passed through ekezetconvert.
         * It keeps its earlier value when that lookup fails.
         */
        @JvmField var helyszinnev = ""
        /**
         * The leading space is part of the value. alappenzbetolt stores a space plus rovidnev and
         * compares the result against the exact strings " Ft" and " Yen", so both the default and
         * those comparisons depend on the space.
         */
        @JvmField var alappenznem = " Ft"
        /**
         * aktmuszak and aktmunkanap are chosen by munkanapfeltolt. -1 means no status 0 tipus 1
         * munkanap row was found, or, for aktmuszak only, that the chosen row has no status 0
         * tipus 2 row on this gep.
         */
        @JvmField var aktmuszak = -1L
        @JvmField var aktmunkanap = -1L
        @JvmField var verzio = ""

        /**
         * Settings cache, created lazily by beallitasbetolt and then reused on every reload rather
         * than replaced. Helpers such as viptranzakciofelkuld, vipegyenleg and pultszervizdij read
         * it with ?. and treat a null cache like empty or zero settings.
         */
        @JvmField var beallitasok: FruitBeallitas? = null
        // magyar kifejezés -> az aktuális nyelvű fordítás; szavak2 ugyanez kisbetűs kulccsal
        @JvmField var szavak2: Map<String, String>? = null


        /**
         * Exact-key counterpart of szavak2: the magyar column mapped to the column of the active
         * language. szavakbetolt replaces it as a whole. While it is null, szava(String) returns
         * every text unchanged.
         */
        @JvmField var szavak: Map<String, String>? = null
        /**
         * Created by szinkronstart. betoltes uses null here to tell a first start from a reload,
         * and vipegyenleg treats a null service as offline.
         */
        @JvmField var szinkronszerv: szinkron? = null
        @JvmField var loginform: login? = null
        @JvmField var splash: splash? = null
        /**
         * arfolyam of fizetoeszkoz 3 for aktmunkanap, from munkanap_arfolyam. It is null when no
         * munkanap is chosen or the chosen one has no such row.
         */
        @JvmField var euroar: Double? = null
        /**
         * Used by the ekezetconvert pair to move text between its normal form and the form in
         * which its UTF-8 bytes were read as Windows-1252 characters.
         */
        val cp1252: Charset = Charset.forName("windows-1252")
        /**
         * Base of the vendor's licence/registration server (serialcheck, getapikey, getsettings,
         * curtime, unregister). The written address is the default; the system property
         * fruitmobil.licencszerver, or an assignment here, points it elsewhere (e.g. a stand-in).
         */
        @JvmField var licencszerver: String = System.getProperty("fruitmobil.licencszerver") ?: "https://api.vendor.example/"
        /**
         * Base of the vendor's POS cloud (VIP api30 calls, pos20/curtime). Default is the written
         * address; the system property fruitmobil.posfelho overrides it.
         */
        @JvmField var posfelho: String = System.getProperty("fruitmobil.posfelho") ?: "https://api.pos-vendor.example/"
        /** Kijelölt gomb/sor háttere (fehér felirattal). */
        val btnpluszszin = Color(0xFF0E40AD)
        /** Szűrő- és elválasztó sávok világosszürke háttere. */
        val szuresihatter = Color(0xFFCBCCCC)
        /**
         * modositok records keyed by modositoid. modositokbetolt builds a new map and assigns it
         * only after every row has been read; if reading fails, the previous map stays in place.
         */
        @JvmField var modositok: MutableMap<Long, appmodositokgridtype> = HashMap()
        @JvmField var asztalform: asztalterkep? = null
        @JvmField var allapotform : szinkronallapot? = null
        /**
         * Backed by Compose snapshot state, so composables that read teyaform recompose when it is
         * set or cleared. The neighbouring form references are plain fields and give no such
         * notification.
         */
        var teyaform: teya? by mutableStateOf(null)
        /**
         * Shows an OK dialog and runs utana when it is answered. With no usable activity (null or
         * finishing), the text goes to the error log and utana runs at once, so the follow-up step
         * still happens.
         */
        fun uzenet(ablak: android.app.Activity?, szoveg: CharSequence, utana: Runnable?) {
            if (ablak != null && !ablak.isFinishing()) {
                msg(ablak, szoveg, msgtipus.Ok, valaszfv = { utana?.run() }).ShowDialog()
            } else {
                globals.hiba("uzenet (nincs ablak): "+szoveg)
                utana?.run()
            }
        }
        /**
         * Same dialog with extra composable content of height extramagassag. Unlike the Runnable
         * overload, when the activity is null or finishing it only logs, and valasz is not called
         * at all.
         */
        fun uzenet(ablak: android.app.Activity?, szoveg: CharSequence, tipus: msgtipus, extra: @Composable () -> Unit, extramagassag: Int, valasz: (Int) -> Unit) {
            if (ablak != null && !ablak.isFinishing()) {
                msg(ablak, szoveg, tipus, extra = extra, extramagassag = extramagassag, valaszfv = valasz).ShowDialog()
            } else {
                globals.hiba("uzenet (nincs ablak): "+szoveg)
            }
        }
        /**
         * Dialog of the given msgtipus whose chosen answer reaches valasz as an Int. As in the
         * overload above, valasz is not called when there is no usable activity.
         */
        fun uzenet(ablak: android.app.Activity?, szoveg: CharSequence, tipus: msgtipus, valasz: (Int) -> Unit) {
            if (ablak != null && !ablak.isFinishing()) {
                msg(ablak, szoveg, tipus, valaszfv = valasz).ShowDialog()
            } else {
                globals.hiba("uzenet (nincs ablak): "+szoveg)
            }
        }
        /**
         * Writes one vip_tranzakcio row and, for types other than 0, 1 and 4, also reports it to
         * the POS cloud. The id is the in-memory counter plus one; memory is advanced only after
         * both the insert and the szinkron update succeed. Example: with counter 41 the row gets
         * 42, szinkron.vip_tranzakcio becomes '42' and the next call uses 43. Returns 1 when
         * stored (and sent, or sending started), 0 when a synchronous send fails or felhobe is
         * false, and -1 on any exception.
         */
        fun tranzakcioinsert(ujtran:tranzakcioinserttype, database: SQLiteDatabase,felhobe:Boolean=true):Int {
            try {
                // forgalommezok is filled by globals.forgalommezofeltolt, the last step of
                // mindenbetolt. The throw lands in the catch below and returns -1 before anything
                // is written.
                val forgalommezok: forgalommezoktype = globals.forgalommezok ?: throw IllegalStateException("tranzakcioinsert: nincs forgalommezok")
                val tranid = forgalommezok.vip_tranzakcio + 1
                adatbazis.ExecuteNonQuery(database, "INSERT INTO vip_tranzakcio (tranzakcioid, vt_penznem, ugyfel_id, user_id, gep_id, datum, osszeg, tranzakcio_tipus, vt_munkanap_id,  helyszin_id, asztalrendeles_id, kiegyenlitendo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    tranid,ujtran.vt_penznem,ujtran.ugyfel_id,ujtran.user_id,ujtran.gep_id,ujtran.datum,ujtran.osszeg,ujtran.tranzakcio_tipus,ujtran.vt_munkanap_id,ujtran.helyszin_id,ujtran.asztalrendeles_id,ujtran.kiegyenlitendo
                )
                // The szinkron row keeps the last used id so the counter survives a restart. It is
                // written after the insert, so a failed insert leaves both the stored and the
                // in-memory counter unchanged.
                database.execSQL("UPDATE szinkron SET vip_tranzakcio = '$tranid'")
                forgalommezok.vip_tranzakcio = tranid
                // Types 0, 1 and 4 are only stored locally and count as success without any
                // network call, even when felhobe is true.
                if (ujtran.tranzakcio_tipus == 0 || ujtran.tranzakcio_tipus == 1 || ujtran.tranzakcio_tipus == 4) return 1
                if (!felhobe) return 0

                // Off the main thread the upload runs inline and its result becomes the return
                // value. A network call on the main thread raises NetworkOnMainThreadException, so
                // there the upload moves to a new thread and the method returns 1 without knowing
                // whether it succeeded.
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
        /**
         * Posts one transaction as form fields to api30/viptranzakcio3.php, authenticated by the
         * apikey setting. Without a key it returns false and sends nothing. Success means the
         * trimmed response text ends with the digit 1. Exceptions are logged and give false, which
         * matters only to the synchronous caller in tranzakcioinsert.
         */
        private fun viptranzakciofelkuld(ujtran:tranzakcioinserttype, tranid:Long):Boolean {
            try {
                val apikey = beallitasok?.ertek("apikey") ?: ""
                if (apikey=="") return false
                // A null asztalrendeles_id is sent as an empty string, not as the text null.
                // osszeg goes through Math.ToString, and any comma in its output becomes a dot, so
                // a formatted 1234,5 is sent as 1234.5.
                val ertek =
                globals.felhopost(posfelho + "api30/viptranzakcio3.php", listOf(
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
                return ertek.trim().endsWith("1")
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
                return false
            }
        }
        /**
         * Fetches the vipegyenleg3 reply for one vipid, but only while szinkronszerv.onlinee()
         * returns 1. Elvis binds tighter than ==, so a missing service counts as 0 and the method
         * returns null without a request. Missing numeric fields default to 0.0, a non-numeric
         * dbid to 0, and a missing vipid to Long.MIN_VALUE. A body that is not a JSON object
         * throws, is logged and also yields null.
         */
        fun vipegyenleg(vipid:Long): vipvalasztype? {
            try {
                if (szinkronszerv?.onlinee() ?: 0 == 1) {
                    val apikey = beallitasok?.ertek("apikey") ?: ""
                    if (apikey=="") return null
                    val ertek =
                        globals.felhopost(posfelho + "api30/vipegyenleg3.php", listOf(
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
                    // A reply carrying another vipid, or none (Long.MIN_VALUE), is discarded, so
                    // the caller never gets data under an id it did not ask for.
                    if (vipvaltipus.vipid!=vipid) return null
                    return vipvaltipus
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
            return null
        }
        /**
         * Appends one fruitlog row. Empty field1 to field3 values are stored as NULL rather than
         * empty text. The in-memory fruitlog counter is advanced before the insert, and
         * szinkron.fruitlog is then written from that advanced value. Errors, including missing
         * forgalommezok, are only logged, and the caller gets no result to check.
         */
        fun fruigloginsert(ujlog: fruitlogtype, database: SQLiteDatabase) {
            try {
                val forgalommezok: forgalommezoktype = globals.forgalommezok ?: throw IllegalStateException("fruigloginsert: nincs forgalommezok")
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
        /**
         * finishAffinity closes this activity and every activity below it in the same task. A null
         * activity does nothing.
         */
        fun lepjelmarki(ablak:Activity?){
            ablak?.finishAffinity()
        }
        /**
         * Creates a fresh szinkron service and starts the termekvisszasync and geptorles watchers.
         * betoltes calls this only while szinkronszerv is null; on later loads it restarts the
         * existing service's timer instead.
         */
        fun szinkronstart() {
            szinkronszerv = szinkron()
            termekvisszasync.indit()
            geptorles.figyelindit()
        }
        /**
         * Volatile so that a thread calling betoltve() sees the flag set by betoltes on another
         * thread without taking the lock that betoltes holds.
         */
        @Volatile
        private var betoltve = false
        fun betoltve(): Boolean = betoltve
        /**
         * Synchronized, so a second concurrent caller waits, then finds betoltve true and returns
         * without loading again. The flag is set last. sqlitecheck, szavakbetolt, munkanapfeltolt
         * and idoszakosfeltolt log their own errors instead of throwing, so a failure inside them
         * still ends with the app marked as loaded.
         */
        @Synchronized
        fun betoltes() {
            if (betoltve) return
            mindenbetolt()
            if (szinkronszerv==null) szinkronstart()
            else {
                // On a load after ujraindit, the existing service is kept: szinkronstop goes back
                // to 0, and timer1 restarts with a 1000 ms interval only if it is not already
                // running.
                szinkronszerv?.szinkronstop=0
                if (!szinkronszerv!!.timer1.Enabled()) {
                    szinkronszerv!!.timer1.Interval = 1000L
                    szinkronszerv!!.timer1.Start()
                }
            }
            betoltve = true
        }
        /**
         * Returns the name saved by gepnevment. If none is saved, it builds one from the device
         * model and the Android ID without storing it, so the generated name can differ only if
         * those inputs change.
         */
        fun gepnev():String {
            // Mentett gépnév, ha nincs: modellnév + az Android ID első 4 karaktere
            val eltettnev = context.getSharedPreferences("ixsavan", Context.MODE_PRIVATE).getString("gepnev", "")?:""
            // An empty stored name counts as not set, so clearing the preference to empty text
            // brings back the generated name.
            if (eltettnev != "") return eltettnev

            // Everything except ASCII letters and digits is removed from the model, and the first
            // four ANDROID_ID characters are upper-cased. Example: model SM-T220 and an ID
            // starting a1b2 give Android-SMT220-A1B2. A null ANDROID_ID becomes empty, and the
            // dash suffix is then left off.
            val modell = Build.MODEL.replace(Regex("[^A-Za-z0-9]"), "")
            val androidIdPart = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                .orEmpty().take(4).uppercase()
            var geptmpnev = "Android-$modell"
            if (androidIdPart != "") geptmpnev += "-$androidIdPart"

            return geptmpnev
        }
        /**
         * Stores the trimmed name under gepnev in the ixsavan preferences, where gepnev reads it
         * first. apply writes to disk asynchronously, but later reads through the same preferences
         * see the new value at once.
         */
        fun gepnevment(nev:String) {
            context.getSharedPreferences("ixsavan", Context.MODE_PRIVATE)
                .edit().putString("gepnev", nev.trim()).apply()
        }
        /**
         * Clears betoltve so that the next betoltes, reached through splash, reloads everything.
         * FLAG_ACTIVITY_NEW_TASK is required because an application context is not an activity.
         * FLAG_ACTIVITY_CLEAR_TASK removes the activities already in that task, so splash becomes
         * the only one.
         */
        fun ujraindit() {
            betoltve = false
            // A splash új, tiszta feladatban indul az alkalmazás-kontextusból
            Handler(Looper.getMainLooper()).post {
                val intent = Intent(context, hu.ixsavan.fruitmobil.splash::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
        /**
         * sqlitecheck runs first so that every table, column and default setting read later
         * exists. szavakbetolt reads the nyelv setting itself while aktnyelv is -1, because
         * beallitasbetolt runs after it. beallitasbetolt must precede munkanapfeltolt, which puts
         * gepid into its SQL, and alappenzbetolt, which writes into beallitasok. modositokbetolt
         * runs inside beallitasbetolt, so it rounds with alappenzkerek as it was before
         * alappenzbetolt.
         */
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
         * Takes the UTF-8 bytes of the text and reads them as Windows-1252 characters, so each
         * non-ASCII character becomes two or more characters. Example: é, bytes C3 A9, becomes Ã©,
         * while ASCII text passes unchanged. Defaults built this way in sqlitecheck come back
         * readable because beallitasbetolt applies ekezetconvert. Any exception gives an empty
         * string.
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
         * Inverse of ekezetconvert_vissza: encodes the text as Windows-1252 and decodes those
         * bytes as UTF-8, so Ã© becomes é again. Null gives an empty string. Characters with no
         * Windows-1252 byte are replaced while encoding, and bytes that are not valid UTF-8 are
         * replaced while decoding, so text that did not come from the forward conversion can
         * change.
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





        /**
         * Builds the translation maps for aktnyelv from the bundled lang.fru database and, if
         * present, the customfields database, then publishes both maps and bumps nyelvverzio. Rows
         * are read ordered by magyar; a later row with the same key overwrites an earlier one, and
         * customfields rows override lang.fru rows. Example: aktnyelv 2 selects the angol column,
         * so a row with magyar Asztal and angol Table gives szavak[Asztal] = Table and
         * szavak2[asztal] = Table. On any error the old maps and nyelvverzio stay as they were.
         */
        fun szavakbetolt() {


            try {
                var db: SQLiteDatabase
                if (aktnyelv == -1) {

                    try
                    {
                        // A missing row makes the !! throw, and a non-numeric value fails toInt;
                        // both end in the catch, which selects 1, the magyar column.
                        aktnyelv = adatbazis.ExecuteScalar(adatbazis.kapcsolat(),"SELECT IFNULL(value, '') as value FROM settings WHERE var = 'nyelv'")!!.toInt()
                    }
                    catch (e:Exception)
                    {
                        aktnyelv = 1
                    }
                    // A stored -1 would keep the not-yet-read marker, so it is turned into 1 as
                    // well, and the next call does not query settings again.
                    if (aktnyelv == -1) aktnyelv = 1
                }

                val szotarOsszes = HashMap<String, String>()
                val szotarOsszesLower = HashMap<String, String>()
                // Index 0 is an empty placeholder so that aktnyelv values 1 to 6 index the column
                // names directly. Any other value falls back to magyar.
                val nyelvek = arrayOf("", "magyar", "angol", "nemet", "roman", "francia", "szlovak")

                var nyelv = if (aktnyelv in 1..6) nyelvek[aktnyelv] else "magyar"

                // SQLite fájl kinyerése az assets/ mappából
                val dbFile = File(context.filesDir, "lang.fru")
                // The asset is copied over the file on every call, so the copy in filesDir always
                // matches the bundled one. The other szava overload later opens this same file by
                // path, and openDatabase needs a real file rather than an asset stream.
                context.assets.open("lang.fru").use { input ->
                    dbFile.outputStream().use { output -> input.copyTo(output) }
                }

                // Adatbázis megnyitás SQLiteDatabase-re
                db = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)

                try {
                    // The column name is written into the SQL text because a column name cannot be
                    // bound as a parameter. Here it always comes from the nyelvek array. Rows with
                    // a NULL or empty translation are skipped, so those keys fall back to the
                    // original text in szava.
                    db.rawQuery("SELECT * FROM nyelv  WHERE $nyelv is not null AND $nyelv != '' ORDER BY magyar", null).use { cursor ->
                        while (cursor.moveToNext()) {
                            val a = adatbazis.mezo(cursor, "magyar")
                            val b = adatbazis.mezo(cursor, nyelv)
                            szotarOsszes[a] = b
                            szotarOsszesLower[a.lowercase()] = b
                        }
                    }
                } finally {
                    db.close()
                }


                // vanecustom is set as soon as the file exists, before it is opened, so it stays 1
                // even if reading customfields fails in the next step.
                if (File(context.filesDir, "customfields").exists()) {
                    vanecustom = 1

                    // For aktnyelv 1 the customfields lookup reads the magyar2 column, so a custom
                    // entry can map a magyar key to another Hungarian text. Other languages use
                    // the same column name as in lang.fru.
                    if (aktnyelv == 1) nyelv = "magyar2"


                    db = SQLiteDatabase.openDatabase(File(context.filesDir, "customfields").path, null, SQLiteDatabase.OPEN_READONLY)
                    try {
                        // Unlike lang.fru, this query also requires a non-NULL magyar key, so
                        // custom rows without a key are skipped instead of producing a null map
                        // key.
                        db.rawQuery("SELECT * FROM customfields  WHERE magyar is not null AND $nyelv is not null AND $nyelv != '' ORDER BY magyar", null).use { cursor ->
                            while (cursor.moveToNext()) {
                                val a = adatbazis.mezo(cursor, "magyar")
                                val b = adatbazis.mezo(cursor, nyelv)
                                szotarOsszes[a] = b
                                szotarOsszesLower[a.lowercase()] = b
                            }
                        }
                    } finally {
                        db.close()
                    }
                }
                // The companion maps are replaced only after both databases have been read.
                // nyelvverzio is incremented after the swap, so re-running observers already find
                // the new maps.
                szavak = szotarOsszes
                szavak2 = szotarOsszesLower
                nyelvverzio.intValue++

            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
        }


        /**
         * Translates into a requested language rather than the active one. Codes differ from
         * aktnyelv numbering: 1 magyar, 3 nemet, 5 roman, 10 francia, anything else angol. When
         * the request matches the active language (1-1, 2-2, 3-3, 5-4, 10-5) or is 0, the cached
         * maps answer through szava(String). Otherwise lang.fru is opened and queried for this one
         * text on each call. Example: nyelv 5 with aktnyelv 1 and input Összesen: looks up
         * Összesen in the roman column and re-adds the colon.
         */
        fun szava(szo0: String, nyelv: Int): String {
            var nyelvi = nyelv
            try {
                // itt csak az ékezetes szöveget használom!!!!!!
                var szo = szo0

                // An empty input returns at once without opening any database.
                if (szo == "") return ""

                if (nyelvi == 0) return szava(szo)              // nyelvi=0, ezt vmi stringgel meghívva az alapérték lesz
                if (nyelvi == 1 && aktnyelv == 1) return szava(szo)
                if (nyelvi == 2 && aktnyelv == 2) return szava(szo)
                if (nyelvi == 3 && aktnyelv == 3) return szava(szo)
                if (nyelvi == 5 && aktnyelv == 4) return szava(szo)
                if (nyelvi == 10 && aktnyelv == 5) return szava(szo)
                // Without customfields, Hungarian needs no lookup because the magyar column holds
                // the input itself. With customfields the query below still runs, selecting magyar
                // where magyar equals the input.
                if (vanecustom == 0 && nyelvi == 1) return szo0

                val db: SQLiteDatabase
                var kettospont = false
                if (szo.endsWith(":")) {  // itt kettőspont nélküli szót kell, ha kettősponttal van akkor elkerjük és hozzáadjuk
                    szo = szo.substring(0, szo.length - 1)
                    kettospont = true
                }

                val nyelv = when (nyelvi) {
                    1 -> "magyar"
                    3 -> "nemet"
                    5 -> "roman"
                    10 -> "francia"
                    else -> "angol"
                }

                val dbFile = File(context.filesDir, "lang.fru")
                // If lang.fru has not been copied yet, which szavakbetolt does, no lookup happens
                // and the input comes back with its colon restored. When several rows match, the
                // last one read wins; with no match the text stays as it was.
                if (dbFile.exists()) {
                    db = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
                    try {
                        db.rawQuery("SELECT $nyelv as szovissza FROM nyelv WHERE magyar = ? AND $nyelv is not null AND $nyelv != ''", arrayOf(szo)).use { cursor ->
                            while (cursor.moveToNext()) szo = cursor.getString(0)
                        }
                    } finally {
                        db.close()
                    }
                }

                if (kettospont) szo = "$szo:"

                return szo
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
                return szo0
            }
        }

        /**
         * Translates with the in-memory maps of the active language. The exact key in szavak is
         * tried first, then the lower-cased key in szavak2, and otherwise the text itself is
         * returned. A trailing colon is removed for the lookup and added back, so Asztal: and
         * Asztal share one entry. Before szavakbetolt has run, and for Hungarian without
         * customfields, the input comes back unchanged.
         */
        fun szava(szo0: String): String {
            // kiolvasás, hogy nyelvváltáskor a megfigyelők újrafussanak
            val nyelvverziot = nyelvverzio.intValue
            val szavakS = szavak ?: return szo0


            if (aktnyelv == 1 && vanecustom == 0) return szo0
            if (szo0 == "") return ""

            var szo = szo0
            var kettospont = false


            try {
                if (szo.endsWith(":")) {  // itt kettőspont nélküli szót kell, ha kettősponttal van akkor elkerjük és hozzáadjuk
                    szo = szo.substring(0, szo.length - 1)
                    kettospont = true
                }


                var koldval = when {
                    kettospont -> ":"
                    else -> ""
                }

                val szavak2S = szavak2

                if (szo in szavakS) return szavakS[szo] + koldval

                // The lower-case fallback finds texts that differ from the magyar key only in
                // letter case. Example: ASZTAL finds the entry stored under the key asztal.
                if (szavak2S!= null) if (szo.lowercase() in szavak2S) return szavak2S[szo.lowercase()] + koldval

                return  "$szo$koldval"

            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
                return szo
            }
        }

        /**
         * Loads the idoszakos_kedvezmeny rows whose valid is NULL and groups them into three maps
         * keyed by id. The three companion maps are assigned only after the whole cursor has been
         * read, so an error keeps the previous maps rather than publishing partial ones.
         */
        fun idoszakosfeltolt() {
            try {
                val idoTermKiszerelS = HashMap<Long, MutableList<idoszakostype>>()
                val idoTermekS = HashMap<Long, MutableList<idoszakostype>>()
                val idoKategoriakS = HashMap<Long, MutableList<idoszakostype>>()

                adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT * FROM idoszakos_kedvezmeny WHERE valid IS NULL").use { c ->
                    while (c.moveToNext()) {
                        lateinit var tmp: MutableMap<Long, MutableList<idoszakostype>>
                        val id: Long
                        // Each row goes into exactly one map, chosen by the first non-empty id in
                        // the order termekkiszereles_id, termek_id, kategoria_id. A row with none
                        // of them is skipped. Example: a row with termek_id 7 and kategoria_id 3
                        // lands only under key 7 in idotermekek.
                        when {
                            adatbazis.mezo(c, "termekkiszereles_id") != "" -> {
                                tmp = idoTermKiszerelS
                                id = globals.ertekl(c, "termekkiszereles_id")
                            }
                            adatbazis.mezo(c, "termek_id") != "" -> {
                                tmp = idoTermekS
                                id = globals.ertekl(c, "termek_id")
                            }
                            adatbazis.mezo(c, "kategoria_id") != "" -> {
                                tmp = idoKategoriakS
                                id = globals.ertekl(c, "kategoria_id")
                            }
                            else -> continue
                        }

                        val ido = idoszakostype()
                        // Missing dates default to 1.1 and 12.31, the first and last day of the
                        // year in the month.day form these columns hold, so an undated row spans
                        // the whole year.
                        ido.datum_kezdete = when (adatbazis.mezo(c, "datum_kezdete")) {
                            "" -> "1.1"
                            else -> adatbazis.mezo(c, "datum_kezdete")
                        }
                        ido.datum_vege = when (adatbazis.mezo(c, "datum_vege")) {
                            "" -> "12.31"
                            else -> adatbazis.mezo(c, "datum_vege")
                        }

                        ido.idoszak_kezdete = globals.ertekl(c, "idoszak_kezdete").toInt()
                        ido.idoszak_vege = globals.ertekl(c, "idoszak_vege").toInt()

                        ido.id_kedv_id = globals.ertekl(c, "id_kedv_id")

                        // Amount fields stay null when empty, so a consumer can tell an unset
                        // fix_ar, szazalekos or osszeg from a value of 0.
                        ido.fix_ar = ertekd(c, "fix_ar")
                        ido.szazalekos = ertekd(c, "szazalekos")
                        ido.osszeg = ertekd(c, "osszeg")

                        ido.nap = adatbazis.mezo(c, "nap")

                        // The list for an id is created on first use. Later rows for the same id
                        // are appended in cursor order, so one id can carry several periods.
                        if (!tmp.containsKey(id)) tmp[id] = arrayListOf()
                        tmp[id]?.add(ido)
                    }
                }

                idotermekkiszerelesek = idoTermKiszerelS
                idotermekek = idoTermekS
                idokategoriak = idoKategoriakS
            }
            catch (e:Exception)
            {
                globals.hiba(e.message + globals.stacktrace(e))
            }
        }

        /**
         * Returns null for an empty field and the parsed Double otherwise. Example: 12.5 gives
         * 12.5, and an empty field gives null. A non-numeric value throws NumberFormatException to
         * the caller; the loaders here end that in their catch block.
         */
        fun ertekd(c: Cursor, mezo:String): Double?{
            return when (adatbazis.mezo(c, mezo)) {
                "" -> null
                else -> adatbazis.mezo(c, mezo).toDouble()
            }
        }
        /**
         * Reads rovidnev of fizetoeszkoz row 0 and sets the suffix and the decimals from it.
         * Example: rovidnev EUR gives alappenznem " EUR" and alappenzkerek 2, while Ft gives 0.
         * Without that row, both keep their earlier values. For Ft, szervizafa is set to 0 in the
         * beallitasok cache only; no UPDATE reaches the settings table, and the step is skipped
         * while beallitasok is null.
         */
        @JvmStatic
        fun alappenzbetolt(): Unit {
            try {
                val alpenzconn: SQLiteDatabase = adatbazis.kapcsolat()
                val curs = adatbazis.ExecuteReader(alpenzconn, "SELECT rovidnev FROM fizetoeszkoz where fizetoeszkozid = 0")
                curs.use { curs ->
                    if (curs.moveToFirst()) {
                        Companion.alappenznem = " " + adatbazis.mezo(curs, "rovidnev")
                        Companion.alappenzkerek = if (Companion.alappenznem == " Ft" || Companion.alappenznem == " Yen") 0 else 2
                    }
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }

            if (Companion.alappenznem == " Ft") Companion.beallitasok?.put("szervizafa", "0")
        }

        /**
         * Picks aktmunkanap and aktmuszak. The first UNION branch returns status 0 tipus 1 rows
         * that have a status 0 tipus 2 row on this gep pointing at them, tagged tipp 0 with that
         * row's id. The second returns every status 0 tipus 1 row, tagged tipp 1 with an empty id.
         * Sorting by tipp, then newest nyitas_ido, prefers a row with a match here. Example: row
         * 10 with matching row 25, plus a newer row 11 without one, gives aktmunkanap 10 and
         * aktmuszak 25.
         */
        @JvmStatic
        fun munkanapfeltolt(): Unit {
            try {
                val conn: SQLiteDatabase = adatbazis.kapcsolat()

                var sql: String = "SELECT m1.munkanapid , m1.nyitas_ido, 0 as tipp, m2.munkanapid as muszakid " +
                        "FROM munkanap  m1 " +
                        "JOIN munkanap m2 ON m1.munkanapid = m2.munkanap_id AND m2.tipus = 2 AND m2.status = 0 AND m2.gep_id = " + Companion.gepid +
                        " WHERE m1.status =0 AND m1.tipus = 1  " +
                        "UNION " +
                        "SELECT m1.munkanapid , m1.nyitas_ido, 1 as tipp, '' FROM munkanap  m1 " +
                        "WHERE m1.status =0 AND m1.tipus = 1 ORDER BY tipp, nyitas_ido DESC "
                var curs = adatbazis.ExecuteReader(conn, sql)
                curs.use { curs ->
                    if (curs.moveToFirst()) {
                        Companion.aktmunkanap = globals.ertekl(curs, "munkanapid")
                        // An empty muszakid comes from the second branch, meaning the chosen row
                        // has no matching tipus 2 row on this gep, so aktmuszak becomes -1.
                        Companion.aktmuszak = if (adatbazis.mezo(curs, "muszakid") != "") globals.ertekl(curs, "muszakid") else -1
                    } else {
                        Companion.aktmunkanap = -1
                        Companion.aktmuszak = -1
                    }
                }

                // The arfolyam is looked up only when a row was chosen. Otherwise euroar is
                // cleared, so a value from an earlier load is not kept.
                if (Companion.aktmunkanap == -1L) {
                    Companion.euroar = null
                } else {
                    // aktmunkanap is concatenated into the SQL, and fizetoeszkoz_id 3 fixes which
                    // arfolyam row is read.
                    sql = "select arfolyam from munkanap_arfolyam where munkanap_id = " + Companion.aktmunkanap + " AND fizetoeszkoz_id = 3"
                    curs = adatbazis.ExecuteReader(conn, sql)
                    curs.use { curs ->
                        Companion.euroar = if (curs.moveToFirst()) Companion.ertekd(curs, "arfolyam") else null

                    }
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }

        /**
         * Reloads the settings cache and derives companion fields from it. Every stored value
         * passes through ekezetconvert, then in-memory overrides are applied, receipt texts and
         * per-location service charges are read, the statust marker is checked, and gepid,
         * helyszin and aktnyelv are parsed. sql is updated before most queries so the error log
         * names the failing one. modositokbetolt runs in finally, so it also runs after a failure.
         */
        @JvmStatic
        fun beallitasbetolt(): Unit {
            // adatbazis.cacheurit runs before the try, so an exception from it skips the whole
            // reload, including the modositokbetolt call in finally.
            adatbazis.cacheurit()
            var sql = ""
            try {
                // The object is created once and reused on later reloads; this method only puts
                // values into it and never replaces it.
                if (Companion.beallitasok == null) Companion.beallitasok = FruitBeallitas()

                val conn: SQLiteDatabase = adatbazis.kapcsolat()

                sql = "SELECT var, IFNULL(value, '') as value FROM settings"
                val curs = adatbazis.ExecuteReader(conn, sql)
                curs.use { curs ->
                    while (curs.moveToNext()) {
                        // ekezetconvert undoes the conversion that ekezetconvert_vissza applied to
                        // defaults such as szernev, pcd and emeletnevek in sqlitecheck, so those
                        // come back as readable text.
                        Companion.beallitasok!!.put(adatbazis.mezo(curs, "var"), ekezetconvert(adatbazis.mezo(curs, "value")))
                    }
                }

                // vanfradi is reset to 0 on every load and raised to 1 below only when
                // fizetoeszkoz row 12 exists with alappenznem 1, so it follows that table rather
                // than any stored setting.
                Companion.beallitasok!!.put("vanfradi", "0")
                // These overrides exist only in memory. A stored vevokijelzo of 3 is read as 6,
                // and hpvisa 2 forces kellokegomb to 1, while the settings table keeps its own
                // values.
                if (Companion.beallitasok!!.ertek("vevokijelzo") == "3") Companion.beallitasok!!.put("vevokijelzo", "6")
                if (Companion.beallitasok!!.ertek("hpvisa") == "2") Companion.beallitasok!!.put("kellokegomb", "1")
                sql = "SELECT * FROM fizetoeszkoz WHERE fizetoeszkozid = 12 AND IFNULL(alappenznem, 0) = 1"
                adatbazis.ExecuteReader(conn, "SELECT * FROM fizetoeszkoz WHERE fizetoeszkozid = 12 AND IFNULL(alappenznem, 0) = 1").use { curs ->
                    if (curs.count > 0) Companion.beallitasok!!.put("vanfradi", "1")
                }
                // A fixed URL prefix is cut off, so updatelink holds only the rest of the path;
                // values that do not contain it stay as they are.
                Companion.beallitasok!!.put("updatelink", Companion.beallitasok!!.ertek("updatelink").replace("https://download.vendor.example/", ""))
                // Dots become commas, for example 10.5 becomes 10,5. pultszervizdij turns commas
                // back into dots before parsing, so both directions have to stay in step.
                Companion.beallitasok!!.put("szervizdij", Companion.beallitasok!!.ertek("szervizdij").replace('.', ','))
                try {
                    // The defstand value is quoted into the SQL text. A failure only leaves
                    // helyszinnev unchanged, and the rest of the load continues.
                    sql = "SELECT helyszinnev FROM helyszin WHERE helyszinid = '" + Companion.beallitasok!!.ertek("defstand") + "'"
                    Companion.helyszinnev = ekezetconvert(adatbazis.ExecuteScalar(conn, sql))
                } catch (ignored: Exception) {
                }
                // Per-counter service charges and the receipt texts of the default location; failures here are ignored
                try {
                    Companion.pultonkentiszerviz.clear()
                    sql = "SELECT szervizdij_pult, helyszinid FROM helyszin"
                    val szcurs = adatbazis.ExecuteReader(conn, "SELECT szervizdij_pult, helyszinid FROM helyszin")
                    szcurs.use { curs ->
                        while (curs.moveToNext()) {
                            if (!curs.isNull(0)) Companion.pultonkentiszerviz.put(curs.getLong(1), curs.getString(0).toDouble())
                        }
                    }
                    sql = "SELECT IFNULL(fejlec, '') as fejlec, IFNULL(fejlec2, '') as fejlec2  , IFNULL(szamlainfo, '') as szamlainfo, IFNULL(lablec, '') as lablec, szamlarendez, IFNULL(rendelesblokk, '16,16') as rendelesblokk, IFNULL(osszevon, 0) as osszevon, IFNULL(rendeles_osszegzes, 0) as rendeles_osszegzes   FROM helyszin WHERE helyszinid = '" + Companion.beallitasok!!.ertek("defstand") + "'"
                    val fejlcurs = adatbazis.ExecuteReader(conn, sql)
                    fejlcurs.use { fejlcurs ->
                        if (fejlcurs.moveToFirst()) {
                            Companion.beallitasok!!.put("fejlec", adatbazis.mezo(fejlcurs, "fejlec"))
                            Companion.beallitasok!!.put("fejlec2", adatbazis.mezo(fejlcurs, "fejlec2"))
                            Companion.beallitasok!!.put("szamlainfo", adatbazis.mezo(fejlcurs, "szamlainfo"))
                            Companion.beallitasok!!.put("lablec", adatbazis.mezo(fejlcurs, "lablec"))
                            Companion.beallitasok!!.put("szamlarendez", adatbazis.mezo(fejlcurs, "szamlarendez"))
                            Companion.beallitasok!!.put("rendelesblokk", adatbazis.mezo(fejlcurs, "rendelesblokk"))
                            Companion.beallitasok!!.put("rendeles_osszegzes", adatbazis.mezo(fejlcurs, "rendeles_osszegzes"))
                            Companion.beallitasok!!.put("osszevon", adatbazis.mezo(fejlcurs, "osszevon"))
                        } else {
                            // Without a row for defstand, the receipt keys are still set, to the
                            // same defaults the IFNULLs above use. That way texts loaded for an
                            // earlier defstand do not remain in the cache.
                            Companion.beallitasok!!.put("fejlec", "")
                            Companion.beallitasok!!.put("fejlec2", "")
                            Companion.beallitasok!!.put("szamlainfo", "")
                            Companion.beallitasok!!.put("lablec", "")
                            Companion.beallitasok!!.put("szamlarendez", "")
                            Companion.beallitasok!!.put("rendelesblokk", "16,16")
                            Companion.beallitasok!!.put("rendeles_osszegzes", "0")
                            Companion.beallitasok!!.put("osszevon", "0")
                        }
                    }
                } catch (ignored: Exception) {
                }
                // Checked only when both statust and apikey are set. After the possible rewrite
                // below, a statust equal to the MD5 hash of either of two other fixed words sets
                // globals.kellfigyelmeztetes to 1. The flag is never cleared here.
                if (Companion.beallitasok!!.ertek("statust") != "" && Companion.beallitasok!!.ertek("apikey") != "") {
                    // The initial status marker is replaced by the hash of the API key
                    if (Companion.beallitasok!!.ertek("statust") == globals.CalculateMD5Hash("micimacko")) {
                        sql = "UPDATE settings SET value = ?, modo = 1 WHERE var = 'statust'"
                        adatbazis.ExecuteNonQuery(conn, sql, globals.CalculateMD5Hash(Companion.beallitasok!!.ertek("apikey")))
                        Companion.beallitasok!!.put("statust", globals.CalculateMD5Hash(Companion.beallitasok!!.ertek("apikey")))
                    }
                    if (Companion.beallitasok!!.ertek("statust") == globals.CalculateMD5Hash("malacka") || Companion.beallitasok!!.ertek("statust") == globals.CalculateMD5Hash("robertgida")) globals.kellfigyelmeztetes = 1
                }
                try {
                    // Each parse sits in its own try, so an empty or non-numeric setting leaves
                    // only that field at its previous value. A changed aktnyelv switches the
                    // language szava treats as active, but the word maps are not reloaded here.
                    Companion.gepid = Companion.beallitasok!!.ertek("gepid").toLong()
                } catch (ignored: Exception) {
                }
                try {
                    Companion.helyszin =  Companion.beallitasok!!.ertek("defstand").toLong()
                } catch (ignored: Exception) {
                }
                try {
                    Companion.aktnyelv = Companion.beallitasok!!.ertek("nyelv").toInt()
                } catch (ignored: Exception) {
                }
                // One fixed serverip value is replaced by another in the cache only. sqlitecheck
                // rewrites a different fixed value in the table itself.
                if (Companion.beallitasok!!.ertek("serverip") == "legacy-vendor.example") Companion.beallitasok!!.put("serverip", "vendor.example")
            } catch (ex: Exception) {
                globals.hiba(sql + ex.message + globals.stacktrace(ex))

            } finally {
                Companion.modositokbetolt()
            }
        }


        @JvmStatic
        fun modositokbetolt()
        {
            try {
                val cache = hashMapOf<Long, appmodositokgridtype>()
                adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT modositoid, modosito_nev, IFNULL(felar, 0) as felar, IFNULL(modosito_tipus, 0) as modosito_tipus, IFNULL(modosito_mennyiseg, 0) as modosito_mennyiseg  FROM modositok WHERE modosito_nev is not null").use {
                    while (it.moveToNext()) {
                        val rec = appmodositokgridtype()
                        rec.modositoid = adatbazis.mezo(it, "modositoid").toDouble().toLong()
                        rec.modosito_tipus = adatbazis.mezo(it, "modosito_tipus").toDouble().toInt()
                        rec.modosito_mennyiseg = adatbazis.mezo(it, "modosito_mennyiseg").toDouble()
                        rec.modosito_nev = ekezetconvert(adatbazis.mezo(it, "modosito_nev"))
                        val felar = adatbazis.mezo(it, "felar").toDouble()
                        rec.modosito_teljesar_total = felar
                        // A null beallitasok compares unequal to 0 and takes the division branch
                        // with a szervizdij of 0.0, which leaves felar unchanged apart from
                        // rounding.
                        if(beallitasok?.forditottszerviz == 0) rec.modosito_teljesar_forditott_szerviz = felar
                        else rec.modosito_teljesar_forditott_szerviz = Math.Round(felar / (1 + (beallitasok?.szervizdij?:0.0) / 100), alappenzkerek, MidpointRounding.AwayFromZero)
                        cache[rec.modositoid] = rec
                    }
                }
                modositok = cache
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
        }

        /**
         * Service charge percentage for one location. The per-location value from helyszin wins.
         * Otherwise the global szervizdij setting is parsed after its decimal comma is turned back
         * into a dot, so 12,5 gives 12.5. An unparsable setting, or no beallitasok at all, gives
         * 0.0.
         */
        @JvmStatic
        fun pultszervizdij(helyszinid:Long): Double {
            pultonkentiszerviz[helyszinid]?.let { return it }
            beallitasok?.ertek("szervizdij")?.let { return it.trim().replace(',', '.').toDoubleOrNull()?: 0.0 }
            return 0.0
        }

        /**
         * Minutes since local midnight from the device clock. Example: 14:35 gives 14 * 60 + 35 =
         * 875.
         */
        fun curperc() : Int {
            val calendar = Calendar.getInstance()
            return calendar[Calendar.HOUR_OF_DAY] * 60 + calendar[Calendar.MINUTE]
        }

        /**
         * Names of every table sqlitecheck maintains. The position of a name is its index into
         * mezolista there, so a new table must be added at the same index in both places, with its
         * key column listed first. There are 74 names, matching mezolista entries 0 to 73.
         */
        @JvmStatic
        fun gettablak(): Array<String> {
            return arrayOf(
                "gep",
                "errorlog",
                "asztal",
                "asztal_rendeles",
                "termek",
                "helyszin",
                "kategoria",
                "asztal_rendeles_korok",
                "munkanap",
                "rendeles",
                "settings",
                "szinkron",
                "termek_kiszereles",
                "user",
                "uzenet",
                "borravalo",
                "fizetoeszkoz",
                "kedvezmeny",
                "kifizetesek",
                "kocka_nezet",
                "munkanap_arfolyam",
                "rendeles_kifizetes",
                "modositok",
                "kocka_meret",
                "menu",
                "tulajdonsag_vendeg",
                "storno",
                "kocka_nezetek",
                "rendezveny",
                "vip_ugyfel",
                "vip_szemely",
                "vip_sablon",
                "vip_kartya",
                "printer_sablon",
                "printer",
                "afa",
                "idoszakos_kedvezmeny",
                "printer_sablon_tarsitas",
                "printer_gep_szamla",
                "vip_tranzakcio",
                "rendeles_szamlak",
                "kiszereles",
                "vip_csoport",
                "kupon",
                "kedvezmeny_kategoria",
                "jog_szintek",
                "asztal_rendeles_nevek",
                "rendeles_blokk",
                "asztal_rendeles_szamlak",
                "vip_konto",
                "asztal_rendeles_kupon",
                "szavak",
                "tulajdonsagcsoport",
                "tulajdonsag",
                "modcsoport",
                "modcsoport_modositok",
                "fruitlog",
                "hazhoz_varos",
                "hazhoz_utca",
                "hazhoz_utca_iranyitoszam",
                "hazhoz_ugyfel",
                "hazhoz_cimek",
                "hazhoz_futar",
                "hazhoz_futardij",
                "termek_kepek",
                "hazhoz_netpincer",
                "hazhoz_netpincer_penzparos",
                "hazhoz_futartranzakcio",
                "rendeles_szamlak_afa",
                "hazhoz_wolt",
                "rendeles_modositok",
                "hazhoz_honlap",
                "hazhoz_honlap_penzparos",
                "kaszino_megjegyzes"
            )

        }


        /**
         * Brings the local database to the shape this code expects, then seeds defaults. Each
         * column spec is name,type and is split at the comma, so a type must not contain a comma.
         * The steps run in order: create missing tables, add missing and drop unlisted columns,
         * rebuild vip_ugyfel if needed, create missing indexes, insert missing settings and the
         * szinkron row, then rewrite fixed values. An uncaught failure skips every later step
         * until the next run.
         */
        fun sqlitecheck() {
            var s:String=""
            try {
                val tablak = gettablak()
                val mezolista = Array(tablak.size) { arrayListOf<String>() }
                val database = adatbazis.kapcsolat()

                //gep
                mezolista[0].add("gepid,int")
                // The first entry of each list becomes the PRIMARY KEY of a newly created table;
                // for gep that is gepid above. Every other gep column except emai is a bigint
                // named after a table from gettablak.
                mezolista[0].add("uzenet,bigint")
                mezolista[0].add("borravalo,bigint")
                mezolista[0].add("rendeles_kifizetes,bigint")
                mezolista[0].add("kifizetesek,bigint")
                mezolista[0].add("munkanap,bigint")
                mezolista[0].add("asztal_rendeles,bigint")
                mezolista[0].add("rendeles,bigint")
                mezolista[0].add("termek,bigint")
                mezolista[0].add("asztal,bigint")
                mezolista[0].add("termek_kiszereles,bigint")
                mezolista[0].add("kategoria,bigint")
                mezolista[0].add("kedvezmeny,bigint")
                mezolista[0].add("fizetoeszkoz,bigint")
                mezolista[0].add("munkanap_arfolyam,bigint")
                mezolista[0].add("modositok,bigint")
                mezolista[0].add("afa,bigint")
                mezolista[0].add("kocka_meret,bigint")
                mezolista[0].add("menu,bigint")
                mezolista[0].add("printer,bigint")
                mezolista[0].add("kocka_nezet,bigint")
                mezolista[0].add("kocka_nezetek,bigint")
                mezolista[0].add("idoszakos_kedvezmeny,bigint")
                mezolista[0].add("storno,bigint")
                mezolista[0].add("rendezveny,bigint")
                mezolista[0].add("vip_kartya,bigint")
                mezolista[0].add("vip_sablon,bigint")
                mezolista[0].add("vip_szemely,bigint")
                mezolista[0].add("vip_ugyfel,bigint")
                mezolista[0].add("printer_sablon,bigint")
                mezolista[0].add("printer_sablon_tarsitas,bigint")
                mezolista[0].add("vip_tranzakcio,bigint")
                mezolista[0].add("printer_gep_szamla,bigint")
                mezolista[0].add("rendeles_szamlak,bigint")
                mezolista[0].add("kiszereles,bigint")
                mezolista[0].add("kedvezmeny_kategoria,bigint")
                mezolista[0].add("user,bigint")
                mezolista[0].add("jog_szintek,bigint")
                mezolista[0].add("asztal_rendeles_nevek,bigint")
                mezolista[0].add("rendeles_blokk,bigint")
                mezolista[0].add("asztal_rendeles_szamlak,bigint")
                mezolista[0].add("asztal_rendeles_kupon,bigint")
                mezolista[0].add("szavak,bigint")
                mezolista[0].add("tulajdonsag,bigint")
                mezolista[0].add("tulajdonsagcsoport,bigint")
                mezolista[0].add("tulajdonsag_vendeg,bigint")
                mezolista[0].add("vip_csoport,bigint")
                mezolista[0].add("kupon,bigint")
                mezolista[0].add("hazhoz_cimek,bigint")
                mezolista[0].add("hazhoz_futar,bigint")
                mezolista[0].add("hazhoz_futardij,bigint")
                mezolista[0].add("hazhoz_ugyfel,bigint")
                mezolista[0].add("hazhoz_utca,bigint")
                mezolista[0].add("hazhoz_utca_iranyitoszam,bigint")
                mezolista[0].add("hazhoz_varos,bigint")
                mezolista[0].add("emai,text")
                //fejlesztői logok
                mezolista[1].add("errorlog,bigint")
                mezolista[1].add("szoveg,text")
                mezolista[1].add("ido,datetime")
                mezolista[1].add("gepid,int")
                mezolista[1].add("syncfel,tinyint")
                //asztal
                mezolista[2].add("asztalid,bigint")
                mezolista[2].add("szint,int")
                mezolista[2].add("posx,int")
                mezolista[2].add("posy,int")
                mezolista[2].add("szog,int")
                mezolista[2].add("kep,varchar(100)")
                mezolista[2].add("szek,int")
                mezolista[2].add("meretx,int")
                mezolista[2].add("meretz,int")
                mezolista[2].add("valid,tinyint")
                mezolista[2].add("nev,varchar(200)")
                mezolista[2].add("alakzat,tinyint")
                mezolista[2].add("hatterszin,tinyint")
                mezolista[2].add("betuszin,tinyint")
                mezolista[2].add("gep_id,int")
                mezolista[2].add("emelet,tinyint")
                mezolista[2].add("aktfizet,float")
                mezolista[2].add("nyit_osszeg,int")
                mezolista[2].add("jogszintek,text")
                mezolista[2].add("avip_id,bigint")
                mezolista[2].add("nincsszerviz,tinyint")
                mezolista[2].add("atulkeres,tinyint")
                mezolista[2].add("syncfel,tinyint")
                //rendelesek
                mezolista[3].add("asztalrendelesid,bigint")
                mezolista[3].add("munkanap_id,bigint")
                mezolista[3].add("asztal_id,bigint")
                mezolista[3].add("gep_id,bigint")
                mezolista[3].add("kedvezmeny_id,bigint")
                mezolista[3].add("rendeles_user_id,bigint")
                mezolista[3].add("virt_nev,text")
                mezolista[3].add("partner_id,bigint")
                mezolista[3].add("status,tinyint")
                mezolista[3].add("szekszam,int")
                mezolista[3].add("mennyiido,int")
                mezolista[3].add("kezdoido,datetime")
                mezolista[3].add("elkuldido,datetime")
                mezolista[3].add("vegeido,datetime")
                mezolista[3].add("nyelv_id,varchar(11)")
                mezolista[3].add("zaras_osszeg,double")
                mezolista[3].add("zaras_borravalo,double")
                mezolista[3].add("zaras_kedvezmeny,double")
                mezolista[3].add("zaras_szervizdij,double")
                mezolista[3].add("szervizdij_penznem,bigint")
                mezolista[3].add("szervizdij,double")
                mezolista[3].add("helyszin_id,bigint")
                mezolista[3].add("vip_id,bigint")
                mezolista[3].add("vevohivo,bigint")
                mezolista[3].add("astorno_id,bigint")
                mezolista[3].add("rendeles_szam,int")
                mezolista[3].add("aktiv_kor,tinyint")
                mezolista[3].add("hazhozcim_id,bigint")
                mezolista[3].add("hazhozfutar_id,bigint")
                mezolista[3].add("hazhoz_tipus,tinyint")
                mezolista[3].add("hazhoz_futardijlead,float")
                mezolista[3].add("hazhoz_futardij,float")
                mezolista[3].add("hazhoz_szamlacim,text")
                mezolista[3].add("elonyugta_nyomdb,tinyint")
                mezolista[3].add("elonyugta_penznem,bigint")
                mezolista[3].add("hp_kartyaszam,varchar(100)")
                mezolista[3].add("kiosk_uuid,varchar(50)")
                mezolista[3].add("kiosk_adatok,varchar(200)")
                mezolista[3].add("kiosk_terminal,varchar(50)")
                mezolista[3].add("kiosk_fizetve,tinyint")
                mezolista[3].add("kiosk_vonalkod,varchar(50)")
                mezolista[3].add("kiosk_prior,varchar(100)")
                mezolista[3].add("asztal_rendeles_megjegyzes,text")
                mezolista[3].add("aktivelvitel,tinyint")
                mezolista[3].add("invoiced,tinyint")
                mezolista[3].add("hazhoznemvoltmeg,tinyint")
                mezolista[3].add("reszfizetes,tinyint")
                mezolista[3].add("akord1,double")
                mezolista[3].add("akord2,double")
                mezolista[3].add("foodora_rsz_dij,double")
                mezolista[3].add("foodora_kedvezmeny,double")
                mezolista[3].add("repoharszamlak,varchar(255)")
                mezolista[3].add("mohuvonalkodok,varchar(255)")
                mezolista[3].add("tableverzum_id,bigint")
                mezolista[3].add("kaszino_uuid,varchar(255)")
                mezolista[3].add("syncfel,tinyint")
                //termek
                mezolista[4].add("termekid,bigint")
                // termek carries thirty numbered columns pult_lat1 to pult_lat30. kategoria has
                // the same run, and termek_kiszereles has pult_ar_1 to pult_ar_30, so a change to
                // the count affects all three lists.
                mezolista[4].add("nev,varchar(200)")
                mezolista[4].add("leiras,varchar(200)")
                mezolista[4].add("ard,float")
                mezolista[4].add("szulo,bigint")
                mezolista[4].add("szint,int")
                mezolista[4].add("termek_mod,text")
                mezolista[4].add("termek_mod_pont,tinyint")
                mezolista[4].add("termek_mod_kot,text")
                mezolista[4].add("termek_mod_kot_pont,tinyint")
                mezolista[4].add("menu_id,bigint")
                mezolista[4].add("inaktiv,tinyint")
                mezolista[4].add("afa_id,bigint")
                mezolista[4].add("szin,text")
                mezolista[4].add("kapkedvez,tinyint")
                mezolista[4].add("repohar,tinyint")
                mezolista[4].add("termekszerviz,tinyint")
                mezolista[4].add("visszaszamlalos,tinyint")
                mezolista[4].add("visszaszamlalosdarab,int")
                mezolista[4].add("drs,tinyint")
                mezolista[4].add("termekkiszkapcs,bigint")
                mezolista[4].add("vankore,tinyint")
                mezolista[4].add("pult_lat1,tinyint")
                mezolista[4].add("pult_lat2,tinyint")
                mezolista[4].add("pult_lat3,tinyint")
                mezolista[4].add("pult_lat4,tinyint")
                mezolista[4].add("pult_lat5,tinyint")
                mezolista[4].add("pult_lat6,tinyint")
                mezolista[4].add("pult_lat7,tinyint")
                mezolista[4].add("pult_lat8,tinyint")
                mezolista[4].add("pult_lat9,tinyint")
                mezolista[4].add("pult_lat10,tinyint")
                mezolista[4].add("pult_lat11,tinyint")
                mezolista[4].add("pult_lat12,tinyint")
                mezolista[4].add("pult_lat13,tinyint")
                mezolista[4].add("pult_lat14,tinyint")
                mezolista[4].add("pult_lat15,tinyint")
                mezolista[4].add("pult_lat16,tinyint")
                mezolista[4].add("pult_lat17,tinyint")
                mezolista[4].add("pult_lat18,tinyint")
                mezolista[4].add("pult_lat19,tinyint")
                mezolista[4].add("pult_lat20,tinyint")
                mezolista[4].add("pult_lat21,tinyint")
                mezolista[4].add("pult_lat22,tinyint")
                mezolista[4].add("pult_lat23,tinyint")
                mezolista[4].add("pult_lat24,tinyint")
                mezolista[4].add("pult_lat25,tinyint")
                mezolista[4].add("pult_lat26,tinyint")
                mezolista[4].add("pult_lat27,tinyint")
                mezolista[4].add("pult_lat28,tinyint")
                mezolista[4].add("pult_lat29,tinyint")
                mezolista[4].add("pult_lat30,tinyint")
                mezolista[4].add("versenyt,tinyint")
                mezolista[4].add("ntakkat,tinyint")
                mezolista[4].add("jegy,tinyint")
                mezolista[4].add("jegy_korcsoport,tinyint")
                mezolista[4].add("jegy_jegyervenyessegtipusa,tinyint")
                mezolista[4].add("kiosk,tinyint")
                mezolista[4].add("tarifa,text")
                mezolista[4].add("termekora,varchar(24)")
                mezolista[4].add("csoport,int")
                mezolista[4].add("modo,varchar(10)")
                mezolista[4].add("elvmod,bigint")
                mezolista[4].add("syncfel,tinyint")
                //helyszín
                mezolista[5].add("helyszinid,int")
                // beallitasbetolt reads helyszinnev, the receipt columns fejlec, fejlec2,
                // szamlainfo, lablec, szamlarendez, rendelesblokk, osszevon and
                // rendeles_osszegzes, and szervizdij_pult from this table.
                mezolista[5].add("helyszinnev,varchar(100)")
                mezolista[5].add("helyszintipus,varchar(100)")
                mezolista[5].add("printer_id,int")
                mezolista[5].add("logo,mediumtext")
                mezolista[5].add("fejlec,text")
                mezolista[5].add("fejlec2,text")
                mezolista[5].add("lablec,text")
                mezolista[5].add("szamlainfo,text")
                mezolista[5].add("szamlarendez,varchar(50)")
                mezolista[5].add("osszevon,tinyint")
                mezolista[5].add("rendelesblokk,varchar(50)")
                mezolista[5].add("ntakazon,varchar(255)")
                mezolista[5].add("ntakproviderid,int")
                mezolista[5].add("rendeles_osszegzes,tinyint")
                mezolista[5].add("szervizdij_pult,double")
                mezolista[5].add("syncfel,tinyint")
                mezolista[5].add("modo,varchar(10)")
                //kategória
                mezolista[6].add("kategoriaid,bigint")
                mezolista[6].add("kategorianev,varchar(200)")
                mezolista[6].add("kategorialeiras,varchar(200)")
                mezolista[6].add("kategoriaszulo,bigint")
                mezolista[6].add("kategoriaszint,int")
                mezolista[6].add("afa_id,bigint")
                mezolista[6].add("helyszin_id,bigint")
                mezolista[6].add("printer_id,int")
                mezolista[6].add("szin,text")
                mezolista[6].add("kapkedvez,tinyint")
                mezolista[6].add("kateg_mod,text")
                mezolista[6].add("kateg_mod_pont,int")
                mezolista[6].add("kateg_kotmod,text")
                mezolista[6].add("kateg_kotmod_pont,int")
                mezolista[6].add("kat_inaktiv,tinyint")
                mezolista[6].add("kat_vankore,tinyint")
                mezolista[6].add("pult_lat1,tinyint")
                mezolista[6].add("pult_lat2,tinyint")
                mezolista[6].add("pult_lat3,tinyint")
                mezolista[6].add("pult_lat4,tinyint")
                mezolista[6].add("pult_lat5,tinyint")
                mezolista[6].add("pult_lat6,tinyint")
                mezolista[6].add("pult_lat7,tinyint")
                mezolista[6].add("pult_lat8,tinyint")
                mezolista[6].add("pult_lat9,tinyint")
                mezolista[6].add("pult_lat10,tinyint")
                mezolista[6].add("pult_lat11,tinyint")
                mezolista[6].add("pult_lat12,tinyint")
                mezolista[6].add("pult_lat13,tinyint")
                mezolista[6].add("pult_lat14,tinyint")
                mezolista[6].add("pult_lat15,tinyint")
                mezolista[6].add("pult_lat16,tinyint")
                mezolista[6].add("pult_lat17,tinyint")
                mezolista[6].add("pult_lat18,tinyint")
                mezolista[6].add("pult_lat19,tinyint")
                mezolista[6].add("pult_lat20,tinyint")
                mezolista[6].add("pult_lat21,tinyint")
                mezolista[6].add("pult_lat22,tinyint")
                mezolista[6].add("pult_lat23,tinyint")
                mezolista[6].add("pult_lat24,tinyint")
                mezolista[6].add("pult_lat25,tinyint")
                mezolista[6].add("pult_lat26,tinyint")
                mezolista[6].add("pult_lat27,tinyint")
                mezolista[6].add("pult_lat28,tinyint")
                mezolista[6].add("pult_lat29,tinyint")
                mezolista[6].add("pult_lat30,tinyint")
                mezolista[6].add("kat_sorrend,int")
                mezolista[6].add("modo,varchar(10)")
                mezolista[6].add("syncfel,tinyint")
                //kör mehet
                mezolista[7].add("asztalrendeleskorokid,bigint")
                mezolista[7].add("asztal_rendeles_id,bigint")
                mezolista[7].add("kor_mehet,bigint")
                mezolista[7].add("kor_ido,datetime")
                mezolista[7].add("tipus,tinyint")
                mezolista[7].add("syncfel,tinyint")
                //munkanap
                mezolista[8].add("munkanapid,bigint")
                // munkanapfeltolt reads tipus 1 and tipus 2 rows from this table, links them
                // through munkanap_id, and filters both on status 0 and tipus 2 on gep_id.
                mezolista[8].add("munkanap_id,bigint")
                mezolista[8].add("status,tinyint")
                mezolista[8].add("tipus,tinyint")
                mezolista[8].add("user_id,bigint")
                mezolista[8].add("zaro_user_id,bigint")
                mezolista[8].add("zaras_ido,datetime")
                mezolista[8].add("pult_id,int")
                mezolista[8].add("gep_id,int")
                mezolista[8].add("nyitas_ido,datetime")
                mezolista[8].add("osszeg,float")
                mezolista[8].add("borravalo,float")
                mezolista[8].add("fc,tinyint")
                mezolista[8].add("syncfel,tinyint")
                //rendeles
                mezolista[9].add("rendelesid,bigint")
                mezolista[9].add("asztal_rendeles_id,bigint")
                mezolista[9].add("termek_nev,text")
                mezolista[9].add("ter_ki_id,bigint")
                mezolista[9].add("gep_id,int")
                mezolista[9].add("termek_id,bigint")
                mezolista[9].add("termek_db,double")
                mezolista[9].add("menu_db,double")
                mezolista[9].add("termek_db_modos,double")
                mezolista[9].add("termek_ar,double")
                mezolista[9].add("storno_id,int")
                mezolista[9].add("szek_id,int")
                mezolista[9].add("rendelesido,datetime")
                mezolista[9].add("kiadasido,datetime")
                mezolista[9].add("user_id,bigint")
                mezolista[9].add("rend_user_id,bigint")
                mezolista[9].add("kedvezmeny_id,bigint")
                mezolista[9].add("kedvezmeny_szzlk,double")
                mezolista[9].add("kedvezmeny_kupon,double")
                mezolista[9].add("kedvezmeny_osszeg,double")
                mezolista[9].add("fizetve,double")
                mezolista[9].add("fizetett_ar,double")
                mezolista[9].add("szerviz_ertek,double")
                mezolista[9].add("modosito_osszeg,double")
                mezolista[9].add("modositok,text")
                mezolista[9].add("extra_modos,text")
                mezolista[9].add("kds_megkapta,tinyint")
                mezolista[9].add("kds_kiadva,tinyint")
                mezolista[9].add("idoszakos_ar,double")
                mezolista[9].add("menu_id,bigint")
                mezolista[9].add("nyomt,tinyint")
                mezolista[9].add("rpult_id,bigint")
                mezolista[9].add("kor_szam,tinyint")
                mezolista[9].add("tar_ido,int")
                mezolista[9].add("tar_start,int")
                mezolista[9].add("r_tarifa,text")
                mezolista[9].add("rafaertek,tinyint")
                mezolista[9].add("elvitel,tinyint")
                mezolista[9].add("rdrs,tinyint")
                mezolista[9].add("rkapcsid,bigint")
                mezolista[9].add("rtermekszerviz,tinyint")
                mezolista[9].add("rrepohar,tinyint")
                mezolista[9].add("modo,varchar(10)")
                mezolista[9].add("syncfel,tinyint")
                //settings
                mezolista[10].add("var,varchar(50)")
                // In a settings table created here, var is the PRIMARY KEY. The defaults loop
                // below inserts a var only when its count is 0, so each var is seeded once.
                mezolista[10].add("value,longtext")
                mezolista[10].add("modo,varchar(10)")
                ///szinkron
                mezolista[11].add("szinkronid,int")
                // szinkron keeps a single row with szinkronid 1, inserted below. Its
                // vip_tranzakcio and fruitlog columns hold the last ids used by tranzakcioinsert
                // and fruigloginsert.
                mezolista[11].add("modositas,bigint")
                mezolista[11].add("modositas2,bigint")
                mezolista[11].add("asztal_rendeles_korok,bigint")
                mezolista[11].add("gep,int")
                mezolista[11].add("vip_tranzakcio,bigint")
                mezolista[11].add("asztal_rendeles,bigint")
                mezolista[11].add("rendeles,bigint")
                mezolista[11].add("asztal_rendeles_szamlak,bigint")
                mezolista[11].add("rendeles_kifizetes,bigint")
                mezolista[11].add("borravalo,bigint")
                mezolista[11].add("asztal_rendeles_kupon,bigint")
                mezolista[11].add("storno,bigint")
                mezolista[11].add("rendeles_szamlak,bigint")
                mezolista[11].add("rendeles_blokk,bigint")
                mezolista[11].add("tulajdonsag_vendeg,bigint")
                mezolista[11].add("asztal_rendeles_nevek,bigint")
                mezolista[11].add("errorlog,bigint")
                mezolista[11].add("fruitlog,bigint")
                mezolista[11].add("hazhoz_futartranzakcio,bigint")
                mezolista[11].add("rendeles_szamlak_afa,bigint")
                mezolista[11].add("hazhoz_netpincer,bigint")
                mezolista[11].add("hazhoz_wolt,bigint")
                mezolista[11].add("rendeles_modositok,bigint")
                mezolista[11].add("hazhoz_honlap,bigint")
                mezolista[11].add("kifizetesek,bigint")
                mezolista[11].add("helyszin,int")
                //termekkiszereles
                mezolista[12].add("termekkiszerelesid,bigint")
                mezolista[12].add("termek_id,bigint")
                mezolista[12].add("kiszereles,varchar(100)")
                mezolista[12].add("ar,float")
                mezolista[12].add("alapkisz,tinyint")
                mezolista[12].add("kiszereles_id,bigint")
                mezolista[12].add("kisz_valid,tinyint")
                mezolista[12].add("pult_ar_1,double")
                mezolista[12].add("pult_ar_2,double")
                mezolista[12].add("pult_ar_3,double")
                mezolista[12].add("pult_ar_4,double")
                mezolista[12].add("pult_ar_5,double")
                mezolista[12].add("pult_ar_6,double")
                mezolista[12].add("pult_ar_7,double")
                mezolista[12].add("pult_ar_8,double")
                mezolista[12].add("pult_ar_9,double")
                mezolista[12].add("pult_ar_10,double")
                mezolista[12].add("pult_ar_11,double")
                mezolista[12].add("pult_ar_12,double")
                mezolista[12].add("pult_ar_13,double")
                mezolista[12].add("pult_ar_14,double")
                mezolista[12].add("pult_ar_15,double")
                mezolista[12].add("pult_ar_16,double")
                mezolista[12].add("pult_ar_17,double")
                mezolista[12].add("pult_ar_18,double")
                mezolista[12].add("pult_ar_19,double")
                mezolista[12].add("pult_ar_20,double")
                mezolista[12].add("pult_ar_21,double")
                mezolista[12].add("pult_ar_22,double")
                mezolista[12].add("pult_ar_23,double")
                mezolista[12].add("pult_ar_24,double")
                mezolista[12].add("pult_ar_25,double")
                mezolista[12].add("pult_ar_26,double")
                mezolista[12].add("pult_ar_27,double")
                mezolista[12].add("pult_ar_28,double")
                mezolista[12].add("pult_ar_29,double")
                mezolista[12].add("pult_ar_30,double")
                mezolista[12].add("vonalkod,varchar(50)")
                mezolista[12].add("netpincerazon,varchar(50)")
                mezolista[12].add("honlapazon,varchar(50)")
                mezolista[12].add("ntakkisz,tinyint")
                mezolista[12].add("valtoszam,double")
                mezolista[12].add("modo,varchar(10)")
                mezolista[12].add("syncfel,tinyint")
                //user
                mezolista[13].add("userid,bigint")
                mezolista[13].add("login,varchar(50)")
                mezolista[13].add("password,varchar(200)")
                mezolista[13].add("nev,varchar(200)")
                mezolista[13].add("valid,tinyint")
                mezolista[13].add("utlsobelepesideje,varchar(20)")
                mezolista[13].add("utolsobelepes_eszkoz_id,int")
                mezolista[13].add("email,varchar(200)")
                mezolista[13].add("jog_szint_id,bigint")
                mezolista[13].add("kep,tinyint")
                mezolista[13].add("jogok,varchar(255)")
                mezolista[13].add("kartyaszam,varchar(100)")
                mezolista[13].add("belepve,tinyint")
                mezolista[13].add("tanulouser,tinyint")
                mezolista[13].add("HelloPayID,varchar(100)")
                mezolista[13].add("demouser,tinyint")
                mezolista[13].add("syncfel,tinyint")
                //uzenet
                mezolista[14].add("uzenet_id,bigint")
                mezolista[14].add("fontos,tinyint")
                mezolista[14].add("targy,text")
                mezolista[14].add("user_felado_id,bigint")
                mezolista[14].add("user_cimzett_id,bigint")
                mezolista[14].add("hely_cimzett_id,int")
                mezolista[14].add("uzenet,text")
                mezolista[14].add("gep_id,int")
                mezolista[14].add("datum,text")
                mezolista[14].add("olvasva,tinyint")
                mezolista[14].add("syncfel,tinyint")
                //borravalo
                mezolista[15].add("borravaloid,bigint")
                mezolista[15].add("borravalo_osszeg,double")
                mezolista[15].add("asztal_rendeles_id,bigint")
                mezolista[15].add("gep_id,int")
                mezolista[15].add("user_id,bigint")
                mezolista[15].add("bstorno_id,bigint")
                mezolista[15].add("penznem,bigint")
                mezolista[15].add("szamlak_id,bigint")
                mezolista[15].add("syncfel,tinyint")
                //fizetoeszkoz
                mezolista[16].add("fizetoeszkozid,bigint")
                // Rows of this table read elsewhere in this class: id 0 supplies alappenznem, id
                // 12 with alappenznem 1 sets vanfradi, and munkanap_arfolyam rows for id 3 supply
                // euroar.
                mezolista[16].add("hosszunev,text")
                mezolista[16].add("rovidnev,text")
                mezolista[16].add("rnev,text")
                mezolista[16].add("leadoba,tinyint")
                mezolista[16].add("alappenznem,tinyint")
                mezolista[16].add("fpatkuld,tinyint")
                mezolista[16].add("adoparos1,varchar(50)")
                mezolista[16].add("adoparos2,varchar(50)")
                mezolista[16].add("ntakparos,varchar(50)")
                mezolista[16].add("syncfel,tinyint")
                //kedvezmeny
                mezolista[17].add("kedvezmenyid,bigint")
                mezolista[17].add("kedvezmeny_nev,text")
                mezolista[17].add("kedv_jogosultsag_szint,bigint")
                mezolista[17].add("szazalek,double")
                mezolista[17].add("valid,tinyint")
                mezolista[17].add("syncfel,tinyint")
                //kifizetések
                mezolista[18].add("kifizetesid,bigint")
                mezolista[18].add("munkanap_id,bigint")
                mezolista[18].add("muszak_id,bigint")
                mezolista[18].add("pult_id,int")
                mezolista[18].add("user_id,bigint")
                mezolista[18].add("gep_id,text")
                mezolista[18].add("datum,datetime")
                mezolista[18].add("alairas,text")
                mezolista[18].add("kifizeto,text")
                mezolista[18].add("atvevo,text")
                mezolista[18].add("osszeg,int")
                mezolista[18].add("jogcim,text")
                mezolista[18].add("megjegyzes,text")
                mezolista[18].add("syncfel,tinyint")
                //kockanezet
                mezolista[19].add("kockanezetid,bigint")
                mezolista[19].add("pult_id,bigint")
                mezolista[19].add("termek,text")
                mezolista[19].add("kiszereles,text")
                mezolista[19].add("sor_szam,int")
                mezolista[19].add("oszlop_szam,int")
                mezolista[19].add("knszin,varchar(200)")
                mezolista[19].add("modo,varchar(10)")
                mezolista[19].add("syncfel,tinyint")
                //munkanap_arfolyam
                mezolista[20].add("munkanaparfolyamid,bigint")
                mezolista[20].add("munkanap_id,bigint")
                mezolista[20].add("fizetoeszkoz_id,bigint")
                mezolista[20].add("arfolyam,double")
                mezolista[20].add("syncfel,tinyint")
                //Rendelésblokkok kifuzetése
                mezolista[21].add("rendkifid,bigint")
                mezolista[21].add("rendkifiz_osszeg,double")
                mezolista[21].add("penznem,bigint")
                mezolista[21].add("asztal_rendeles_id,bigint")
                mezolista[21].add("blokkszam,text")
                mezolista[21].add("gep_id,int")
                mezolista[21].add("rendeles_kifizetes_datum,datetime")
                mezolista[21].add("user_id,bigint")
                mezolista[21].add("rstorno_id,bigint")
                mezolista[21].add("szamlak_id,bigint")
                mezolista[21].add("rk_transzam,VARCHAR(100)")
                mezolista[21].add("syncfel,tinyint")
                //módosítók
                mezolista[22].add("modositoid,bigint")
                // modositokbetolt reads modositoid, modosito_nev, felar, modosito_tipus and
                // modosito_mennyiseg from these columns.
                mezolista[22].add("modosito_nev,text")
                mezolista[22].add("modosito_pontszam,double")
                mezolista[22].add("felar,double")
                mezolista[22].add("modosito_mennyiseg,double")
                mezolista[22].add("modosito_tipus,tinyint")
                mezolista[22].add("invalid,tinyint")
                mezolista[22].add("netpincerazonm,VARCHAR(50)")
                mezolista[22].add("honlapazonm,VARCHAR(50)")
                mezolista[22].add("syncfel,tinyint")
                //kockaméretek
                mezolista[23].add("kockameretid,bigint")
                mezolista[23].add("sor,int")
                mezolista[23].add("oszlop,int")
                mezolista[23].add("meretx,tinyint")
                mezolista[23].add("merety,tinyint")
                mezolista[23].add("pult_id,bigint")
                mezolista[23].add("modo,varchar(10)")
                mezolista[23].add("syncfel,tinyint")
                //menü
                mezolista[24].add("menu_id,bigint")
                mezolista[24].add("menuid,bigint")
                mezolista[24].add("almenuid,int")
                mezolista[24].add("almenu_nev,text")
                mezolista[24].add("almenu_termek,text")
                mezolista[24].add("syncfel,tinyint")
                //esetvendeglátás tulajdonsága
                mezolista[25].add("tulajdonsagvendegid,bigint")
                mezolista[25].add("vendeg_id,int")
                mezolista[25].add("tulajdonsag_id,bigint")
                mezolista[25].add("asztalrendeles_id,bigint")
                mezolista[25].add("valid,tinyint")
                mezolista[25].add("syncfel,tinyint")
                //storno
                mezolista[26].add("stornoid,bigint")
                mezolista[26].add("rendeles_id,bigint")
                mezolista[26].add("storno_indok,text")
                mezolista[26].add("storno_user_id,bigint")
                mezolista[26].add("storno_datum,datetime")
                mezolista[26].add("syncfel,tinyint")
                //gombnézetek
                mezolista[27].add("gombnezetekid,bigint")
                mezolista[27].add("gombnezetnev,text")
                mezolista[27].add("szin,text")
                mezolista[27].add("syncfel,tinyint")
                //rendezvény
                mezolista[28].add("rendezvenyid,bigint")
                mezolista[28].add("status,tinyint")
                mezolista[28].add("asztal_rendeles_id,text")
                mezolista[28].add("asztal_id,text")
                mezolista[28].add("nev,text")
                mezolista[28].add("szin,text")
                mezolista[28].add("kedvezmeny_id,bigint")
                mezolista[28].add("kedvezmeny_osszeg,double")
                mezolista[28].add("keretosszeg,double")
                mezolista[28].add("munkanap_id,bigint")
                mezolista[28].add("helyszin_id,bigint")
                mezolista[28].add("user_id,bigint")
                mezolista[28].add("gep_id,bigint")
                mezolista[28].add("syncfel,tinyint")
                //vipugyfel
                mezolista[29].add("ugyfelid,bigint")
                // szemelyzet is declared tinyint below. An existing vip_ugyfel whose szemelyzet
                // has another type is rebuilt after the column pass, because adding or dropping
                // columns cannot change a type.
                mezolista[29].add("vipcsoport_id,bigint")
                mezolista[29].add("szemely_id,bigint")
                mezolista[29].add("kartya_id,varchar(100)")
                mezolista[29].add("tipus,tinyint")
                mezolista[29].add("szemelyzet,tinyint")
                mezolista[29].add("kedvezmeny,bigint")
                mezolista[29].add("jovairas,tinyint")
                mezolista[29].add("leemeet,bigint")
                mezolista[29].add("vip_sablon_id,bigint")
                mezolista[29].add("auto_vip_fizet,tinyint")
                mezolista[29].add("auto_feltolt,tinyint")
                mezolista[29].add("auto_feltolt_mikor,int")
                mezolista[29].add("auto_feltolt_osszeg,bigint")
                mezolista[29].add("auto_feltolt_keret,tinyint")
                mezolista[29].add("vipinaktiv,tinyint")
                mezolista[29].add("fizeteskartya,tinyint")
                mezolista[29].add("festi_customer_id,varchar(255)")
                mezolista[29].add("sabee_reservation_code,varchar(255)")
                mezolista[29].add("syncfel,tinyint")
                //vipszemely
                mezolista[30].add("szemelyid,bigint")
                mezolista[30].add("nev,text")
                mezolista[30].add("cim,text")
                mezolista[30].add("email,text")
                mezolista[30].add("tel,text")
                mezolista[30].add("szulnap,date")
                mezolista[30].add("fenykep,mediumtext")
                mezolista[30].add("kord1,double")
                mezolista[30].add("kord2,double")
                mezolista[30].add("syncfel,tinyint")
                //vipsablon
                mezolista[31].add("vipsablonid,bigint")
                mezolista[31].add("sablonnev,text")
                mezolista[31].add("termek_id,text")
                mezolista[31].add("fokateg,text")
                mezolista[31].add("alkateg,text")
                mezolista[31].add("valid,tinyint")
                mezolista[31].add("syncfel,tinyint")
                //vipkartya
                mezolista[32].add("vipkartyaid,bigint")
                mezolista[32].add("kartyaid,varchar(100)")
                mezolista[32].add("ugyfel_id,bigint")
                mezolista[32].add("dat1,date")
                mezolista[32].add("dat2,date")
                mezolista[32].add("valid,tinyint")
                mezolista[32].add("pin,text")
                mezolista[32].add("syncfel,tinyint")
                //printersablon
                mezolista[33].add("printersablonid,bigint")
                mezolista[33].add("sablonnev,text")
                mezolista[33].add("termek_id,text")
                mezolista[33].add("fokateg,text")
                mezolista[33].add("alkateg,text")
                mezolista[33].add("valid,tinyint")
                mezolista[33].add("peldany,tinyint")
                mezolista[33].add("syncfel,tinyint")
                //printer
                mezolista[34].add("printerid,bigint")
                mezolista[34].add("printernev,text")
                mezolista[34].add("tipus,tinyint")
                mezolista[34].add("margo,int")
                mezolista[34].add("ip,text")
                mezolista[34].add("vege_sor_szam,int")
                mezolista[34].add("eleje_sor_szam,int")
                mezolista[34].add("ip2,text")
                mezolista[34].add("kellcheck,tinyint")
                mezolista[34].add("karakterszam,int")
                mezolista[34].add("invalid,tinyint")
                mezolista[34].add("syncfel,tinyint")
//afa
                mezolista[35].add("afaid,bigint")
                mezolista[35].add("afa_nev,varchar(100)")
                mezolista[35].add("afa_ertek,tinyint")
                mezolista[35].add("eafa_ertek,tinyint")
                mezolista[35].add("syncfel,tinyint")
//idoszakos kedvezmeny
                mezolista[36].add("id_kedv_id,bigint")
                // datum_kezdete and datum_vege are varchar(5), enough for month.day values up to
                // 12.31. idoszakosfeltolt loads only the rows whose valid is NULL.
                mezolista[36].add("idoszak_kezdete,int")
                mezolista[36].add("idoszak_vege,int")
                mezolista[36].add("nap,varchar(15)")
                mezolista[36].add("datum_kezdete,varchar(5)")
                mezolista[36].add("datum_vege,varchar(5)")
                mezolista[36].add("kategoria_id,bigint")
                mezolista[36].add("termek_id,bigint")
                mezolista[36].add("termekkiszereles_id,bigint")
                mezolista[36].add("fix_ar,double")
                mezolista[36].add("szazalekos,double")
                mezolista[36].add("osszeg,double")
                mezolista[36].add("valid,tinyint")
                mezolista[36].add("modo,varchar(10)")
                mezolista[36].add("syncfel,tinyint")
//printer sablon tarsitas
                mezolista[37].add("tarsitasid,bigint")
                mezolista[37].add("gep_id,bigint")
                mezolista[37].add("sablon_id,bigint")
                mezolista[37].add("printer_id,bigint")
                mezolista[37].add("valid,tinyint")
                mezolista[37].add("tpeldany,tinyint")
                mezolista[37].add("tsorrend,tinyint")
                mezolista[37].add("trendvendegbontas,tinyint")
                mezolista[37].add("trendblokkossze,tinyint")
                mezolista[37].add("syncfel,tinyint")
//printer gep szamla
                mezolista[38].add("gep_id,bigint")
                mezolista[38].add("printer_id,bigint")
                mezolista[38].add("cimkeprinter_id,bigint")
                mezolista[38].add("syncfel,tinyint")
                //vip tranzakcio
                mezolista[39].add("tranzakcioid,bigint")
                // tranzakcioinsert fills every column in this list except leiras, fullsynced and
                // syncfel.
                mezolista[39].add("ugyfel_id,bigint")
                mezolista[39].add("user_id,bigint")
                mezolista[39].add("gep_id,bigint")
                mezolista[39].add("helyszin_id,bigint")
                mezolista[39].add("leiras,text")
                mezolista[39].add("asztalrendeles_id,bigint")
                mezolista[39].add("osszeg,double")
                mezolista[39].add("vt_penznem,bigint")
                mezolista[39].add("tranzakcio_tipus,tinyint")
                mezolista[39].add("vt_munkanap_id,bigint")
                mezolista[39].add("datum,datetime")
                mezolista[39].add("fullsynced,tinyint")
                mezolista[39].add("kiegyenlitendo,tinyint")
                mezolista[39].add("syncfel,tinyint")
                //rendeles szamlak
                mezolista[40].add("szamlakid,bigint")
                mezolista[40].add("sz_asztal_rendeles_id,bigint")
                mezolista[40].add("nyomtatkep,mediumtext")
                mezolista[40].add("afabontas,text")
                mezolista[40].add("asztalbontas,text")
                mezolista[40].add("vegossz,text")
                mezolista[40].add("fizetoeszkozok,text")
                mezolista[40].add("helyszin_id,bigint")
                mezolista[40].add("gep_id,bigint")
                mezolista[40].add("user_id,bigint")
                mezolista[40].add("munkanap_id,bigint")
                mezolista[40].add("datum,datetime")
                mezolista[40].add("asztal_id,bigint")
                mezolista[40].add("sstorno_id,bigint")
                mezolista[40].add("szamla_vegosszeg,double")
                mezolista[40].add("szamla_kerekites,double")
                mezolista[40].add("hp_tranzakcioszam,varchar(100)")
                mezolista[40].add("fp_tranzakcioszam,varchar(100)")
                mezolista[40].add("okeoke_tranzakcioszam,varchar(100)")
                mezolista[40].add("otp_tranzakcioszam,varchar(100)")
                mezolista[40].add("prior_tranzakcioszam,varchar(100)")
                mezolista[40].add("roomnumber,varchar(100)")
                mezolista[40].add("roomguest,varchar(255)")
                mezolista[40].add("nktakrsz,varchar(255)")
                mezolista[40].add("ntakproba,tinyint")
                mezolista[40].add("jegyszamla,tinyint")
                mezolista[40].add("ntakhiba,varchar(255)")
                mezolista[40].add("syncfel,tinyint")
                //kiszerelés névjegyzék
                mezolista[41].add("kiszerelesid,bigint")
                mezolista[41].add("kiszerelesnev,varchar(100)")
                mezolista[41].add("kiszerelesalapid,bigint")
                mezolista[41].add("kiszerelesvaltoszam,double")
                mezolista[41].add("syncfel,tinyint")
                //ugyfelcsoport
                mezolista[42].add("vipcsoportid,bigint")
                mezolista[42].add("csoportnev,varchar(255)")
                mezolista[42].add("kedvezmeny_id,bigint")
                mezolista[42].add("leemeet,int")
                mezolista[42].add("vip_sablon_id,bigint")
                mezolista[42].add("jovairas,tinyint")
                mezolista[42].add("auto_vip_fizet,tinyint")
                mezolista[42].add("auto_feltolt,tinyint")
                mezolista[42].add("auto_feltolt_mikor,int")
                mezolista[42].add("auto_feltolt_osszeg,bigint")
                mezolista[42].add("auto_feltolt_keret,tinyint")
                mezolista[42].add("syncfel,tinyint")
                //kupon
                mezolista[43].add("kuponid,bigint")
                mezolista[43].add("kupon_nev,varchar(255)")
                mezolista[43].add("afa_id,bigint")
                mezolista[43].add("kuponkezd,datetime")
                mezolista[43].add("kuponveg,datetime")
                mezolista[43].add("kupon_id,varchar(50)")
                mezolista[43].add("termekkiszereles_idek,text")
                mezolista[43].add("kupon_kedvez,float")
                mezolista[43].add("syncfel,tinyint")
                //Kedvezménykategória
                mezolista[44].add("kedvezmenykategoriaid,bigint")
                mezolista[44].add("kedvezmeny_id,bigint")
                mezolista[44].add("kategoria_id,bigint")
                mezolista[44].add("kedvezmeny_szazalek,double")
                mezolista[44].add("syncfel,tinyint")
                //jogszintek
                mezolista[45].add("jogszintekid,bigint")
                mezolista[45].add("nev,varchar(255)")
                mezolista[45].add("jogok,varchar(255)")
                mezolista[45].add("rank,tinyint")
                mezolista[45].add("maxfiz,double")
                mezolista[45].add("maxosszegkedv,double")
                mezolista[45].add("syncfel,tinyint")
                //Asztal_rendeles_nevek
                mezolista[46].add("asztrendnevid,bigint")
                mezolista[46].add("asztal_rendeles_id,bigint")
                mezolista[46].add("szek_id,tinyint")
                mezolista[46].add("nev,varchar(100)")
                mezolista[46].add("syncfel,tinyint")
                //Rendelésblokk
                mezolista[47].add("rendelesblokkid,bigint")
                mezolista[47].add("parama,text")
                mezolista[47].add("fejlec,text")
                mezolista[47].add("visszajelzes,text")
                mezolista[47].add("ido,datetime") // mikor készült
                mezolista[47].add("tipus,varchar(50)") // tipus
                mezolista[47].add("gep_id,bigint")
                mezolista[47].add("asztalrendeles_id,bigint") // asztalrendelés id
                mezolista[47].add("printer_id,bigint")
                mezolista[47].add("user_id,bigint")
                mezolista[47].add("kell_rendeles_sorszam,tinyint")
                mezolista[47].add("syncfel,tinyint")
                //asztrend_szamlak
                mezolista[48].add("asztrend_szamlak,bigint")
                mezolista[48].add("x_asztal_rendeles_id,bigint")
                mezolista[48].add("x_rendeles_szamlak_id,bigint")
                mezolista[48].add("syncfel,tinyint")
                //vip konto
                mezolista[49].add("kontoid,bigint")
                // egyenleg, vk_points and vk_money have the same names as the fields vipegyenleg
                // reads from the cloud reply.
                mezolista[49].add("ugyfel_id,bigint")
                mezolista[49].add("egyenleg,double")
                mezolista[49].add("vk_points,double")
                mezolista[49].add("vk_money,double")
                mezolista[49].add("syncfel,tinyint")
                //asztal rendelés kupon
                mezolista[50].add("asztalrendeleskuponid,bigint")
                mezolista[50].add("asztal_rendeles_id,bigint")
                mezolista[50].add("kupon_id,bigint")
                mezolista[50].add("rendeles_id,bigint")
                mezolista[50].add("felhasznalva,tinyint")
                mezolista[50].add("offline,tinyint")
                mezolista[50].add("syncfel,tinyint")
//szavak
                mezolista[51].add("szavakid,bigint")
                mezolista[51].add("tablanev,varchar(50)")
                mezolista[51].add("tablaid,bigint")
                mezolista[51].add("nyelvid,int")
                mezolista[51].add("forditas,text")
                mezolista[51].add("syncfel,tinyint")
                //tulajdonsagcsoport
                mezolista[52].add("tulajdonsagcsoportid,bigint")
                mezolista[52].add("tcsnev,varchar(255)")
                mezolista[52].add("tcstipus,tinyint")
                mezolista[52].add("tcsvalid,tinyint")
                mezolista[52].add("syncfel,tinyint")
                //tulajdonsag
                mezolista[53].add("tulajdonsagid,bigint")
                mezolista[53].add("tulajdonsagcsoport_id,bigint")
                mezolista[53].add("tnev,varchar(255)")
                mezolista[53].add("tvalid,tinyint")
                mezolista[53].add("alaptul,tinyint")
                mezolista[53].add("syncfel,tinyint")
                //modcsoport
                mezolista[54].add("modcsoportid,bigint")
                mezolista[54].add("modcsoportnev,varchar(255)")
                mezolista[54].add("mindarab,int")
                mezolista[54].add("maxdarab,int")
                mezolista[54].add("modcsoportinaktiv,tinyint")
                mezolista[54].add("syncfel,tinyint")
                //Modcsoport_mod
                mezolista[55].add("modcsoportmodid,bigint")
                mezolista[55].add("modcsoport_id,bigint")
                mezolista[55].add("modositok_id,bigint")
                mezolista[55].add("modcsoportmodinaktiv,int")
                mezolista[55].add("syncfel,tinyint")
                //fruitlog
                mezolista[56].add("fruitlogid,bigint")
                // fruigloginsert writes every column here except syncfel. No date column is
                // listed, so an existing fruitlog.date is dropped in the column pass, which also
                // triggers the syncfel reset there.
                mezolista[56].add("user_id,bigint")
                mezolista[56].add("helyszin_id,bigint")
                mezolista[56].add("gep_id,bigint")
                mezolista[56].add("munkanap_id,bigint")
                mezolista[56].add("asztal_rendeles_id,bigint")
                mezolista[56].add("asztal_id,bigint")
                mezolista[56].add("hivatkozas_id,bigint")
                mezolista[56].add("datum,datetime")
                mezolista[56].add("tipus,varchar(50)")
                mezolista[56].add("field1,varchar(255)")
                mezolista[56].add("field2,varchar(255)")
                mezolista[56].add("field3,varchar(255)")
                mezolista[56].add("syncfel,tinyint")
               // hazhoz_varos
                mezolista[57].add("varosid,bigint")
                mezolista[57].add("varosleiras,varchar(150)")
                mezolista[57].add("varosnev,varchar(150)")
                mezolista[57].add("rendeles_darab,bigint")
                mezolista[57].add("syncfel,tinyint")
                //hazhoz_utca
                mezolista[58].add("utcaid,bigint")
                mezolista[58].add("varosid,bigint")
                mezolista[58].add("utcanev,varchar(255)")
                mezolista[58].add("utcaleiras,varchar(255)")
                mezolista[58].add("syncfel,tinyint")
                //hazhoz_utca_ianyitoszam
                mezolista[59].add("utcairanyid,bigint")
                mezolista[59].add("utca_id,bigint")
                mezolista[59].add("kezd,int")
                mezolista[59].add("veg,int")
                mezolista[59].add("tipus,int")
                mezolista[59].add("iranyitoszam,varchar(50)")
                mezolista[59].add("syncfel,tinyint")
                //hazhoz_ugyfel
                mezolista[60].add("ugyfelid,bigint")
                mezolista[60].add("nev,varchar(255)")
                mezolista[60].add("leiras,varchar(255)")
                mezolista[60].add("telefonszam,varchar(100)")
                mezolista[60].add("telefonszam2,varchar(10)")
                mezolista[60].add("szuldat,datetime")
                mezolista[60].add("invalid,tinyint")
                mezolista[60].add("megjegyzesszamla,text")
                mezolista[60].add("megjegyzesblokk,text")
                mezolista[60].add("szamlacim,text")
                mezolista[60].add("syncfel,tinyint")
                //hazhoz_Cimek
                mezolista[61].add("cimekid,bigint")
                mezolista[61].add("ugyfel_id,bigint")
                mezolista[61].add("varos,varchar(150)")
                mezolista[61].add("varosleiras,varchar(150)")
                mezolista[61].add("iranyitoszam,varchar(10)")
                mezolista[61].add("utca,varchar(255)")
                mezolista[61].add("utcaleiras,varchar(255)")
                mezolista[61].add("hazszam,varchar(255)")
                mezolista[61].add("emelet,varchar(255)")
                mezolista[61].add("ajto,varchar(255)")
                mezolista[61].add("kapucsengo,varchar(100)")
                mezolista[61].add("kord1,double")
                mezolista[61].add("kord2,double")
                mezolista[61].add("cinvalid,tinyint")
                mezolista[61].add("syncfel,tinyint")
// hazhoz_futar
                mezolista[62].add("futarid,bigint")
                mezolista[62].add("futarnev,varchar(200)")
                mezolista[62].add("varos,varchar(150)")
                mezolista[62].add("cim,varchar(255)")
                mezolista[62].add("telefon,varchar(50)")
                mezolista[62].add("invalid,tinyint")
                mezolista[62].add("syncfel,tinyint")

//hazhoz_futardij
                mezolista[63].add("futardijid,bigint")
                mezolista[63].add("iranyitoszam,varchar(10)")
                mezolista[63].add("futardij,double")
                mezolista[63].add("syncfel,tinyint")
//termekkepek
                mezolista[64].add("termekkepekid,bigint")
                mezolista[64].add("termek_id,bigint")
                mezolista[64].add("termekkep,TEXT")
                mezolista[64].add("vevokep,MEDIUMTEXT")
                mezolista[64].add("kiosk1,MEDIUMTEXT")
                mezolista[64].add("kiosk2,MEDIUMTEXT")
                mezolista[64].add("kiosk1hash,varchar(255)")
                mezolista[64].add("kiosk2hash,varchar(255)")
                mezolista[64].add("syncfel,tinyint")


//hazhoz_netpincer
                mezolista[65].add("hazhoznetpincerid,bigint")
                mezolista[65].add("transactionid,varchar(255)")
                mezolista[65].add("details,TEXT")
                mezolista[65].add("asztal_rendeles_id,bigint")
                mezolista[65].add("date,datetime")
                mezolista[65].add("netp_status,tinyint")
                mezolista[65].add("token,varchar(255)")
                mezolista[65].add("syncfel,tinyint")

                //hazhoz_netpincer_penzparos
                mezolista[66].add("nppenzparosid,bigint")
                mezolista[66].add("fizetoeszkoz_id,bigint")
                mezolista[66].add("netpincerpenz,varchar(255)")
                mezolista[66].add("syncfel,tinyint")

                //hazhoz_futartranzakcio
                mezolista[67].add("futartranzakcioid,bigint")
                mezolista[67].add("futar_id,bigint")
                mezolista[67].add("osszeg,double")
                mezolista[67].add("tipus,tinyint")
                mezolista[67].add("asztalrendeles_id,bigint")
                mezolista[67].add("ft_munkanap_id,bigint")
                mezolista[67].add("tranzakcioido,datetime")
                mezolista[67].add("syncfel,tinyint")

                //rendeles_szamlak_afa
                mezolista[68].add("szamlakafaid,bigint")
                mezolista[68].add("szamla_afaszamlakid,bigint")
                mezolista[68].add("szamla_afaasztalrendelesid,bigint")
                mezolista[68].add("szamla_afaid,bigint")
                mezolista[68].add("szamla_afa_tipus,tinyint")
                mezolista[68].add("szamla_afa_osszeg,double")
                mezolista[68].add("szamla_afa_ertek,tinyint")
                mezolista[68].add("syncfel,tinyint")

                //hazhoz_wolt
                mezolista[69].add("hazhozwoltid,bigint")
                mezolista[69].add("transactionid,varchar(255)")
                mezolista[69].add("details,TEXT")
                mezolista[69].add("wolt_order,varchar(255)")
                mezolista[69].add("asztal_rendeles_id,bigint")
                mezolista[69].add("date,datetime")
                mezolista[69].add("wolt_status,tinyint")
                mezolista[69].add("wolt_penznem,bigint")
                mezolista[69].add("wolt_tran_status,varchar(100)")
                mezolista[69].add("wolt_delivery_status,varchar(100)")
                mezolista[69].add("sd,tinyint")
                mezolista[69].add("syncfel,tinyint")

                //rendeles_modositok
                mezolista[70].add("rendelesmodositokid,bigint")
                mezolista[70].add("rendeles_id,bigint")
                mezolista[70].add("asztal_rendeles_id,bigint")
                mezolista[70].add("modosito_id,bigint")
                mezolista[70].add("modcsoportmod_id,bigint")
                mezolista[70].add("mod_ar,double")
                mezolista[70].add("mod_darab,double")
                mezolista[70].add("invalid,tinyint")
                mezolista[70].add("syncfel,tinyint")

                //hazhoz_honlap
                mezolista[71].add("hazhozhonlapid,bigint")
                mezolista[71].add("transactionid,varchar(255)")
                mezolista[71].add("details,TEXT")
                mezolista[71].add("asztal_rendeles_id,bigint")
                mezolista[71].add("date,datetime")
                mezolista[71].add("honlap_status,tinyint")
                mezolista[71].add("syncfel,tinyint")

                //hazhoz_honlap_penzparos
                mezolista[72].add("honlappenzparosid,bigint")
                mezolista[72].add("fizetoeszkoz_id,bigint")
                mezolista[72].add("honlappenz,varchar(255)")
                mezolista[72].add("syncfel,tinyint")

                //kaszino_megjegyzes
                mezolista[73].add("kaszinomegjegyzesid,bigint")
                // kaszino_megjegyzes is entry 73, the last name in gettablak, so both arrays end
                // together.
                mezolista[73].add("kuuid,varchar(70)")
                mezolista[73].add("kmegjegyzes,text")
                mezolista[73].add("syncfel,tinyint")








                //tablák
                s = "SELECT name FROM sqlite_master WHERE type = 'table'"
                // Table names are read once from sqlite_master before any table is created, so
                // this list reflects the database as it was opened.
                val letezotablak = adatbazis.ExecuteReader(database, s).use {
                    buildList {
                        while (it.moveToNext()) {
                            add(it.getString(0))
                        }
                    }
                }
                for (i in tablak.indices)
                    // Only tables missing by exact name are created. An existing table is left to
                    // the column pass below, which adds and drops individual columns.
                    if (!letezotablak.contains(tablak[i])) {
                        s = "CREATE table " + tablak[i] + " ("
                        for (k in mezolista[i].indices) {
                            val valtozolista = mezolista[i][k].split(",")
                            // A comma follows every column except the last. Example for errorlog:
                            // CREATE table errorlog (errorlog bigint PRIMARY KEY ,szoveg text NULL
                            // ,ido datetime NULL ,gepid int NULL ,syncfel tinyint NULL ).
                            s += valtozolista[0] + " " + valtozolista[1] + (if(k==0) " PRIMARY KEY " else " NULL ") + (if (k < mezolista[i].size - 1) "," else "")
                        }
                        s += ")"
                        database.execSQL(s)
                    }

                //oszlopok
                for (i in tablak.indices) {
                    // A working copy of the spec list. Each column found in the table is removed
                    // from it, so what remains is missing, and table columns with no spec are
                    // collected for dropping. Names are compared as exact strings.
                    val mezok =  ArrayList(mezolista[i])
                    val mezoktorol = mutableListOf<String>()

                    s = "PRAGMA table_info(" + tablak[i] + ")"
                    adatbazis.ExecuteReader(database, s).use {
                        while (it.moveToNext()) {
                            val mezoneve = it.getString(it.getColumnIndexOrThrow("name"))
                            var vanniemezo = false
                            // Iterating from the end lets removeAt drop every matching entry
                            // without skipping the element that moves into the freed index.
                            for(m in mezok.indices.reversed())
                                if(mezok[m].split(",")[0]==mezoneve)
                                {
                                    vanniemezo=true;
                                    mezok.removeAt(m)
                                }
                            if(!vanniemezo) mezoktorol.add(mezoneve)
                        }
                    }
                    // A table created in the step above already has every listed column, so this
                    // adds columns only to tables that existed before. The new columns are
                    // nullable and read as NULL in older rows.
                    for (m in mezok) {
                        s = "ALTER TABLE " + tablak[i] + " ADD COLUMN " + m.split(",")[0] + " " + m.split(",")[1] + " NULL"
                        database.execSQL(s)
                    }
                    for (m in mezoktorol) {
                        s = "ALTER TABLE " + tablak[i] + " DROP COLUMN " + m
                        // SQLite accepts DROP COLUMN only from version 3.35, and refuses it for
                        // primary key, unique or indexed columns. Such failures are logged, the
                        // column stays, and the loop moves on to the next one.
                        try
                        {
                            database.execSQL(s)
                        }
                        catch (e: Exception)
                        {
                            globals.hiba("sqlitecheck: nem törölhető mező (régi SQLite) " + tablak[i] + "." + m+" "+e.message)
                            continue
                        }
                        // This runs only in the pass that actually removes fruitlog.date.
                        // Afterwards the column is gone and the branch cannot trigger again, so
                        // the syncfel values of these five tables are set to NULL once.
                        if(m=="date" && tablak[i]=="fruitlog")
                        {
                            database.execSQL("update rendeles set syncfel = null;")
                            database.execSQL("update rendeles_szamlak set syncfel = null;")
                            database.execSQL("update asztal_rendeles_szamlak set syncfel = null;")
                            database.execSQL("update asztal_rendeles set syncfel = null;")
                            database.execSQL("update borravalo set syncfel = null;")

                        }
                    }
                }

                //vip_ugyfel.szemelyzet: ha nem tinyint típusú, a tábla újraépül
                try {
                    val oszlopok = mutableListOf<Triple<String, String, Boolean>>()
                    adatbazis.ExecuteReader(database, "PRAGMA table_info(vip_ugyfel)").use {
                        while (it.moveToNext()) {
                            val oszlopnev = it.getString(it.getColumnIndexOrThrow("name"))
                            val tipus = it.getString(it.getColumnIndexOrThrow("type")) ?: ""
                            val kulcs = it.getInt(it.getColumnIndexOrThrow("pk")) > 0
                            oszlopok.add(Triple(oszlopnev, tipus, kulcs))
                        }
                    }
                    val szemelyzet = oszlopok.firstOrNull { it.first == "szemelyzet" }
                    // The type check ignores case, so TINYINT passes. A type such as int or text
                    // starts the rebuild, and a table created earlier in this run already has
                    // tinyint.
                    if (szemelyzet != null && !szemelyzet.second.lowercase(Locale.ROOT).startsWith("tinyint")) {
                        val nevek = oszlopok.joinToString(", ") { it.first }
                        val select = oszlopok.joinToString(", ") { if (it.first == "szemelyzet") "CAST(szemelyzet AS INTEGER)" else it.first }
                        // Create, copy, drop and rename run in one transaction. Without
                        // setTransactionSuccessful, an exception rolls everything back and
                        // vip_ugyfel stays as it was. Dropping the old table also drops its
                        // indexes; the index pass below runs later and recreates the listed ones.
                        database.beginTransaction()
                        try {
                            database.execSQL("CREATE TABLE vip_ugyfel_uj (" + oszlopok.joinToString(",") {
                                it.first + " " + (if (it.first == "szemelyzet") "tinyint" else it.second) + (if (it.third) " PRIMARY KEY" else " NULL")
                            } + ")")
                            // Columns are copied in the same order as nevek. CAST turns stored
                            // szemelyzet values into integers, and the other values are copied as
                            // they are.
                            database.execSQL("INSERT INTO vip_ugyfel_uj (" + nevek + ") SELECT " + select + " FROM vip_ugyfel")
                            database.execSQL("DROP TABLE vip_ugyfel")
                            database.execSQL("ALTER TABLE vip_ugyfel_uj RENAME TO vip_ugyfel")
                            database.setTransactionSuccessful()
                        } finally {
                            database.endTransaction()
                        }
                    }
                } catch (e: Exception) {
                    globals.hiba("sqlitecheck szemelyzet tinyint: " + e.message + globals.stacktrace(e))
                }

                //indexek
                var indexek = arrayOf(
                        arrayOf("asztal_rendeles_fAsztalAsztal_Rendeles","asztal_rendeles","asztal_id",""),
                        arrayOf("asztal_rendeles_idx_rendeles_szam","asztal_rendeles","rendeles_szam",""),
                        arrayOf("asztal_rendeles_imunkanap_id","asztal_rendeles","munkanap_id",""),
                        arrayOf("asztal_rendeles_korok_aszt_rend_kor_idx","asztal_rendeles_korok","asztal_rendeles_id",""),
                        arrayOf("asztal_rendeles_kupon_asztal_rendeles_id","asztal_rendeles_kupon","asztal_rendeles_id",""),
                        arrayOf("asztal_rendeles_kupon_kupon_id","asztal_rendeles_kupon","kupon_id",""),
                        arrayOf("asztal_rendeles_nevek_asztal_rendeles_id","asztal_rendeles_nevek","asztal_rendeles_id",""),
                        arrayOf("asztal_rendeles_nevek_szek_id","asztal_rendeles_nevek","szek_id",""),
                        arrayOf("asztal_rendeles_szamlak_idx_asztrendszam_asztrend","asztal_rendeles_szamlak","x_asztal_rendeles_id",""),
                        arrayOf("asztal_rendeles_szamlak_idx_asztrendszam_rendszam","asztal_rendeles_szamlak","x_rendeles_szamlak_id",""),
                        arrayOf("borravalo_idx_asztal_rendeles_id","borravalo","asztal_rendeles_id",""),
                        arrayOf("borravalo_idx_bor_szamla","borravalo","szamlak_id",""),
                        arrayOf("kategoria_kat_sorrend","kategoria","kat_sorrend",""),
                        arrayOf("kedvezmeny_kategoria_kedvkateg_idx","kedvezmeny_kategoria","kedvezmeny_id,kategoria_id",""),
                        arrayOf("kategoria_kat_szulo","kategoria","kategoriaszulo",""),
                        arrayOf("kiszereles_kiszerelesnev","kiszereles","kiszerelesnev",""),
                        arrayOf("kocka_meret_kocka_meret","kocka_meret","sor,oszlop,pult_id",""),
                        arrayOf("kocka_nezet_kocka_nezet","kocka_nezet","sor_szam,oszlop_szam,pult_id",""),
                        arrayOf("menu_menuid","menu","menuid,almenuid",""),
                        arrayOf("munkanap_inyit_ido","munkanap","nyitas_ido",""),
                        arrayOf("munkanap_arfolyam_idx_munkanap_arfolyam","munkanap_arfolyam","fizetoeszkoz_id,munkanap_id",""),
                        arrayOf("rendeles_fAsztal_RendelesRendeles","rendeles","asztal_rendeles_id",""),
                        arrayOf("rendeles_fRendelesTermek","rendeles","termek_id",""),
                        arrayOf("rendeles_menu_id","rendeles","menu_id",""),
                        arrayOf("rendeles_user_id","rendeles","user_id",""),
                        arrayOf("rendeles_blokk_asztalrendeles_id","rendeles_blokk","asztalrendeles_id",""),
                        arrayOf("rendeles_kifizetes_rk_asztrend_idx","rendeles_kifizetes","asztal_rendeles_id",""),
                        arrayOf("rendeles_kifizetes_rk_penznem","rendeles_kifizetes","penznem",""),
                        arrayOf("rendeles_kifizetes_idx_rendkifid","rendeles_kifizetes","szamlak_id",""),
                        arrayOf("rendeles_szamlak_idx_storno_id","rendeles_szamlak","sstorno_id",""),
                        arrayOf("rendeles_szamlak_munkanap_id","rendeles_szamlak","munkanap_id",""),
                        arrayOf("rendeles_szamlak_sz_asztal_rendeles_id","rendeles_szamlak","sz_asztal_rendeles_id",""),
                        arrayOf("storno_rendeles_id","storno","rendeles_id",""),
                        arrayOf("szavak_szavak","szavak","tablanev,tablaid,nyelvid",""),
                        arrayOf("termek_iafaid","termek","afa_id",""),
                        arrayOf("termek_leiras","termek","leiras",""),
                        arrayOf("termek_szulo","termek","szulo",""),
                        arrayOf("termek_kiszereles_termek_id","termek_kiszereles","termek_id",""),
                        arrayOf("termek_kiszereles_vonalkod","termek_kiszereles","vonalkod",""),
                        arrayOf("tulajdonsag_tulajdonsagcsoport_id","tulajdonsag","tulajdonsagcsoport_id",""),
                        arrayOf("tulajdonsag_vendeg_asztalrendeles_id","tulajdonsag_vendeg","asztalrendeles_id",""),
                        arrayOf("tulajdonsag_vendeg_tulajdonsag_id","tulajdonsag_vendeg","tulajdonsag_id",""),
                        arrayOf("user_idx_kartyaszam","user","kartyaszam",""),
                        arrayOf("vip_konto_idx_ugyfel_id","vip_konto","ugyfel_id",""),
                        arrayOf("vip_tranzakcio_asztalrendeles_id","vip_tranzakcio","asztalrendeles_id",""),
                        arrayOf("vip_ugyfel_vipcsoport_id","vip_ugyfel","vipcsoport_id",""),
                        arrayOf("vip_ugyfel_kartya_id","vip_ugyfel","kartya_id",""),
                        arrayOf("idoszakos_kedvezmeny_idx1","idoszakos_kedvezmeny","termekkiszereles_id",""),
                        arrayOf("idoszakos_kedvezmeny_idx2","idoszakos_kedvezmeny","termek_id",""),
                        arrayOf("idoszakos_kedvezmeny_idx3","idoszakos_kedvezmeny","kategoria_id",""),
                        arrayOf("modcsoport_modositok_idx1","modcsoport_modositok","modcsoport_id",""),
                        arrayOf("modcsoport_modositok_idx2","modcsoport_modositok","modositok_id",""),
                        arrayOf("modcsoport_modositok_idx3","modcsoport_modositok","modcsoport_id,modositok_id",""),
                        arrayOf("fruitlog_idx1","fruitlog","asztal_id,tipus",""),
                        arrayOf("fruitlog_idx2","fruitlog","asztal_rendeles_id,tipus",""),
                        arrayOf("hazhoz_varos_idx1","hazhoz_varos","varosleiras",""),
                        arrayOf("hazhoz_varos_idx2","hazhoz_varos","varosnev",""),
                        arrayOf("hazhoz_utca_idx1","hazhoz_utca","varosid",""),
                        arrayOf("hazhoz_utca_idx2","hazhoz_utca","utcanev",""),
                        arrayOf("hazhoz_utca_idx3","hazhoz_utca","utcaleiras",""),
                        arrayOf("hazhoz_utca_iranyitoszam_idx1","hazhoz_utca_iranyitoszam","utca_id",""),
                        arrayOf("hazhoz_ugyfel_idx1","hazhoz_ugyfel","leiras",""),
                        arrayOf("hazhoz_ugyfel_idx2","hazhoz_ugyfel","telefonszam",""),
                        arrayOf("hazhoz_ugyfel_idx3","hazhoz_ugyfel","nev",""),
                        arrayOf("hazhoz_cimek_idx1","hazhoz_cimek","ugyfel_id",""),
                        arrayOf("hazhoz_cimek_idx2","hazhoz_cimek","varosleiras",""),
                        arrayOf("hazhoz_cimek_idx3","hazhoz_cimek","utcaleiras",""),
                        arrayOf("hazhoz_futardij_idx1","hazhoz_futardij","iranyitoszam",""),
                        arrayOf("hazhoz_netp_transactionid","hazhoz_netpincer","transactionid","UNIQUE"),
                        arrayOf("netpincerpenz","hazhoz_netpincer_penzparos","netpincerpenz","UNIQUE"),
                        arrayOf("fizetoeszkoz_id","hazhoz_netpincer_penzparos","fizetoeszkoz_id",""),
                        arrayOf("ft_munkanap_id","hazhoz_futartranzakcio","ft_munkanap_id",""),
                        arrayOf("szlaafaszid","rendeles_szamlak_afa","szamla_afaszamlakid",""),
                        arrayOf("szlaafaafaid","rendeles_szamlak_afa","szamla_afaid",""),
                        arrayOf("szlaafaasztalrendelesid","rendeles_szamlak_afa","szamla_afaasztalrendelesid",""),
                        arrayOf("hazhoz_wolt_transactionid","hazhoz_wolt","transactionid","UNIQUE"),
                        arrayOf("hazhoz_wolt_asztal_rendeles_id","hazhoz_wolt","asztal_rendeles_id",""),
                        arrayOf("rendeles_modositok_rendeles_id","rendeles_modositok","rendeles_id",""),
                        arrayOf("rendeles_modositok_modosito_id","rendeles_modositok","modosito_id",""),
                        arrayOf("rendeles_modositok_modcsoportmod_id","rendeles_modositok","modcsoportmod_id",""),
                        arrayOf("rendeles_modositok_asztal_rendeles_id","rendeles_modositok","asztal_rendeles_id",""),
                        arrayOf("vip_kartya_ugyfel_id","vip_kartya","ugyfel_id",""),
                        arrayOf("hh_transactionid","hazhoz_honlap","transactionid","UNIQUE"),
                        arrayOf("hh_asztal_rendeles_id","hazhoz_honlap","asztal_rendeles_id",""),
                        arrayOf("hh_honlap_status","hazhoz_honlap","honlap_status",""),
                        arrayOf("hhp_honlappenz","hazhoz_honlap_penzparos","honlappenz",""),
                        arrayOf("hhp_fizetoeszkoz_id","hazhoz_honlap_penzparos","fizetoeszkoz_id",""),
                        arrayOf("rsz_nktakrsz","rendeles_szamlak","nktakrsz",""),
                        arrayOf("rrkapcsid","rendeles","rkapcsid",""),
                        arrayOf("kuuid","kaszino_megjegyzes","kuuid","UNIQUE"),
                        arrayOf("kiosk_uuid","asztal_rendeles","kiosk_uuid",""),

)

                // Each entry is index name, table, column list and either UNIQUE or empty. An
                // index is created only when no index of that name exists on that table, and
                // existing indexes are never changed. A UNIQUE index fails if the table already
                // holds duplicate values, and that failure ends sqlitecheck before the settings
                // defaults.
                for (elem in indexek) {

                    s = "SELECT 1 FROM sqlite_master WHERE type = 'index' AND name = ? AND tbl_name = ? LIMIT 1"
                    val existsNum =
                        adatbazis.ExecuteReader(database, s, elem[0], elem[1]).use { cursor ->
                            if (cursor.count > 0) 1 else 0
                        }

                    if (existsNum==0) {
                        // --- Create index (ha még nem létezik)
                        if("UNIQUE" == elem[3])
                            // Example: the kuuid entry becomes CREATE UNIQUE INDEX kuuid ON
                            // kaszino_megjegyzes (kuuid).
                            s = "CREATE UNIQUE INDEX ${elem[0]} ON ${elem[1]} (${elem[2]})"
                        else
                            s = "CREATE INDEX ${elem[0]} ON ${elem[1]} (${elem[2]})"
                        database.execSQL(s)
                    }
                }


                //settings alap
                val settingslist = arrayListOf<String>()
                // Defaults written as var~value. Only vars missing from the table are inserted, so
                // values already present in an existing database are never reset by this list.
                settingslist.add("gepid~")
                settingslist.add("adatbazis~")
                settingslist.add("dbuser~")
                settingslist.add("dbpass~")
                settingslist.add("serverip~")
                settingslist.add("webchk~")
                settingslist.add("vandb2~")
                settingslist.add("vandb22~0")
                settingslist.add("defstand~1")
                settingslist.add("gyorsgomb~0,1,2,,,,,,")
                settingslist.add("kockameretx~100")
                settingslist.add("kockamerety~58")
                settingslist.add("kds~")
                settingslist.add("kdsgep~")
                settingslist.add("kdskibe~")
                settingslist.add("printerid~")
                settingslist.add("kdsgyors~0")
                settingslist.add("szinkrontip~")
                settingslist.add("alapnezet~")
                settingslist.add("szervizdij~0")
                settingslist.add("szervizafa~27")
                settingslist.add("alapbontas~")
                settingslist.add("munkanaporzes~0")
                settingslist.add("fizkilep~0")
                settingslist.add("gyorsterminal~0")
                settingslist.add("szinek~0,204,255\r\n125, 3, 166\r\n235, 70, 0\r\n255,51,153\r\n19,19,235\r\n0,165,80\r\n0,88,46\r\n172,28,95\r\n130,147,35\r\n66, 36, 6\r\n186, 133, 25\r\n255, 170, 0")
                settingslist.add("pipa1~")
                settingslist.add("pipa2~")
                settingslist.add("pipa3~")
                settingslist.add("serial~")
                settingslist.add("serialcheck~")
                settingslist.add("kepernyo~")
                settingslist.add("szekszam~0")
                settingslist.add("aktemelet~1")
                settingslist.add("szum_nyomtat~111111111111111111111")
                settingslist.add("munkanap_zar~1")
                settingslist.add("bill_aktiv~0")
                settingslist.add("rendeles_szam~0")
                settingslist.add("kellbillentyuzet~1")
                settingslist.add("elonyugta_zaras~0")
                settingslist.add("alban~0")
                settingslist.add("nyelv~1")
                settingslist.add("utolso_sync~")
                settingslist.add("auto_szerviz~0")
                settingslist.add("csakadmin~0")
                // Stored through ekezetconvert_vissza, as are pcd and emeletnevek below, because
                // beallitasbetolt runs ekezetconvert on every value and would otherwise turn
                // accented defaults into different text.
                settingslist.add("szernev~"+ekezetconvert_vissza("Szervizdíj"))
                settingslist.add("nullaforintos~1")
                settingslist.add("szamla_penznem~0")
                settingslist.add("szamla_bor~0")
                settingslist.add("szamla_borvegosszeg~0")
                settingslist.add("usersorrend~0")
                settingslist.add("gyorsfizetes~")
                settingslist.add("gyorsfizetes2~")
                settingslist.add("rendblokkossze~0")
                settingslist.add("aktivnyelvek~1")
                settingslist.add("szamlanyelv~1")
                settingslist.add("blokknyelv~1")
                settingslist.add("tulkeres~0")
                settingslist.add("hpport~")
                settingslist.add("hpvisa~0")
                settingslist.add("hp2ip~")
                settingslist.add("hp2session~")
                settingslist.add("hp2_unipass~0")
                settingslist.add("rendelesmezok~000000000")
                settingslist.add("csakszerv~0")
                settingslist.add("asztzar~0")
                settingslist.add("asztzar~0")
                settingslist.add("vevokijelzo~0")
                settingslist.add("kellvipcheck~0")
                settingslist.add("kellruhatar~0")
                settingslist.add("ruhatartermek~")
                settingslist.add("kdsprinter1~")
                settingslist.add("kdsprinter2~")
                settingslist.add("kdsprinter3~")
                settingslist.add("kdsprinter4~")
                settingslist.add("vevohivoip~")
                settingslist.add("vanelvitel~0")
                settingslist.add("elvitelafa~27")
                settingslist.add("elvitelszerviz~0")
                settingslist.add("sabeekey~")
                settingslist.add("sabeehotel~")
                settingslist.add("sabeemegjegy~")
                settingslist.add("previologin~")
                settingslist.add("previopassword~")
                settingslist.add("previohotel~")
                settingslist.add("previosegment~12")
                settingslist.add("penzvonal~0")
                settingslist.add("afaosszevonas~0")
                settingslist.add("afabontasnyom~1")
                settingslist.add("elonyugtaszamla~1")
                settingslist.add("festitran~0")
                settingslist.add("festiport~")
                settingslist.add("festivisa~0")
                settingslist.add("festiborra~0")
                settingslist.add("debug~0")
                settingslist.add("merlegport~")
                settingslist.add("merlegtipus~0")
                settingslist.add("vonalkodnyom~0")
                settingslist.add("qrkodnyom~0")
                settingslist.add("romanpenztar~0")
                settingslist.add("romanpenztartipus~1")
                settingslist.add("romanpenztarcim~")
                settingslist.add("penztartipus~1")
                settingslist.add("penztartovabb~1")
                settingslist.add("penztargyujto~1")
                settingslist.add("festisafemode~0")
                settingslist.add("vevomod~0")
                settingslist.add("kellokegomb~0")
                settingslist.add("nemkellmunkanap~0")
                settingslist.add("rendvendegbontas~0")
                settingslist.add("vonalkodpenztarport~")
                settingslist.add("albanetterem~")
                settingslist.add("albanzart~1")
                settingslist.add("albanido~30")
                settingslist.add("banktech~")
                settingslist.add("apikey~")
                settingslist.add("update~1")
                settingslist.add("updatelink~https://download.vendor.example/update2021/")
                settingslist.add("ugyfelkartyauser~")
                settingslist.add("ugyfelkartyapassword~")
                settingslist.add("ugyfelkartyastoreid~")
                settingslist.add("napizarasemail~")
                settingslist.add("napizarasemailtipus~0")
                settingslist.add("logoutonexit~")
                settingslist.add("borravalovonal~0")
                settingslist.add("borravaloqr~0")
                settingslist.add("hazhozszallitas~0")
                settingslist.add("vevovideo~")
                settingslist.add("maxkockasor~10")
                settingslist.add("maxkockaoszlop~7")
                settingslist.add("netpincerapi~")
                settingslist.add("futardij~0")
                settingslist.add("mennyiido~30")
                settingslist.add("vonalkodvar~500")
                settingslist.add("JalveLia1~")
                settingslist.add("JalveLia2~")
                settingslist.add("JalveLia3~")
                settingslist.add("JalveLia4~")
                settingslist.add("otpvisa~0")
                settingslist.add("otpport~")
                settingslist.add("priorcashwait~100")
                settingslist.add("kioskenabled~0")
                settingslist.add("vevoadomany~0")
                settingslist.add("vevohatter~0,0,0")
                settingslist.add("vevobetu~255,255,255")
                settingslist.add("pcd~"+ekezetconvert_vissza("Examplesys a vendeglato rendszer[LF]www.vendor.example"))
                // This is one of three vars that the loop below inserts with modo 1.
                // beallitasbetolt may later rewrite statust in the table.
                settingslist.add("statust~db5055a995a5d03cb05c9060a47072b6")
                settingslist.add("ugyfelkartya~https://ugyfelkartya.hu")
                settingslist.add("tulkeresgyors~0")
                settingslist.add("khvisa~0")
                settingslist.add("woltapi~")
                // This default, like lasttimeused and lasttimestatus below, is computed every time
                // the list is built. It is stored only when the var is missing, so it keeps the
                // time of the run that first created it.
                settingslist.add("woltutolso~"+globals.utcmost())
                settingslist.add("futardijmegnevezes~FutÃ¡r dÃ­j")
                settingslist.add("szamlazzhu~")
                settingslist.add("szamlazzhuszamlaszamElotag~")
                settingslist.add("szamlazzhuosszevonas~0")
                settingslist.add("szamlazzhuszamlaszam~")
                settingslist.add("festiborszaz~0,5,10,15,20")
                settingslist.add("maxkorszam~18")
                settingslist.add("ajanlastimer~10")
                settingslist.add("idletimer~0")
                settingslist.add("hellopayborravaloszaz~100")
                settingslist.add("netpincerdirekt~1")
                // Stored as the Base64 form of the trimmed globals.curtime text.
                settingslist.add("lasttimeused~"+ globals.Base64Encode(globals.curtime().trim()))
                settingslist.add("lasttimestatus~"+ globals.Base64Encode(globals.curtime().trim()))
                settingslist.add("novopayport~")
                settingslist.add("novovisa~")
                settingslist.add("vivavisa~")
                settingslist.add("vivaport~")
                settingslist.add("saltpayvisa~")
                settingslist.add("saltpayport~")
                settingslist.add("raifvisa~")
                settingslist.add("raifport~")
                settingslist.add("pos_csatlakoztatva~1")
                settingslist.add("profil_kategoria_nezet~0")
                settingslist.add("hazhozfuggo~1")
                settingslist.add("forditottszerviz~0")
                settingslist.add("stornonev~Minta Janos")
                settingslist.add("stornoira~1000")
                settingslist.add("stornovaros~Budapest")
                settingslist.add("stornoutca~Pelda")
                settingslist.add("stornoutcatipus~ut")
                settingslist.add("stornohsz~1")
                settingslist.add("stornoadoszam~11111111233")
                settingslist.add("kdselvartido~")
                settingslist.add("kdsosszegzes~0")
                settingslist.add("kdsosszegzestipus~1")
                settingslist.add("positimeout~60")
                settingslist.add("elviteles~0")
                settingslist.add("honlaprendeles~0")
                settingslist.add("honlapkapcstermek~1")
                settingslist.add("hazhozpult~0")
                settingslist.add("visszajaro~0")
                settingslist.add("csakborravalo~0")
                settingslist.add("kdstimer~30")
                settingslist.add("vevokijelzokeptimer~10")
                settingslist.add("ntakazonhazhoz~")
                settingslist.add("ntakprovideridhazhoz~")
                settingslist.add("adougyikarszam~42")
                settingslist.add("versenytermekek~")
                settingslist.add("versenykezdete~")
                settingslist.add("versenyvege~")
                settingslist.add("versenyneve~")
                settingslist.add("muhaszapi~")
                settingslist.add("mydb~")
                settingslist.add("teyaclient_id~")
                settingslist.add("teyaclient_secret~")
                settingslist.add("teyaatoken~")
                settingslist.add("teyartoken~")
                settingslist.add("teyastore_id~")
                settingslist.add("teyaterminal_id~")
                settingslist.add("teyatokentime~")
                settingslist.add("osszegszeru~0")
                settingslist.add("woltszamla~1")
                settingslist.add("woltgoszamla~0")
                settingslist.add("foodoraszamla~1")
                settingslist.add("foodoragoszamla~1")
                settingslist.add("munkaidonyilv~0")
                settingslist.add("pcdqr~")
                settingslist.add("okeokel~")
                settingslist.add("okeokepw~")
                settingslist.add("brandappuser~")
                settingslist.add("brandappapi~")
                settingslist.add("szervizdijszamlatetel~1")
                settingslist.add("hazhozhonlapauto~0")
                settingslist.add("fradilink~https://api.vendor.example/club/api/")
                settingslist.add("priorrepohar~1")
                settingslist.add("mileip~")
                settingslist.add("kioskszep~")
                settingslist.add("kasszanyitgomb~0")
                settingslist.add("tableversumapi~")
                settingslist.add("tableversumauto~0")
                settingslist.add("csakbankkartyaborra~0")
                settingslist.add("jegyntakazon~")
                settingslist.add("jegyntakproviderid~")
                settingslist.add("foodorapenznem~1")
                settingslist.add("woltpenznem~1")
                settingslist.add("woltkedvezmenypenznem~1")
                settingslist.add("repoharvisszavaltoqr~0")
                settingslist.add("repoharvisszavaltoqreerveny~1")
                settingslist.add("repoharvisszavaltopont~1")
                settingslist.add("anydeskproxy~0")
                settingslist.add("azonnaliszinkronenabled~1")
                settingslist.add("lokalszinkronidogyors~10000")
                settingslist.add("lokalszinkronido~5000")
                settingslist.add("repoharadougyi~0")
                settingslist.add("qrcodeserial~")
                settingslist.add("vevokijelzoszerviz~0")
                settingslist.add("raiffeisenapi~")
                settingslist.add("raiffeisenkid~")
                settingslist.add("raiffeiseaccnum~")
                settingslist.add("otpaccnum~")
                settingslist.add("mohuclient_id~")
                settingslist.add("mohuclient_secret~")
                settingslist.add("hellopayadomanyszazalek~0")
                settingslist.add("fradifeltoltes~0")
                settingslist.add("termekvissza~0")
                settingslist.add("termekvisszatiltas~0")
                settingslist.add("bboxkod~")
                settingslist.add("kaszinolink~")
                settingslist.add("kaszinogradeszuro~11111")
                settingslist.add("okeokeutalvanypenznem~0")
                settingslist.add("kaszinopenznem~0")
                settingslist.add("szerverbeallitas~0")
                settingslist.add("elvartborravalo~0")
                settingslist.add("okeokeviplink~vip.okeoke.io")
                settingslist.add("barsoftapplink~vip.app.barsoft.hu")
                settingslist.add("mvmrepoharapi~")
                settingslist.add("mvmlink~https://api.venue.example")
                settingslist.add("adougyivalto~0")
                settingslist.add("vipvevobor~1")
                settingslist.add("brandapprendelesek~0")
                settingslist.add("okeokelink~https://integrations.okeoke.io")
                settingslist.add("cashmaticcim~")
                settingslist.add("cashmaticlogin~")
                settingslist.add("cashmaticjelszo~")
                settingslist.add("cashmaticjelszo~")
                settingslist.add("emeletnevek~"+ekezetconvert_vissza("Földszint,I. emelet,II. emelet,III. emelet,Kert"))

                for (element in settingslist) {
                    // split with limit 2 cuts only at the first ~, so a value may contain further
                    // ~ characters, commas or CR LF line breaks, as szinek does. An entry without
                    // ~ gets an empty value.
                    val parts = element.split("~", limit = 2)
                    val var_ = parts[0]
                    val value = if (parts.size > 1) parts[1] else ""

                    // IFNULL(SUM(1), 0) counts the matching rows and gives 0 rather than NULL when
                    // there are none.
                    val count = adatbazis.ExecuteScalarLong(database,
                        "SELECT IFNULL(SUM(1), 0) FROM settings WHERE var = ?",
                        var_
                    )

                    // A var listed twice, such as asztzar, is inserted on its first occurrence;
                    // the second finds the row and is skipped.
                    if (count == 0L) {
                        when (var_) {
                            "statust",  "pos_csatlakoztatva", "profil_kategoria_nezet" -> adatbazis.ExecuteNonQuery(database, "INSERT INTO settings (var, value, modo) VALUES (?, ?, 1)", var_, value)
                            else -> {
                                adatbazis.ExecuteNonQuery(database, "INSERT INTO settings (var, value) VALUES (?, ?)",var_, value)
                            }
                        }
                    }
                }
                // The szinkron row is created only when the table is empty. maxmodos becomes the
                // starting modositas when it is set, and it is then cleared so it is used once.
                if (adatbazis.ExecuteScalarLong(database, "SELECT COUNT(*) FROM szinkron") == 0L) {
                    if (maxmodos != 0L) {
                        s = "INSERT INTO szinkron (szinkronid,gep, modositas) VALUES (1,null, '" + maxmodos + "')"
                        database.execSQL(s)
                        maxmodos = 0
                    } else {
                        s = "INSERT INTO szinkron (szinkronid,gep) VALUES (1,null)"
                        database.execSQL(s)
                    }
                }
                // These rewrites run on every check, but each one changes only rows that still
                // hold the exact fixed value, so repeating them has no further effect.
                database.execSQL("UPDATE settings SET value = 'vendor.example'  WHERE var = 'serverip' AND value = 'oldvendor.example'")
                database.execSQL("UPDATE settings SET value = 'https://download.vendor.example/update20/'  WHERE var = 'updatelink' AND value = 'https://oldvendor.example/support/update20/'")
                database.execSQL("DELETE FROM gep WHERE gepid > 130")


            } catch (e: Exception) {
                // s holds the statement that was being built or run, so the log names the failing
                // table, column, index or setting step. Everything after it is skipped until the
                // next sqlitecheck.
                globals.hiba(s+e.message + globals.stacktrace(e))
            }
        }

    }
}
