/*
 * Each call builds a new SQLite helper for the media cache database at version 1, and the
 * CachedMedia table is made when the file is first created.
 */
package com.selvivan.resource

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the media cache database, creating its table on first use.
 */
object CachedMediaDbOpenHelper : (Context) -> SQLiteOpenHelper {

    private const val DATABASE_NAME = "cachedMedia.db"

    override fun invoke(context: Context): SQLiteOpenHelper =
        object : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(CachedMedia.CREATE_TABLE)
            }

            // With the version fixed at 1, this is never called.
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
}
