/*
 * Shows the animated start-up screen and starts background loading, services and a server clock
 * check. It then polls once a second until it can hand over to the register or login activity.
 * load resets masodperc and posts timer1_Tick on the main looper, and each tick reposts itself
 * while timer1fut is true. onDestroy removes the pending tick.
 */
package hu.ixsavan.fruitmobil

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

class splash: FruitForm() {
    /**
     * Gates the tick loop: clearing it stops the next repost, and a tick that is already queued
     * returns at once.
     */
    private var timer1fut:Boolean=false
    private val timer1=Handler(Looper.getMainLooper())
    var masodperc=0
    var sikeresszinkron=0

    var tipus:Int=0

    private val timer1_Tick=object:Runnable {
        override fun run() {
            if (!timer1fut) return
            try {
                masodperc++
                val beallitasok=App.beallitasok
                // masodperc reaches 6 on the sixth tick, about six seconds after load, so neither
                // branch acts earlier. While a server IP is set and a first sync or cloud upload
                // is running, each tick calls elsoszinkron. The timer keeps running, so navigation
                // waits until those flags clear.
                if (tipus==0&&masodperc>5&&App.betoltve()&&beallitasok!=null&&beallitasok.ertek("serverip")!=""&&(szinkron.elsoszinkronfolyik()||szinkron.felholetoltesfolyik())) {
                    elsoszinkron()
                }
                else if (tipus==0&&masodperc>5&&App.betoltve()) {
                    timer1fut=false
                    val aktbeallitasok=App.beallitasok
                    // A registration is needed when serial is empty, or when an apikey exists
                    // without a serverip; null settings lead to login.
                    val ujregisztracio=aktbeallitasok!=null&&((aktbeallitasok.ertek("serial")=="")||(aktbeallitasok.ertek("apikey")!=""&&aktbeallitasok.ertek("serverip")==""))
                    if (ujregisztracio) {
                        startActivity(Intent(this@splash,register::class.java))
                    }
                    else {
                        startActivity(Intent(this@splash,login::class.java))
                    }
                    // Returning skips the repost, because timer1fut is already false.
                    finish()
                    return
                }
                else if (tipus==1&&masodperc>5) {
                    if (sikeresszinkron>0) {
                        // nem jelentunk be semmit...
                    }
                }
            }
            catch (ex:Exception) {
                globals.hiba(ex.message+globals.stacktrace(ex))
            }
            if (timer1fut) timer1.postDelayed(this,1000)
        }
    }

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash)
        App.splash=this
        val logoImageView=findViewById<ImageView>(R.id.logo)
        try {
            val drawable=ImageDecoder.decodeDrawable(ImageDecoder.createSource(resources,R.raw.hatalmas_fruit_windows))
            logoImageView?.setImageDrawable(drawable)
            if (drawable is AnimatedImageDrawable) {
                drawable.start()
            }
        }
        catch (ex:Exception) {
            globals.hiba("splash logo: "+ex.message)
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),1)
            }
        }
        szinkronszolgaltatas.indit(this)
        aeeszerver.ellenoriz(this)
        // datumido does network I/O, which Android does not allow on the main thread.
        Thread({
            datumido()
        },"datumido").start()
        load()
    }

    override fun onDestroy() {
        timer1.removeCallbacks(timer1_Tick)
        timer1fut=false
        // Clears the global reference only if no newer splash has replaced it.
        if (App.splash===this) App.splash=null
        super<FruitForm>.onDestroy()
    }

    fun load() {
        globals.aktstack="splash"
        try {
            masodperc=0
            timer1fut=true
            timer1.postDelayed(timer1_Tick,1000)
            // Ticks poll App.betoltve to see when this thread has finished.
            Thread({
                App.betoltes()
            },"betoltes").start()
            if (szinkron.elsoszinkronfolyik()||szinkron.felholetoltesfolyik()) szinkron.allapot("Párosítás: első szinkron előkészítése...",0.0)
            if (tipus==1) { sikeresszinkron=0 }
        }
        catch (ex:Exception) {
            globals.hiba(ex.message+globals.stacktrace(ex))
        }
    }

    private fun elsoszinkron() {
        // The flag lives in the companion, and ticks run on the main thread, so repeated ticks
        // start at most one first-sync thread.
        if (elsoszinkronfut) return
        elsoszinkronfut=true
        Thread({
            try {
                App.beallitasbetolt()
                val szinkronszerv=App.szinkronszerv
                if (szinkronszerv!=null) {
                    szinkronszerv.startsync()
                    // Restarts the sync one second apart for as long as elsoszinkronujra returns
                    // true. After that, the status is reset with -1.0.
                    while (szinkronszerv.elsoszinkronujra()) {
                        Thread.sleep(1000)
                        szinkronszerv.startsync()
                    }
                    szinkron.allapot("",-1.0)
                    szinkronszerv.mitkellfrissiteni.clear()
                }
            }
            catch (ex:Exception) {
                globals.hiba(ex.message+globals.stacktrace(ex))
            }
            finally {
                // Reset in finally so that an exception does not stop later ticks from starting a
                // new sync.
                elsoszinkronfut=false
            }
        },"elsoszinkron").start()
    }

    companion object {
        @Volatile private var elsoszinkronfut=false

        fun datumido() {
            try {
                // Stores device time minus server time in milliseconds in globals.idoelteres. An
                // empty reply or any failure, parse errors included, leaves it unchanged.
                // SimpleDateFormat reads the text in the device's default time zone, and an hour
                // shift is then added depending on App.alappenznem.
                val url=URL(App.posfelho+"pos20/curtime.php")
                val conn=url.openConnection() as HttpURLConnection
                conn.requestMethod="GET"
                conn.connectTimeout=5000
                conn.readTimeout=5000
                val baos=java.io.ByteArrayOutputStream()
                try {
                    conn.inputStream.use { it.copyTo(baos) }
                }
                finally {
                    conn.disconnect()
                }
                val szoveg=baos.toByteArray().toString(Charsets.ISO_8859_1).trim()
                if (szoveg=="") return
                // pénznem szerinti órakorrekció a szerveridőhöz
                val cal=java.util.Calendar.getInstance()
                val d=java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss",java.util.Locale.US).parse(szoveg)!!
                cal.time=d
                if (App.alappenznem==" AED") cal.add(java.util.Calendar.HOUR,3)
                else if (App.alappenznem==" Ron") cal.add(java.util.Calendar.HOUR,1)
                else if (App.alappenznem==" Yen") cal.add(java.util.Calendar.HOUR,7)
                // A positive value means the device is ahead. For example, a device 90 s ahead
                // gives 90000, and the warning reports 90 mp, because only gaps over 60000 ms are
                // reported.
                val elteres=System.currentTimeMillis()-cal.time.time
                globals.idoelteres=elteres
                if (kotlin.math.abs(elteres)>60000L) globals.hiba("A készülék órája eltér a szerveridőtől: "+(elteres/1000)+" mp (szerver: "+szoveg+")")
            }
            catch (ex:Exception) { Log.w("PosApp","datumido: "+ex) }
        }
    }
}
