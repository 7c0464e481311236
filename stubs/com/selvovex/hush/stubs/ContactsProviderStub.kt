/*
 * Stand-in for the device's contacts provider (ContactsContract), which Robolectric does not
 * have. It keeps the phone rows put into it (lookup key, display name, number) and answers the
 * queries Hush makes: one data row by its id (content://com.android.contacts/data/<id>, what the
 * contact picker hands back) and the rows whose number matches a phone number
 * (content://com.android.contacts/phone_lookup/<number>). Registered by the tests.
 */
package com.selvovex.hush.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils

class ContactsProviderStub : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply { put(BaseColumns._ID, rows.size + 1L) }
        rows += row
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor {
        val key = uri.lastPathSegment
        val found = when (uri.pathSegments.first()) {
            "data" -> rows.filter { it.getAsString(BaseColumns._ID) == key }
            "phone_lookup" -> rows.filter { PhoneNumberUtils.compare(it.getAsString(Phone.NUMBER), key) }
            else -> emptyList()
        }
        val cursor = MatrixCursor(projection ?: arrayOf(Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.NUMBER))
        found.forEach { row -> cursor.addRow(cursor.columnNames.map { row.get(it) }) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
