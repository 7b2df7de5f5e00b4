package hu.ixsavan.fruitmobil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * A settings tábla (var -> value) memóriában; az App.beallitasbetolt tölti fel. A szinkron és a
 * képernyők több szálról olvassák, ezért párhuzamosan használható map van alatta.
 */
class FruitBeallitas {
    private val ertekek = ConcurrentHashMap<String, String>()

    /** A kulcs értéke, "" ha nincs ilyen beállítás. */
    fun ertek(kulcs: String): String = ertekek[kulcs] ?: ""

    fun put(kulcs: String, ertek: String) {
        ertekek[kulcs] = ertek
    }

    operator fun set(kulcs: String, ertek: String) = put(kulcs, ertek)

    fun containsKey(kulcs: String): Boolean = ertekek.containsKey(kulcs)

    /** Az utolsó használat ideje (Base64-ben tárolt "yyyy-MM-dd HH:mm:ss"). */
    fun lasttimeused(): Date = idopont("lasttimeused")

    /** Az utolsó szolgáltatás-állapot frissítés ideje (Base64-ben tárolt "yyyy-MM-dd HH:mm:ss"). */
    fun lasttimestatus(): Date = idopont("lasttimestatus")

    /**
     * Hiányzó vagy olvashatatlan érték 1970-et ad: a lasttimecheck a lasttimestatus-t így lejártnak
     * veszi, és nem enged tovább.
     */
    private fun idopont(kulcs: String): Date {
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(globals.Base64Decode(ertek(kulcs)).trim()) ?: Date(0)
        } catch (e: Exception) {
            Date(0)
        }
    }

    /** 0: normál, 1: fordított szervizdíj, 2: fordított, kivéve elvitelnél. */
    val forditottszerviz: Int
        get() = ertek("forditottszerviz").trim().toDoubleOrNull()?.toInt() ?: 0

    /** Szervizdíj százalékban; tizedesvesszővel is tárolható. */
    val szervizdij: Double
        get() = ertek("szervizdij").trim().replace(',', '.').toDoubleOrNull() ?: 0.0

    /** Online pénztárgéphez csatlakoztatott POS terminál. */
    val pos_csatlakoztatva: Boolean
        get() = ertek("pos_csatlakoztatva").trim() == "1"

    /** Elviteles mód (1 = be). */
    val elviteles: Int
        get() = ertek("elviteles").trim().toDoubleOrNull()?.toInt() ?: 0

    /** KDS kiadás (1 = be). */
    val kdskibe: Int
        get() = ertek("kdskibe").trim().toDoubleOrNull()?.toInt() ?: 0

    /** A KDS nyomtatási profilja (printer_sablon azonosító); null, ha nincs beállítva. */
    val kds: Long?
        get() = ertek("kds").trim().toDoubleOrNull()?.toLong()
}
