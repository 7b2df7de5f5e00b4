/*
 * Builds a transaction record in which user_id, gep_id, helyszin_id and vt_munkanap_id are copied
 * from globals and App when the object is created, and datum is stamped at that moment in UTC.
 */
package hu.ixsavan.fruitmobil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class tranzakcioinserttype {
    var vt_penznem: Long = 0
    var osszeg: Double = 0.0
    var kiegyenlitendo: Int = 0
    var tranzakcio_tipus: Int = 0
    var ugyfel_id: Long = 0
    var asztalrendeles_id: Long? = null
    /**
     * These initializers run once per construction, so later changes to globals or App do not
     * reach an existing object.
     */
    var user_id: Long = globals.userid
    var gep_id: Long = App.gepid
    var helyszin_id: Long = App.helyszin
    var vt_munkanap_id: Long = App.aktmunkanap
    var datum: String
    init {
        val instant = Date()
        // Locale.US keeps the digits ASCII, and the UTC zone makes the stamp independent of the
        // device: 16:05 local time at UTC+2 is written as 14:05.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")


        // UTC-be alakítjuk
        datum = sdf.format(instant)
    }


}
