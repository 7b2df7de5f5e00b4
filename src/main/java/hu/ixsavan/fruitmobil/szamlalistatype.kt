package hu.ixsavan.fruitmobil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class szamlalistatype {
    var szamlakid:Long=0
    var asztalrendelesid:Long=0
    var datum:Date?=null
    /**
     * Recomputed on each read: osszeg is rounded to App.alappenzkerek, formatted by
     * globals.szamformaz and followed by App.alappenznem.
     */
    val szamla_vegosszeg:String
        get() = globals.szamformaz(hu.ixsavan.fruitmobil.tableload.Math.Round(osszeg,App.alappenzkerek))+App.alappenznem
    var osszeg:Double=0.0
    var fizetve:String=""
    var felutve:String=""
    var asztalnev:String=""
    var gepid:Long=0

    /**
     * Returns an empty string when datum is null.
     */
    fun getDatumm():String {
        return datum?.let { SimpleDateFormat("yyyy.MM.dd HH:mm",Locale.US).format(it) } ?: ""
    }
}
