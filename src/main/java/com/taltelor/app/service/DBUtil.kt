/*
 * Opens the "taltelor" SQLite database and, when the file is first created, builds a single table
 * named storage with key and value columns; the caller's version goes straight to
 * SQLiteOpenHelper.
 */
package com.taltelor.app.service

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBUtil : SQLiteOpenHelper {
    /**
     * onCreate runs only when the "taltelor" database file is first created.
     */
    constructor(context: Context?, version: Int) : super(context, "taltelor", null, version) {}

    override fun onCreate(db: SQLiteDatabase?) {
        // The key column has no unique constraint, so the same key can appear in several rows.
        db!!.execSQL(
            ("create table storage(\n" +
                    "   key      varchar(50) not null,\n" +
                    "   value    text\n" +
                    ")")
        )
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}
}
