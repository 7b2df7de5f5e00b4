/*
 * Process-wide click debounce: mehet returns true at most once per 400 ms of uptime and records
 * each accepted time.
 */
package hu.ixsavan.fruitmobil

import android.os.SystemClock

object kattintasvedo {
    private var utolso = 0L

    fun mehet(): Boolean {
        val most = SystemClock.uptimeMillis()

        if (most - utolso < 400L) return false // 400 ms-ig csak egy kattoltes engedelyezett

        utolso = most
        return true
    }
}
