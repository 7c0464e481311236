/*
 * Stand-in for the device's calendar provider (CalendarContract), which Robolectric does not
 * have. It keeps the event instances put into it and answers CalendarContract.Instances queries
 * for a time range (content://com.android.calendar/instances/when/<begin>/<end>) with the
 * instances that overlap that range, in the columns asked for. Registered by the tests.
 */
package com.selvovex.hush.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract.Instances

class CalendarProviderStub : ContentProvider() {
    private val instances = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        instances += ContentValues(values)
        return ContentUris.withAppendedId(uri, instances.size.toLong())
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor {
        val (begin, end) = uri.pathSegments.takeLast(2).map(String::toLong)
        val cursor = MatrixCursor(projection ?: arrayOf(Instances.TITLE, Instances.BEGIN, Instances.END))
        instances.filter { it.getAsLong(Instances.BEGIN) < end && it.getAsLong(Instances.END) > begin }
            .sortedBy { it.getAsLong(Instances.BEGIN) }
            .forEach { row -> cursor.addRow(cursor.columnNames.map { row.get(it) }) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
