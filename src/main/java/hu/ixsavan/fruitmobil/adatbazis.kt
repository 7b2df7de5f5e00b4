/*
 * Opens one lazily created helper over etterem.db and provides static query helpers. Writes bind
 * typed parameters to a compiled statement, while reads pass parameters to rawQuery as strings.
 * ExecuteReaderCache keeps query results in memory; cacheurit clears the cache and bumps a version
 * counter, so results read before the clear are not stored afterwards. kapcsolat needs App.context
 * to be set.
 */
package hu.ixsavan.fruitmobil

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement

class adatbazis private constructor(context: Context) :
    SQLiteOpenHelper(context, adatbazisnev, null, 1) {

    companion object {
        const val adatbazisnev = "etterem.db"
        private var peldany: adatbazis? = null
        /**
         * Synchronized so only one helper is ever created; each call returns the helper's writable
         * database.
         */
        @Synchronized fun kapcsolat(): SQLiteDatabase {
            if (peldany == null) peldany = adatbazis(App.context)
            return peldany!!.writableDatabase
        }
        fun ExecuteNonQuery(DB2: SQLiteDatabase, sqll: String, vararg parameterek: Any?): Int {
            val st = DB2.compileStatement(sqll)
            // Returns the number of affected rows; the statement is closed even when binding or
            // execution throws.
            try { kotes(st, parameterek); return st.executeUpdateDelete() } finally { st.close() }
        }
        /**
         * Returns the first column of the first row, or null when there is no row or the value is
         * SQL NULL.
         */
        fun ExecuteScalar(DB2: SQLiteDatabase, sqll: String, vararg parameterek: Any?): String? {
            DB2.rawQuery(sqll, szovegparameterek(parameterek)).use { v ->
                return if (v.moveToFirst() && !v.isNull(0)) v.getString(0) else null
            }
        }
        fun ExecuteScalarLong(DB2: SQLiteDatabase, sqll: String, vararg parameterek: Any?): Long {
            val s = ExecuteScalar(DB2, sqll, *parameterek)
            if (s == null || s == "") return 0L
            return s.toDouble().toLong()
        }
        /**
         * The caller must close the returned cursor.
         */
        fun ExecuteReader(DB2: SQLiteDatabase, sqll: String, vararg parameterek: Any?): Cursor =
            DB2.rawQuery(sqll, szovegparameterek(parameterek))
        // Reteszelt, hogy egy párhuzamosan íródó statikus cache árva bejegyzése ne maradjon
        @Synchronized fun cacheurit() {
            cache.clear()
            // Any ExecuteReaderCache call that captured the old version will not store its result.
            cacheverzio++
        }
        // Lekérdezés eredménye memóriában cache-elve (SQL + paraméterek kulcson); csak akkor
        // kerül a cache-be, ha közben nem ürítették.
        fun ExecuteReaderCache(DB2: SQLiteDatabase, sqll: String, vararg parameterek: Any?): Cursor {
            val kulcs = sqll + "\u0000" + parameterek.joinToString("\u0001") { it?.toString() ?: "\u0002" }
            val vver: Long
            // Only the lookup and version capture hold the lock; the query itself runs unlocked.
            synchronized(this) {
                cache[kulcs]?.let { return matrix(it) }
                vver = cacheverzio
            }
            val b = DB2.rawQuery(sqll, szovegparameterek(parameterek)).use { c ->
                val os = c.columnNames
                val sorok = ArrayList<Array<Any?>>()
                while (c.moveToNext()) {
                    sorok.add(Array<Any?>(c.columnCount) { i ->
                        when (c.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> null
                            Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                            Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                            Cursor.FIELD_TYPE_BLOB -> c.getBlob(i)
                            else -> c.getString(i)
                        }
                    })
                }
                cachebejegyzes(os, sorok)
            }
            // If cacheurit ran in the meantime, the result is returned but not cached.
            synchronized(this) { if (vver == cacheverzio) cache[kulcs] = b }
            return matrix(b)
        }
        private fun matrix(b: cachebejegyzes): Cursor {
            // Each call gets a new cursor over the shared row arrays.
            val m = MatrixCursor(b.oszlopok, b.sorok.size)
            for (sor in b.sorok) m.addRow(sor)
            return m
        }
        private class cachebejegyzes(val oszlopok: Array<String>, val sorok: List<Array<Any?>>)
        private val cache = HashMap<String, cachebejegyzes>()
        var cacheverzio = 0L
            private set
        fun mezo(c: Cursor, mezonev: String): String {
            val i = c.getColumnIndex(mezonev)
            // A missing column or NULL both give "".
            if (i < 0 || c.isNull(i)) return ""
            return c.getString(i)
        }
        private fun kotes(st: SQLiteStatement, parameterek: Array<out Any?>) {
            // Bind indexes are 1-based; Int and Float are widened, and other objects are bound as
            // toString text.
            for (i in parameterek.indices) {
                val v = parameterek[i]
                when (v) {
                    null -> st.bindNull(i + 1)
                    is Long -> st.bindLong(i + 1, v)
                    is Int -> st.bindLong(i + 1, v.toLong())
                    is Double -> st.bindDouble(i + 1, v)
                    is Float -> st.bindDouble(i + 1, v.toDouble())
                    else -> st.bindString(i + 1, v.toString())
                }
            }
        }
        private fun szovegparameterek(parameterek: Array<out Any?>): Array<String?>? =
            if (parameterek.isEmpty()) null else Array(parameterek.size) { parameterek[it]?.toString() }
    }

    /**
     * Empty: no schema is created or migrated here.
     */
    override fun onCreate(db: SQLiteDatabase) { }
    override fun onUpgrade(db: SQLiteDatabase, regi: Int, uj: Int) { }
}
