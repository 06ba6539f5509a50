/*
 * Keeps one note per calendar day in a SQLite table keyed by the ISO date string, with a flag for
 * whether the note has been written out. Saving always resets that flag to 0, so unexported
 * returns every note changed since its last export.
 */
package com.mellato.android.dayleaf3.data

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.LocalDate

class NoteDatabase(context: Context) : SQLiteOpenHelper(context, "notes.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE notes (date TEXT PRIMARY KEY, text TEXT NOT NULL, exported INTEGER NOT NULL)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Because coalesce wraps the subquery, a day with no row gives an empty string rather than
     * null.
     */
    fun load(date: LocalDate) = DatabaseUtils.stringForQuery(readableDatabase,
        "SELECT coalesce((SELECT text FROM notes WHERE date = ?), '')", arrayOf("$date"))

    fun save(date: LocalDate, text: String) =
        writableDatabase.execSQL("REPLACE INTO notes VALUES (?, ?, 0)", arrayOf("$date", text))

    /**
     * Ordering by the ISO date text is chronological, so the oldest note comes first.
     */
    fun unexported() = readableDatabase.rawQuery("SELECT date, text FROM notes WHERE exported = 0 ORDER BY date", null).use {
        generateSequence { if (it.moveToNext()) LocalDate.parse(it.getString(0)) to it.getString(1) else null }.toList()
    }

    fun markExported(dates: List<LocalDate>) =
        dates.forEach { writableDatabase.execSQL("UPDATE notes SET exported = 1 WHERE date = ?", arrayOf("$it")) }
}
