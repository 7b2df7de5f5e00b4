package hu.ixsavan.fruitmobil

import android.app.Application
import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import java.util.Calendar
import java.util.HashMap

class App : Application()
{
    companion object
    {
        var alappenzkerek = 0
        lateinit var modositok: Map<Long, appmodositokgridtype>

        var beallitasok : FruitBeallitas? = null
        var pultonkentiszerviz: MutableMap<Long, Double> = HashMap()

        @JvmStatic
        fun modositokbetolt()
        {
            try {
                val cache = hashMapOf<Long, appmodositokgridtype>()
                // IFNULL turns null numeric columns into 0 so the parsing below does not fail.
                // Rows with a null name are skipped.
                adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT modositoid, modosito_nev, IFNULL(felar, 0) as felar, IFNULL(modosito_tipus, 0) as modosito_tipus, IFNULL(modosito_mennyiseg, 0) as modosito_mennyiseg  FROM modositok WHERE modosito_nev is not null").use {
                    while (it.moveToNext()) {
                        val rec = appmodositokgridtype()
                        // Values arrive as text and are parsed through Double, so "5.0" is
                        // accepted. The fraction is truncated.
                        rec.modositoid = adatbazis.mezo(it, "modositoid").toDouble().toLong()
                        rec.modosito_tipus = adatbazis.mezo(it, "modosito_tipus").toDouble().toInt()
                        rec.modosito_mennyiseg = adatbazis.mezo(it, "modosito_mennyiseg").toDouble()
                        rec.modosito_nev = ekezetconvert(adatbazis.mezo(it, "modosito_nev"))
                        val felar = adatbazis.mezo(it, "felar").toDouble()
                        rec.modosito_teljesar_total = felar
                        // When beallitasok is null, the comparison is false, so the else branch
                        // runs with a zero fee and the price is just felar rounded. Example: felar
                        // 1100, szervizdij 10, alappenzkerek 0 gives 1100 / 1.1 = 1000.
                        if(beallitasok?.forditottszerviz == 0) rec.modosito_teljesar_forditott_szerviz = felar
                        else rec.modosito_teljesar_forditott_szerviz = Math.Round(felar / (1 + (beallitasok?.szervizdij?:0.0) / 100), alappenzkerek, MidpointRounding.AwayFromZero)
                        // If two rows share an id, the later row overwrites the earlier one.
                        cache[rec.modositoid] = rec
                    }
                }
                // The field is replaced only after every row has loaded, so readers never see a
                // half-filled map. If loading fails, the previous map stays in place, or the
                // lateinit field stays unset on the first call.
                modositok = cache
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
        }

        @JvmStatic
        fun pultszervizdij(helyszinid:Long): Double {
            // A per-location value takes precedence over the global setting. A comma decimal
            // separator is accepted, and unparsable text yields 0.0.
            pultonkentiszerviz[helyszinid]?.let { return it }
            beallitasok?.ertek("szervizdij")?.let { return it.trim().replace(',', '.').toDoubleOrNull()?: 0.0 }
            return 0.0
        }

        fun curperc() : Int {
            val calendar = Calendar.getInstance()
            // Minutes since local midnight, 0..1439. For example, 13:45 gives 825.
            return calendar[Calendar.HOUR_OF_DAY] * 60 + calendar[Calendar.MINUTE]
        }

        @JvmStatic
        fun gettablak(): Array<String> {
            // A new array is built on every call.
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

    }
}
