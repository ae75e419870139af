package com.selvivan.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.selvivan.common.Id
import com.selvivan.http.ApiCallProcessingError
import com.selvivan.http.ApiCallResult
import com.selvivan.http.ApiCallSuccess
import java.io.Serializable

/**
 * A row of the table that its queries work on. A negative id means the row is not stored yet.
 */
interface SQLiteObject<T : SQLiteObject<T>> {

    val id: Long

    val queries: BaseSQLiteQueries<T>

    val idFieldName: String

    fun withId(id: Long): T

    fun asMap(): Map<String, Serializable>

    fun identity(): T

    /**
     * Inserts the row, or replaces the one with the same id, and gives it back with its id.
     */
    suspend fun save(context: Context): ApiCallResult<T> {
        val values = ContentValues()
        asMap().forEach { (key, value) ->
            when {
                key == idFieldName && id < 0 -> Unit
                value is Long -> values.put(key, value)
                value is Int -> values.put(key, value)
                value is Id -> values.put(key, value.value)
                else -> values.put(key, value.toString())
            }
        }
        val newId = queries.withDatabase(context, true) { db ->
            db.insertWithOnConflict(queries.tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
        return if (newId == null || newId < 0) ApiCallProcessingError("Could not save in ${queries.tableName}")
        else ApiCallSuccess(withId(newId))
    }
}
