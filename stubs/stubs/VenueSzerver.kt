// Stand-in for the local venue server "FruitServer" (http://<setting serverip>:4546): adminlekerdezes,
// adminiras, idozitettaktival, termekvissza, termekvisszamentes, unregister. It does the real work on its
// own MariaDB (Debian's mariadbd, started here on a private data dir and a free port, stopped by close()):
// the SQL the app sends runs there, one database session per munkamenet. The app always calls port 4546,
// so a test sets serverip = "127.0.0.1" and apikey to the key given here.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.sql.Connection
import java.sql.Statement
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * [tablak]: the app's tables in order, each with its columns as (name, type) pairs, first column the
 * primary key (a test can read them from the app's SQLite with PRAGMA table_info after App.sqlitecheck).
 * Each becomes a server table without `syncfel`, plus `modo` and `syncido`; `settings` always has the
 * server's own form, keyed by (gep_id, var).
 */
class VenueSzerver(
    val apikey: String,
    tablak: Map<String, List<Pair<String, String>>> = emptyMap(),
    port: Int = 4546
) : AutoCloseable {
    private val mappa = Files.createTempDirectory("venueszerver").toFile()
    private val dbport = ServerSocket(0).use { it.localPort }
    private val mariadb: Process
    private val driver = org.mariadb.jdbc.Driver()
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val munkamenetek = ConcurrentHashMap<String, Connection>()
    private val szalak = Executors.newCachedThreadPool { r -> Thread(r, "venueszerver").apply { isDaemon = true } }
    private val szerver: HttpServer
    private val leallito = Thread { leallit() }

    /** The paths asked, in order. */
    val keresek = CopyOnWriteArrayList<String>()
    /** The machine ids that unregistered. */
    val leiratkozottak = CopyOnWriteArrayList<Long>()

    init {
        val bin = listOf("/usr/sbin/mariadbd", "/usr/bin/mariadbd", "/usr/sbin/mysqld").firstOrNull { File(it).canExecute() }
            ?: throw IllegalStateException("mariadbd not found (apt-get install mariadb-server)")
        File(mappa, "data").mkdirs()
        // This database runs without privilege checks (--skip-grant-tables), so the password-less
        // root login in kapcsolat is accepted, unlike a default MariaDB server. An empty
        // --sql-mode drops the strict mode that current MariaDB enables by default, and the
        // connector's jdbcCompliantTruncation=false keeps it from adding that mode per session. As
        // a result, too-long or invalid values are adjusted with a warning instead of failing the
        // statement. With innodb-flush-log-at-trx-commit 0, commits are not flushed to disk at
        // each transaction as with the default 1, so a crash can lose the last second of writes.
        mariadb = ProcessBuilder(bin, "--no-defaults", "--datadir=$mappa/data", "--socket=$mappa/s.sock",
            "--pid-file=$mappa/m.pid", "--log-error=$mappa/hiba.log", "--tmpdir=$mappa",
            "--port=$dbport", "--bind-address=127.0.0.1", "--skip-name-resolve", "--skip-grant-tables",
            "--user=" + System.getProperty("user.name"), "--sql-mode=",
            "--character-set-server=utf8mb4", "--collation-server=utf8mb4_unicode_ci",
            "--innodb-buffer-pool-size=32M", "--innodb-log-file-size=8M", "--innodb-flush-log-at-trx-commit=0")
            .redirectErrorStream(true).redirectOutput(File(mappa, "ki.log")).start()
        Runtime.getRuntime().addShutdownHook(leallito)
        try {
            val hatar = System.currentTimeMillis() + 60000
            while (true) {
                try { kapcsolat("").close(); break } catch (e: Exception) {
                    if (!mariadb.isAlive || System.currentTimeMillis() > hatar)
                        throw IllegalStateException("mariadbd did not start: " + File(mappa, "hiba.log").let { if (it.exists()) it.readText().takeLast(2000) else "" }, e)
                    Thread.sleep(100)
                }
            }
            kapcsolat("").use { it.createStatement().execute("CREATE DATABASE fruit CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci") }
            kapcsolat().use { k ->
                val st = k.createStatement()
                val syncido = "`syncido` TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6)"
                st.execute("CREATE TABLE `settings` (`gep_id` INT NOT NULL, `var` VARCHAR(50) NOT NULL, `value` LONGTEXT, `modo` VARCHAR(10), $syncido, PRIMARY KEY (`gep_id`, `var`))")
                for ((nev, oszlopok) in tablak) {
                    val mezok = oszlopok.filter { it.first != "syncfel" && it.first != "modo" && it.first != "syncido" }
                    if (nev == "settings" || mezok.isEmpty()) continue
                    st.execute("CREATE TABLE `$nev` (" + mezok.mapIndexed { i, (o, t) ->
                        "`$o` " + t.ifBlank { "TEXT" } + if (i == 0) " PRIMARY KEY" else " NULL"
                    }.joinToString(", ") + ", `modo` VARCHAR(10), $syncido)")
                }
                st.execute("CREATE TABLE `termekvissza` (`munkanapid` BIGINT NOT NULL, `termekid` BIGINT NOT NULL, `termeknev` VARCHAR(255), `maxdarab` INT, PRIMARY KEY (`munkanapid`, `termekid`))")
            }
            szerver = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        } catch (e: Exception) {
            leallit()
            Runtime.getRuntime().removeShutdownHook(leallito)
            throw e
        }
        szerver.executor = szalak
        szerver.createContext("/") { ex -> kezel(ex) }
        szerver.start()
    }

    /** A new connection to the server's database ("" = none chosen), auto-commit on. */
    private fun kapcsolat(db: String = "fruit"): Connection =
        driver.connect("jdbc:mariadb://127.0.0.1:$dbport/$db?user=root&jdbcCompliantTruncation=false", Properties())
            ?: throw IllegalStateException("no connection")

    private fun kezel(ex: HttpExchange) {
        try {
            val ut = ex.requestURI.path
            keresek.add(ut)
            val torzs = String(ex.requestBody.readAllBytes(), Charsets.UTF_8)
            val resz = ut.trim('/').split('/')
            // termekvissza and unregister are called without a key
            if (resz[0] in setOf("adminlekerdezes", "adminiras", "idozitettaktival") && ex.requestHeaders.getFirst("apikey") != apikey)
                return valasz(ex, 401, """{"hiba":"apikey"}""")
            when (resz[0]) {
                "adminlekerdezes" -> valasz(ex, 200, adminlekerdezes(JsonParser.parseString(torzs).asJsonObject))
                "adminiras" -> try {
                    adminiras(JsonParser.parseString(torzs).asJsonObject)
                    valasz(ex, 200, "{}")
                } catch (e: Exception) {
                    valasz(ex, 500, gson.toJson(mapOf("hiba" to e.message)))
                }
                "idozitettaktival" -> valasz(ex, 200, """{"aktivalt":[]}""")
                "termekvissza" -> valasz(ex, 200, gson.toJson(termekvissza()))
                "termekvisszamentes" -> {
                    termekvisszamentes(JsonParser.parseString(torzs).asJsonObject)
                    valasz(ex, 200, "1")
                }
                "unregister" -> {
                    val gepid = resz.getOrNull(1)?.toLongOrNull() ?: return valasz(ex, 404, "")
                    vegrehajt("DELETE FROM `settings` WHERE `gep_id` = ?", gepid)
                    leiratkozottak.add(gepid)
                    valasz(ex, 200, "1")
                }
                else -> valasz(ex, 404, "")
            }
        } catch (e: Exception) {
            valasz(ex, 500, gson.toJson(mapOf("hiba" to e.toString())))
        }
    }

    private fun valasz(ex: HttpExchange, kod: Int, szoveg: String) {
        val b = szoveg.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(kod, if (b.isEmpty()) -1 else b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    /** {munkamenet, utasitasok:[{sql, lekerdezes}], vege} -> {eredmenyek, hiba}: one result list per statement. */
    private fun adminlekerdezes(k: JsonObject): String {
        val munkamenet = k.get("munkamenet")?.takeUnless { it.isJsonNull }?.asString ?: ""
        val utasitasok = k.get("utasitasok")?.takeUnless { it.isJsonNull }?.asJsonArray ?: JsonArray()
        val vege = k.get("vege")?.takeUnless { it.isJsonNull }?.asBoolean ?: true
        val kapcs = if (utasitasok.isEmpty) munkamenetek[munkamenet] else munkamenetek.computeIfAbsent(munkamenet) { kapcsolat() }
        try {
            if (kapcs == null) return gson.toJson(mapOf("eredmenyek" to emptyList<Any>(), "hiba" to null))
            synchronized(kapcs) {
                val eredmenyek = ArrayList<List<Map<String, String?>>>()
                kapcs.createStatement().use { st ->
                    for (u in utasitasok) eredmenyek.add(futtat(st, u.asJsonObject.get("sql").asString))
                }
                return gson.toJson(mapOf("eredmenyek" to eredmenyek, "hiba" to null))
            }
        } catch (e: Exception) {
            return gson.toJson(mapOf("eredmenyek" to null, "hiba" to (e.message ?: e.toString())))
        } finally {
            if (vege) munkamenetek.remove(munkamenet)?.close()
        }
    }

    private fun futtat(st: Statement, sql: String): List<Map<String, String?>> =
        if (st.execute(sql)) sorok(st.resultSet) else emptyList()

    private fun sorok(rs: java.sql.ResultSet): List<Map<String, String?>> = rs.use {
        val md = rs.metaData
        val lista = ArrayList<Map<String, String?>>()
        while (rs.next()) lista.add((1..md.columnCount).associateTo(LinkedHashMap()) { md.getColumnLabel(it) to rs.getString(it) })
        lista
    }

    /** {utasitasok:[{sql with @pN, parameterek}]}: all in one transaction, @pN bound as parameters. */
    private fun adminiras(k: JsonObject) {
        kapcsolat().use { kapcs ->
            kapcs.autoCommit = false
            try {
                for (u in k.getAsJsonArray("utasitasok")) {
                    val o = u.asJsonObject
                    val p = o.get("parameterek")?.takeUnless { it.isJsonNull }?.asJsonArray ?: JsonArray()
                    val sorrend = ArrayList<Int>()
                    val sql = Regex("@p(\\d+)").replace(o.get("sql").asString) { sorrend.add(it.groupValues[1].toInt()); "?" }
                    kapcs.prepareStatement(sql).use { ps ->
                        sorrend.forEachIndexed { i, n ->
                            val e = p.get(n)
                            ps.setString(i + 1, if (e.isJsonNull) null else e.asString)
                        }
                        ps.execute()
                    }
                }
                kapcs.commit()
            } catch (e: Exception) {
                kapcs.rollback()
                throw e
            }
        }
    }

    /** The latest saved work day's products, each with its count left: maxdarab less what that day's orders sold. */
    private fun termekvissza(): List<Map<String, Long>> {
        val eladott = if (lekerdez("SELECT COUNT(*) AS n FROM information_schema.tables WHERE table_schema = 'fruit' AND table_name IN ('rendeles', 'asztal_rendeles')")[0]["n"] == "2")
            "IFNULL((SELECT SUM(CEIL(r.termek_db)) FROM rendeles r JOIN asztal_rendeles a ON a.asztalrendelesid = r.asztal_rendeles_id " +
                "WHERE a.munkanap_id = v.munkanapid AND r.termek_id = v.termekid AND (r.storno_id IS NULL OR r.storno_id = '' OR r.storno_id = 0)), 0)"
        else "0"
        return lekerdez("SELECT v.termekid, GREATEST(0, v.maxdarab - $eladott) AS termekvisszadarab FROM termekvissza v " +
            "WHERE v.munkanapid = (SELECT MAX(munkanapid) FROM termekvissza)")
            .map { mapOf("termekid" to it["termekid"]!!.toLong(), "termekvisszadarab" to it["termekvisszadarab"]!!.toDouble().toLong()) }
    }

    /** {munkanapid, visszatermeklist:[{termekid, termeknev, maxdarab}]}: the work day's list is replaced. */
    private fun termekvisszamentes(k: JsonObject) {
        val munkanapid = k.get("munkanapid").asLong
        kapcsolat().use { kapcs ->
            kapcs.autoCommit = false
            kapcs.prepareStatement("DELETE FROM termekvissza WHERE munkanapid = ?").use { it.setLong(1, munkanapid); it.execute() }
            kapcs.prepareStatement("INSERT INTO termekvissza (munkanapid, termekid, termeknev, maxdarab) VALUES (?, ?, ?, ?)").use { ps ->
                for (e in k.getAsJsonArray("visszatermeklist")) {
                    val o = e.asJsonObject
                    ps.setLong(1, munkanapid)
                    ps.setLong(2, o.get("termekid").asLong)
                    ps.setString(3, o.get("termeknev")?.takeUnless { it.isJsonNull }?.asString)
                    ps.setInt(4, o.get("maxdarab").asInt)
                    ps.execute()
                }
            }
            kapcs.commit()
        }
    }

    /** For tests: a query on the server's database; every value as a string or null. */
    fun lekerdez(sql: String, vararg parameterek: Any?): List<Map<String, String?>> = kapcsolat().use { k ->
        k.prepareStatement(sql).use { ps ->
            parameterek.forEachIndexed { i, p -> ps.setObject(i + 1, p) }
            sorok(ps.executeQuery())
        }
    }

    /** For tests: a write on the server's database; the count of rows touched. */
    fun vegrehajt(sql: String, vararg parameterek: Any?): Int = kapcsolat().use { k ->
        k.prepareStatement(sql).use { ps ->
            parameterek.forEachIndexed { i, p -> ps.setObject(i + 1, p) }
            ps.executeUpdate()
        }
    }

    private fun leallit() {
        for (k in munkamenetek.values) try { k.close() } catch (e: Exception) {}
        munkamenetek.clear()
        mariadb.destroy()
        if (!mariadb.waitFor(20, TimeUnit.SECONDS)) mariadb.destroyForcibly().waitFor()
        mappa.deleteRecursively()
    }

    override fun close() {
        szerver.stop(0)
        szalak.shutdownNow()
        leallit()
        try { Runtime.getRuntime().removeShutdownHook(leallito) } catch (e: IllegalStateException) {}
    }
}
