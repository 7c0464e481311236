/*
 * Answers whether a calendar event is in progress at a given instant, and when the latest such
 * event finishes, by reading event instances through the calendar content provider. Both public
 * queries go through matchingEventEndMillis. It returns null for a missing permission, for an
 * absent cursor and for no match alike, so callers cannot tell those cases apart.
 */
package com.selvovex.hush.engine

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Queries the device calendar for events overlapping "now". Read-only —
 * requires the READ_CALENDAR runtime permission, checked before every query.
 *
 * An event qualifies if it is happening right now (start <= now < end), passes
 * the busy-only filter (availability == BUSY), and — when a keyword is set —
 * contains that keyword (case-insensitively) in its title.
 */
@Singleton
class CalendarReader @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /** Whether READ_CALENDAR has been granted. */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /** Whether SOME event currently matches the criteria. */
    fun hasMatchingEvent(nowMillis: Long, busyOnly: Boolean, keyword: String?): Boolean =
        matchingEventEndMillis(nowMillis, busyOnly, keyword) != null

    /**
     * The end time of the currently-matching event that ENDS LAST, or null if
     * no event currently matches. When several overlapping events all match,
     * the latest end is returned, not the first.
     */
    fun matchingEventEndMillis(nowMillis: Long, busyOnly: Boolean, keyword: String?): Long? {
        if (!hasPermission()) return null

        val projection = arrayOf(
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.AVAILABILITY
        )
        // The query window runs from nowMillis to nowMillis + 1, so the provider is asked only for
        // instances around that single instant. A null cursor counts as no match.
        val cursor = CalendarContract.Instances.query(
            context.contentResolver, projection, nowMillis, nowMillis + 1
        ) ?: return null

        var latestEnd: Long? = null
        cursor.use { c ->
            while (c.moveToNext()) {
                val title = c.getString(0) ?: ""
                val begin = c.getLong(1)
                val end = c.getLong(2)
                val availability = c.getInt(3)

                // The end is exclusive. An event from 9:00 to 10:00 checked at exactly 10:00 fails
                // nowMillis < end and is skipped, so back-to-back events never both count.
                val inWindow = nowMillis >= begin && nowMillis < end
                val passesBusy = !busyOnly || availability == CalendarContract.Events.AVAILABILITY_BUSY
                // A null or blank keyword turns off the title filter. A null title was replaced by
                // an empty string, so it matches only when no keyword is set.
                val matchesKeyword =
                    keyword.isNullOrBlank() || title.contains(keyword, ignoreCase = true)
                if (inWindow && passesBusy && matchesKeyword &&
                    (latestEnd == null || end > latestEnd)
                ) {
                    latestEnd = end
                }
            }
        }
        return latestEnd
    }
}
