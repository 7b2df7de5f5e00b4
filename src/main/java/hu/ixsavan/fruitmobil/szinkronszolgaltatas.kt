/*
 * Keeps the app process alive as a foreground service with an ongoing notification, so the
 * periodic sync can continue in the background. onStartCommand first promotes the service to the
 * foreground, passing the dataSync type on Android Q and later. If that fails, it logs the error,
 * stops and returns START_NOT_STICKY. Otherwise szinkrontart either loads the app on a new thread
 * when there is no sync service yet, or starts timer1 when sync is not stopped and the timer is
 * idle. indit is the entry point, and onTimeout stops the service when the system's time limit
 * expires.
 */
package hu.ixsavan.fruitmobil

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Előtérben futó szolgáltatás értesítéssel: a folyamat a háttérben is életben marad, így a
 * szinkron (App.szinkronszerv.timer1) tovább fut. Ha a rendszer újraindítja (START_STICKY), a
 * betöltés a szinkront is elindítja.
 */
class szinkronszolgaltatas : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Android expects startForeground soon after startForegroundService, so it is called
            // before any other work; below Q the type argument is 0.
            ServiceCompat.startForeground(this, ERTESITESID, ertesites(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)
        } catch (e: Exception) {
            globals.hiba("szinkronszolgaltatas: " + e.message + globals.stacktrace(e))
            stopSelf()
            return START_NOT_STICKY
        }
        szinkrontart()
        return START_STICKY
    }

    // Android 15: a dataSync előtérszolgáltatás időkorlátja lejárt, le kell állni
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    private fun szinkrontart() {
        val szinkronszerv = App.szinkronszerv
        if (szinkronszerv == null) {
            // onStartCommand runs on the main thread, so the loading is moved to its own thread,
            // and it is skipped when App reports it is already loaded.
            if (!App.betoltve()) Thread({
                try {
                    App.betoltes()
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }, "szinkronszolgaltatas").start()
        } else if (szinkronszerv.szinkronstop == 0 && !szinkronszerv.timer1.Enabled()) {
            szinkronszerv.timer1.Start()
        }
    }

    private fun ertesites(): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when getNotificationChannel finds none, so later starts
        // reuse the existing channel.
        if (nm.getNotificationChannel(CSATORNA) == null)
            nm.createNotificationChannel(NotificationChannel(CSATORNA, App.szava("Szinkron"), NotificationManager.IMPORTANCE_LOW))
        val b = NotificationCompat.Builder(this, CSATORNA)
            .setSmallIcon(R.mipmap.ic_fruitkicsi)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notifivation_text))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        // az értesítésre koppintva az alkalmazás előjön
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and
            // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with request code 0.
            b.setContentIntent(PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        return b.build()
    }

    companion object {
        private const val CSATORNA = "szinkron"
        /**
         * Because the id is fixed, each startForeground call updates the same notification instead
         * of adding a new one.
         */
        private const val ERTESITESID = 4546

        /** A szolgáltatás indítása (a splash hívja); ha már fut, csak a szinkront tartja életben. */
        fun indit(context: Context) {
            try {
                // The system can refuse to start a foreground service, for example from the
                // background; the error is logged and the caller goes on.
                context.startForegroundService(Intent(context, szinkronszolgaltatas::class.java))
            } catch (e: Exception) {
                globals.hiba("szinkronszolgaltatas indit: " + e.message + globals.stacktrace(e))
            }
        }
    }
}
