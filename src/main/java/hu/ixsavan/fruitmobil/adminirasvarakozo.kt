package hu.ixsavan.fruitmobil

import com.google.gson.Gson
import java.io.File

/**
 * A stornó-utasítások fájlba mentése és háttérszálon történő újraküldése,
 * amíg a FruitServer el nem fogadja őket.
 */
object adminirasvarakozo
{
    private val gson = Gson()

    private val mappa: File get()
    {
        val dir = File(App.context.filesDir, "adminiras")
        dir.mkdirs()
        return dir
    }

    @Synchronized
    fun ment(asztalrendelesid: Long, utasitasok: List<szamlastornomunka.utasitas>)
    {
        val koteg = kotegjson(asztalrendelesid, utasitasok.map { utasitasjson(it.sql, it.parameterek) })
        File(mappa, "storno_${asztalrendelesid}_${System.currentTimeMillis()}.json").writeText(gson.toJson(koteg), Charsets.UTF_8)
        indit()
    }

    /** Van-e még el nem küldött köteg az adott asztalrendeléshez. */
    @Synchronized
    fun fuggo(asztalrendelesid: Long): Boolean
    {
        return mappa.listFiles()?.any { it.name.startsWith("storno_${asztalrendelesid}_") } ?: false
    }

    @Volatile private var fut = false

    @Synchronized
    fun indit()
    {
        if (fut) return
        if (mappa.listFiles()?.isEmpty() ?: true) return
        fut = true
        Thread({
            var kesz = false
            try {
                while (true) {
                    probal()
                    // Checked and cleared under the lock, so a save in between starts a new thread.
                    kesz = synchronized(adminirasvarakozo) { (mappa.listFiles()?.isEmpty() ?: true).also { if (it) fut = false } }
                    if (kesz) break
                    Thread.sleep(60000)
                }
            }
            catch (e: Exception) {
                globals.hiba("${e.message}${globals.stacktrace(e)}")
            }
            finally {
                if (!kesz) fut = false
            }
        }, "adminirasvarakozo").start()
    }

    private fun probal()
    {
        // Név szerint rendezve: egy rendelés kötegei mentési sorrendben mennek; az első hibánál leáll.
        for (f in mappa.listFiles()?.sortedBy { it.name } ?: return) {
            try {
                val koteg = gson.fromJson(f.readText(Charsets.UTF_8), kotegjson::class.java)
                adminiras.kuld(koteg.utasitasok.map { szamlastornomunka.utasitas(it.sql, it.parameterek) })
                f.delete()
            }
            catch (e: Exception) {
                globals.hiba("adminirasvarakozo: ${e.message}")
                break
            }
        }
    }

    private class kotegjson(val asztalrendelesid: Long, val utasitasok: List<utasitasjson>)

    private class utasitasjson(val sql: String, val parameterek: List<String?>)
}
