/*
 * Keeps at most one pending boundary alarm that broadcasts to AlarmReceiver, re-armed whenever a
 * new next-boundary time is passed. scheduleNext remembers the last requested time in memory and
 * cancels before arming, and both paths build the same PendingIntent so they address one alarm.
 */
package com.selvovex.hush.engine

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.selvovex.hush.receiver.AlarmReceiver
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Schedules the wake-up at the next rule window start or end.
 *
 * Prefers exact alarms when the system grants it, and degrades to inexact
 * when it doesn't.
 */
@Singleton
class RuleScheduler @Inject constructor(
    @ApplicationContext private val context: Context,
    private val alarmManager: AlarmManager,
) {
    // Last boundary we armed, so re-arming the same wake-up is a no-op.
    private var hasScheduled = false
    private var scheduledFor: Long? = null

    /** Arms (or re-arms) the next boundary; pass null to cancel any pending wake-up. */
    fun scheduleNext(nextBoundaryMillis: Long?) {
        // hasScheduled tells the first call apart from a remembered null, so an initial null still
        // cancels while a repeated value does nothing.
        if (hasScheduled && scheduledFor == nextBoundaryMillis) return
        hasScheduled = true
        scheduledFor = nextBoundaryMillis
        cancel()
        if (nextBoundaryMillis == null) return
        val pi = boundaryPendingIntent()
        if (canScheduleExact()) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, nextBoundaryMillis, pi,
            )
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextBoundaryMillis, pi)
        }
    }

    fun cancel() {
        alarmManager.cancel(boundaryPendingIntent())
    }

    private fun canScheduleExact(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.canScheduleExactAlarms()
        } else true

    private fun boundaryPendingIntent(): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = AlarmReceiver.ACTION_BOUNDARY
        }
        // The fixed request code and action make every call match the same PendingIntent, which is
        // what lets cancel find the armed alarm.
        return PendingIntent.getBroadcast(
            context,
            REQUEST_BOUNDARY,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    companion object {
        private const val REQUEST_BOUNDARY = 1001
    }
}
