/*
 * Adapts an SQLiteDatabase to adatforras, running statements directly and returning each query row
 * as a map from column name to text.
 */
package hu.ixsavan.fruitmobil

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class sqliteforras(private val DB:SQLiteDatabase):adatforras() {
    override val mysql:Boolean
        get() = false

    override fun exec(sql:String) {
        DB.execSQL(sql)
    }

    override fun query(sql:String): List<Map<String,String>> {
        val result=ArrayList<Map<String,String?>>()
        // use closes the cursor even on error. REAL values go through tableload.Math.ToString, and
        // other types use getString, so integers come back as decimal text. A repeated column name
        // keeps its last value.
        DB.rawQuery(sql,null).use { c ->
            while (c.moveToNext()) {
                val row=HashMap<String,String?>()
                for (i in 0 until c.columnCount) {
                    val name=c.getColumnName(i)
                    row[name]=when (c.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> null
                        Cursor.FIELD_TYPE_FLOAT -> hu.ixsavan.fruitmobil.tableload.Math.ToString(c.getDouble(i))
                        else -> c.getString(i)
                    }
                }
                result.add(row)
            }
        }
        // NULL columns stay in the row as null values, as in szerverforras' JSON rows.
        @Suppress("UNCHECKED_CAST")
        return result as List<Map<String,String>>
    }

    /**
     * Leaves the database open; whoever passed it in must close it.
     */
    override fun close() {
    }
}
