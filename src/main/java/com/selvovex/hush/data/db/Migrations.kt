/*
 * Holds the schema step from version 1 to version 2 and the list of all migrations.
 */
package com.selvovex.hush.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The DEFAULT is what lets existing rules take the NOT NULL column; they get 0.
        db.execSQL("ALTER TABLE rules ADD COLUMN ringThroughPriority INTEGER NOT NULL DEFAULT 0")
    }
}

val HUSH_MIGRATIONS: Array<Migration> = arrayOf(MIGRATION_1_2)
