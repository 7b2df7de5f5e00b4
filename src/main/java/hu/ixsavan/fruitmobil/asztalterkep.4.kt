package hu.ixsavan.fruitmobil

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class asztalterkep : FruitForm() {

    private val asztalok = mutableStateListOf<asztaltypealap>()

    private fun mentes_Click() {
        try {
            var kellmentes = false
            for(rekord in asztalok) {
                if(rekord.kellment == 1) {
                    kellmentes = true
                    break
                }
            }
            // With nothing changed, edit mode is left without opening a transaction.
            if(!kellmentes) {
                asztalterkepszerkesztes_Click()
                return
            }
            val adatb = adatbazis.kapcsolat()
            adatb.beginTransaction()
            try {
                var maxid = 0L
                for (rekord in asztalok) {
                    if (rekord.kellment == 1) {
                        // A new table that was also marked for deletion never reached the
                        // database, so it is skipped instead of being inserted as inactive.
                        if (rekord.asztalid != -1L || rekord.torlendo != 1) {
                            // Any non-zero flag is stored as 1 and zero as NULL.
                            val atulkeres: Int? = if (rekord.atulkeres == 0) null else 1
                            // An empty permission list is stored as NULL rather than as an empty
                            // string.
                            val jogszintek: String? = if (rekord.jogszintek == "") null else rekord.jogszintek
                            // Deleted tables are kept as rows with valid = 0 rather than removed.
                            val aktiv = if (rekord.torlendo == 1) 0 else 1
                            if (rekord.asztalid == -1L) {
                                // The highest id is read once, inside the transaction, and then
                                // incremented per insert, so several new tables get consecutive
                                // ids.
                                if(maxid == 0L) {
                                    maxid = globals.maxid("asztal", adatb)
                                }
                                maxid++
                                adatbazis.ExecuteNonQuery(
                                    adatb, "INSERT INTO asztal (asztalid, nev, szek, alakzat, posx, posy, meretx, meretz, emelet, valid, gep_id, avip_id, jogszintek, atulkeres, nincsszerviz) VALUES  (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                    maxid,
                                    App.ekezetconvert_vissza(rekord.nev),
                                    rekord.szekszam,
                                    rekord.alakzat,
                                    rekord.posx + 5,
                                    rekord.posy + 68,
                                    rekord.meretx,
                                    rekord.meretz,
                                    rekord.emelet,
                                    aktiv,
                                    App.gepid,
                                    rekord.avip_id,
                                    jogszintek,
                                    atulkeres,
                                    rekord.nincsszerviz
                                )
                            } else {
                                // The CASE maps syncfel 1 to 2 and 3 to 4, and leaves 2, 4 and
                                // NULL unchanged. The same +5 and +68 offsets are applied here as
                                // on insert.
                                adatbazis.ExecuteNonQuery(
                                    adatb,
                                    "UPDATE asztal SET syncfel =  CASE WHEN syncfel = 2 THEN 2 WHEN syncfel is null  THEN  null WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END,  nincsszerviz=?, atulkeres=?, nev = ?, szek = ?, alakzat = ?,valid = ?, posx = ?, posy = ?, meretx  = ?, meretz = ?, avip_id = ?, jogszintek=? WHERE  asztalid = " + rekord.asztalid,
                                    rekord.nincsszerviz,
                                    atulkeres,
                                    App.ekezetconvert_vissza(rekord.nev),
                                    rekord.szekszam,
                                    rekord.alakzat,
                                    aktiv,
                                    rekord.posx + 5,
                                    rekord.posy + 68,
                                    rekord.meretx,
                                    rekord.meretz,
                                    rekord.avip_id,
                                    jogszintek
                                )
                            }
                        }
                    }
                }
                adatb.setTransactionSuccessful()
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
                App.uzenet(this@asztalterkep, App.szava("Sikertelen mentés!"), null)
                // Returning here skips leaving edit mode, so the unsaved changes stay on screen.
                // The finally block still ends the transaction, which rolls it back because it was
                // never marked successful.
                return
            } finally {
                adatb.endTransaction()
            }
            asztalterkepszerkesztes_Click()
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    class emelettype(var emeletid: Int, var emeletnev: String)

    private val emeletek = mutableStateListOf<Int>()
    private var emeletablak by mutableStateOf(false)
    private val emeletlista = mutableStateListOf<emelettype>()
    private var emeletkijelolt by mutableIntStateOf(0)
    private var emeletnevmezo by mutableStateOf("")
    private var asztalosemeletek = ArrayList<Int>()

    internal fun emelszerk_Click() {
        if(jogos.asztalterkep == 0 || emeletablak) {
            return
        }
        try {
            emeletlista.clear()
            // With no tables, at least one floor is listed.
            val maxemelet = emeletek.maxOrNull() ?: 1
            val emeletszovegek = App.beallitasok?.ertek("emeletnevek") ?: ""
            val emeletszovegsor = if(emeletszovegek.trim() == "") ArrayList<String>() else emeletszovegek.split(',')
            // The list covers both the highest floor in use and every configured name. For
            // example, floors up to 3 and 5 names give 5 entries.
            val max = maxOf(maxemelet,  emeletszovegsor.size)
            for (i in 1..max) {
                emeletlista.add(emelettype(i, emeletnev(i)))
            }
            // Only tables not marked for deletion count as occupying a floor.
            asztalosemeletek = ArrayList(asztalok.filter { it.torlendo == 0 }.map { it.emelet }.distinct())
            // If the current floor is not listed, this is -1 and the name field stays empty.
            emeletkijelolt = emeletlista.indexOfFirst{it.emeletid == aktemelet}
            emeletnevmezo = emeletlista.getOrNull(emeletkijelolt)?.emeletnev ?: ""
            emeletablak = true
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    internal fun emeletgrid_Click(i: Int) {
        emeletkijelolt = i
        emeletnevmezo = emeletlista.getOrNull(i)?.emeletnev ?: ""
    }

    // Only a floor above every floor that still has tables can be removed
    private fun emelettorolheto(): Boolean {
        val rekord = emeletlista.getOrNull(emeletkijelolt) ?: return false
        // At least one floor must always remain.
        if(emeletlista.size <= 1) {
            return false
        }
        return asztalosemeletek.all { it < rekord.emeletid }
    }

    internal fun emeletuj_Click() {
        // Floor ids stay contiguous from 1, so the new one gets size + 1.
        emeletlista.add(emelettype(emeletlista.size + 1, App.szava("Új emelet")))
        emeletgrid_Click(emeletlista.size - 1)
    }

    internal fun emelettorles_Click() {
        if(!emelettorolheto()) {
            return
        }
        val index = emeletkijelolt
        emeletlista.removeAt(index)
        // Renumbering cannot move any table, because only floors above every occupied floor can be
        // removed.
        for ((i, rekord) in emeletlista.withIndex()) {
            rekord.emeletid = i + 1
        }
        // The next floor is selected, or the new last one when the last was removed.
        emeletgrid_Click(if(index >= emeletlista.size) emeletlista.size - 1 else index)
    }

    internal fun emeletokgomb_Click() {
        for ((i, rekord) in emeletlista.withIndex()) {
            // A blank name blocks saving, and that row is selected instead.
            if(rekord.emeletnev.trim() == "") {
                emeletgrid_Click(i)
                return
            }
        }
        try {
            val beallitasok = App.beallitasok?: return
            val ertek = emeletlista.joinToString(",") { it.emeletnev }
            val adatb = adatbazis.kapcsolat()
            // The row is updated if it exists and inserted otherwise. Both paths set modo = 2.
            val var_id_kell = adatbazis.ExecuteReader(adatb, "SELECT var FROM settings WHERE var = 'emeletnevek'").use {
                it.moveToFirst()
            }
            if(var_id_kell) {
                adatbazis.ExecuteNonQuery(adatb, "UPDATE settings SET modo = 2, value = ? WHERE var = 'emeletnevek'", App.ekezetconvert_vissza(ertek))
            } else {
                adatbazis.ExecuteNonQuery(adatb, "INSERT INTO settings (var, value, modo) VALUES ('emeletnevek', ?, 2)", App.ekezetconvert_vissza(ertek))
            }
            // The in-memory settings are updated too, so reopening the dialog reads the new names.
            beallitasok["emeletnevek"] = ertek
            emeletablak = false
            emeletfeltolt()
            valtozas++
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    class listaasztal(val asztalid: Long, val nev: String, val status: Int, val asztalrendelesid: Long?)

    private val statusok = HashMap<Long, Pair<Int, Long?>>()
    private val virtualisok = mutableStateListOf<listaasztal>()

    fun asztalstatus() {
        asztalfeltolt()
    }

    private fun listaasztalok(): List<listaasztal> {
        val kulcsszavak = globals.ekezetcsere(keresoszoveg).lowercase().trim()
        // A search spans all floors. Otherwise only the current floor is shown.
        return (if(!kereses) {
            asztalok.filter { it.emelet == aktemelet }
        } else {
            asztalok.filter {
                kulcsszavak == "" || globals.ekezetcsere(it.nev).lowercase().contains(kulcsszavak)
            }
        }.map {
            val status = statusok.get(it.asztalid)
            // Tables without a status entry show status 0 and no order id.
            listaasztal(it.asztalid, it.nev, status?.first ?: 0, status?.second)
        } + virtualisok.filter {
            !kereses || kulcsszavak == "" || globals.ekezetcsere(it.nev).lowercase().contains(kulcsszavak)
        })
    }

    internal fun asztalbelep(asztalid: Long, asztalrendelesid: Long?) {
        try {
            // A negative id marks a virtual entry. It opens by order id, or does nothing if there
            // is none.
            if(asztalid < 0) {
                if(asztalrendelesid != null) {
                    termekfelutes.megnyit(this, asztalrendelesid, 0L, valodiasztal = 0, atulkeres = 1, jogcaf = 1)
                }
                return
            }

            var jogszintek = ""
            var nincsszerviz = 0
            val avip_id = adatbazis.ExecuteReader(
                    adatbazis.kapcsolat(),
                    "SELECT IFNULL(asztal.jogszintek, '') as jogszintek, IFNULL(asztal.nincsszerviz, 0) as nincsszerviz, asztal.avip_id as avip_id FROM asztal WHERE asztal.asztalid = ?",
                    asztalid
            ).use {
                if (it.moveToFirst()) {
                    jogszintek = adatbazis.mezo(it, "jogszintek")
                    nincsszerviz = egesz(adatbazis.mezo(it, "nincsszerviz"), 0)
                    // The value is parsed as a double first, so a text like "5.0" still yields 5.
                    adatbazis.mezo(it, "avip_id",).toDoubleOrNull()?.toLong()
                } else {
                    null
                }
            }

            vippinellenorzes(avip_id) {
                // A null result aborts opening the table.
                val jogcafok = asztaljogellenorzes(jogszintek) ?: return@vippinellenorzes
                termekfelutes.megnyit(this, -1L, asztalid, nincsszerviz, jogcafok[0], jogcafok[1])
            }
        } catch(e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

}
