package hu.ixsavan.fruitmobil

import android.app.Application
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.io.File

class App : Application() {

    companion object {

        @JvmField var idokategoriak: MutableMap<Long, MutableList<idoszakostype>>? = null
        @JvmField var idotermekek: MutableMap<Long, MutableList<idoszakostype>>? = null
        @JvmField var idotermekkiszerelesek: MutableMap<Long, MutableList<idoszakostype>>? = null

        // magyar kifejezés -> az aktuális nyelvű fordítás; szavak2 ugyanez kisbetűs kulccsal
        @JvmField var szavak: MutableMap<String, String>? = null
        @JvmField var szavak2: MutableMap<String, String>? = null

        @JvmField var vanecustom = 0
        @JvmField var aktnyelv = -1

        // ezt arra hasznáom, hogy ha megváltoztatjuk az aktnyelv-et, akkor az observer-ek is lefussanak
        @JvmField val nyelvverzio: MutableIntState = mutableIntStateOf(0)

        fun szavakbetolt() {


            try {
                var db: SQLiteDatabase
                if (aktnyelv == -1) {

                    try
                    {
                        aktnyelv = adatbazis.ExecuteScalar(adatbazis.kapcsolat(),"SELECT IFNULL(value, '') as value FROM settings WHERE var = 'nyelv'")!!.toInt()
                    }
                    catch (e:Exception)
                    {
                        aktnyelv = 1
                    }
                    // This also catches a stored value of -1, so the settings are not queried
                    // again on the next call.
                    if (aktnyelv == -1) aktnyelv = 1
                }

                val szotarOsszes = HashMap<String, String>()
                val szotarOsszesLower = HashMap<String, String>()
                val nyelvek = arrayOf("", "magyar", "angol", "nemet", "roman", "francia", "szlovak")

                // nyelvek is indexed by aktnyelv starting at 1, and index 0 is only a placeholder.
                // An out-of-range value falls back to magyar.
                var nyelv = if (aktnyelv in 1..6) nyelvek[aktnyelv] else "magyar"

                // SQLite fájl kinyerése az assets/ mappából
                val dbFile = File(context.filesDir, "lang.fru")
                // The copy is overwritten on every load. The nyelvi overload queries this file
                // only if the copy already exists.
                context.assets.open("lang.fru").use { input ->
                    dbFile.outputStream().use { output -> input.copyTo(output) }
                }

                // Adatbázis megnyitás SQLiteDatabase-re
                db = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)

                try {
                    // Rows with an empty translation are skipped, so those words come back from
                    // szava as given. On duplicate keys the later row wins. In the lowercase map,
                    // keys that differ only in case also collapse into one.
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


                // Custom entries are read after lang.fru, so they override translations with the
                // same Hungarian key. For Hungarian they come from the magyar2 column.
                if (File(context.filesDir, "customfields").exists()) {
                    vanecustom = 1

                    if (aktnyelv == 1) nyelv = "magyar2"


                    db = SQLiteDatabase.openDatabase(File(context.filesDir, "customfields").path, null, SQLiteDatabase.OPEN_READONLY)
                    try {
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
                // Both maps are built locally and published only here, so readers never see a
                // half-filled map. A failed load keeps the previous maps.
                szavak = szotarOsszes
                szavak2 = szotarOsszesLower
                // This is incremented only after both maps are set, so recomposed readers already
                // get the new words.
                nyelvverzio.intValue++

            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
        }


        fun szava(szo0: String, nyelv: Int): String {
            var nyelvi = nyelv
            try {
                // itt csak az ékezetes szöveget használom!!!!!!
                var szo = szo0

                if (szo == "") return ""

                if (nyelvi == 0) return szava(szo)              // nyelvi=0, ezt vmi stringgel meghívva az alapérték lesz
                if (nyelvi == 1 && aktnyelv == 1) return szava(szo)
                if (nyelvi == 2 && aktnyelv == 2) return szava(szo)
                if (nyelvi == 3 && aktnyelv == 3) return szava(szo)
                // The nyelvi codes do not match aktnyelv one to one: nyelvi 5 pairs with aktnyelv
                // 4 and nyelvi 10 with aktnyelv 5. Only a matching pair answers from the loaded
                // map.
                if (nyelvi == 5 && aktnyelv == 4) return szava(szo)
                if (nyelvi == 10 && aktnyelv == 5) return szava(szo)
                // Hungarian without custom fields is returned as given.
                if (vanecustom == 0 && nyelvi == 1) return szo0

                val db: SQLiteDatabase
                var kettospont = false
                // Only one trailing colon is removed and later restored. For example, "Mentés:" is
                // looked up as "Mentés" and returned with ":".
                if (szo.endsWith(":")) {  // itt kettőspont nélküli szót kell, ha kettősponttal van akkor elkerjük és hozzáadjuk
                    szo = szo.substring(0, szo.length - 1)
                    kettospont = true
                }

                // Any code not listed, including 2, reads the angol column.
                val nyelv = when (nyelvi) {
                    1 -> "magyar"
                    3 -> "nemet"
                    5 -> "roman"
                    10 -> "francia"
                    else -> "angol"
                }

                val dbFile = File(context.filesDir, "lang.fru")
                if (dbFile.exists()) {
                    db = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
                    try {
                        // If several rows match, the last one wins. If none match, the text stays
                        // unchanged.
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

                // The exact key is tried first, then a case-insensitive lookup through szavak2.
                if (szo in szavakS) return szavakS[szo] + koldval

                if (szavak2S!= null) if (szo.lowercase() in szavak2S) return szavak2S[szo.lowercase()] + koldval

                return  "$szo$koldval"

            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
                return szo
            }
        }

        /**
         * Each row goes into exactly one map, by priority: termekkiszereles_id, then termek_id,
         * then kategoria_id. Rows with none of these are skipped. Several rows for the same id are
         * kept in query order.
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
                        // An empty start or end date means the whole year, from 1.1 to 12.31.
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

                        ido.fix_ar = ertekd(c, "fix_ar")
                        ido.szazalekos = ertekd(c, "szazalekos")
                        ido.osszeg = ertekd(c, "osszeg")

                        ido.nap = adatbazis.mezo(c, "nap")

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
         * An empty field returns null, so a missing value stays distinct from 0. A non-numeric
         * value throws, which aborts idoszakosfeltolt and leaves its previous maps in place.
         */
        fun ertekd(c: Cursor, mezo:String): Double?{
            return when (adatbazis.mezo(c, mezo)) {
                "" -> null
                else -> adatbazis.mezo(c, mezo).toDouble()
            }
        }
    }

}
