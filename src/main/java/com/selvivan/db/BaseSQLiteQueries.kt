/*
 * Shared query helpers for one table. An implementer supplies the table name, id column, a helper
 * factory and a row mapper. withDatabase opens a fresh helper on the IO dispatcher for each access
 * and closes it afterward. loadAll and the row readers build on it and return empty results or
 * null instead of throwing.
 */
package com.selvivan.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selvivan.common.Logging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

interface BaseSQLiteQueries<T> : Logging {

    val tableName: String

    val ID: String

    /**
     * Called for every access, and the helper it returns is closed when the block ends.
     */
    val openHelper: (Context) -> SQLiteOpenHelper

    fun fromCursor(cursor: Cursor): T

    /**
     * Runs the block off the main thread on an open database; null when that fails.
     */
    suspend fun <R> withDatabase(context: Context, writable: Boolean, block: (SQLiteDatabase) -> R): R? =
        withContext(Dispatchers.IO) {
            // Any throwable from opening or from the block is logged and turned into null, so
            // callers cannot tell a failure from a block that returned null.
            try {
                openHelper(context).use { helper ->
                    block(if (writable) helper.writableDatabase else helper.readableDatabase)
                }
            } catch (e: Throwable) {
                logError("Database access to $tableName failed: ${e.message}", e)
                null
            }
        }

    /**
     * Every row of the table in id order; empty when the database can't be read.
     */
    suspend fun loadAll(context: Context): List<T> =
        withDatabase(context, false) { db -> getAllRows(db.query(tableName, null, null, null, null, null, ID)) } ?: emptyList()

    /**
     * Reads only the first row and closes the cursor; null on no rows.
     */
    fun getOnlyRow(cursor: Cursor): T? = cursor.use {
        if (it.moveToFirst()) fromCursor(it) else null
    }

    /**
     * A fresh cursor sits before the first row, so moveToNext visits every row, and the cursor is
     * closed when done.
     */
    fun getAllRows(cursor: Cursor): List<T> = cursor.use {
        val rows = mutableListOf<T>()
        while (it.moveToNext()) {
            rows.add(fromCursor(it))
        }
        rows
    }

    fun deleteInDb(id: Long, db: SQLiteDatabase) {
        // The id goes in as a bound argument, not into the SQL text.
        db.delete(tableName, "$ID=?", arrayOf(id.toString()))
    }
}
