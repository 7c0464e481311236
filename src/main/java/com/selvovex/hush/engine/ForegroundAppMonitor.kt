/*
 * Reports the app most recently moved to the foreground by reading usage events a little at a
 * time. The singleton keeps the newest event timestamp and the last foreground package between
 * calls. Each call therefore scans only events newer than the previous scan, and it falls back to
 * the remembered package when nothing new arrived.
 */
package com.selvovex.hush.engine

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Best-effort "which app is in the foreground right now", via
 * [UsageStatsManager.queryEvents].
 *
 * Each call consumes the events emitted since the last call and tracks the most
 * recent MOVE_TO_FOREGROUND event. The first call only looks back a bounded
 * lookback window.
 */
@Singleton
class ForegroundAppMonitor @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /**
     * Zero means no event has been seen yet and selects the initial lookback. Otherwise it holds
     * the newest timestamp of any event type, not just foreground moves.
     */
    private var lastEventTimeStamp: Long = 0L
    private var lastForegroundPackage: String? = null

    /**
     * Returns the most recently observed foreground MOVE_TO_FOREGROUND
     * package, or null if usage access isn't available / nothing has moved to
     * the foreground yet.
     */
    fun currentForegroundPackage(nowMillis: Long): String? {
        val usageStatsManager =
            context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
                ?: return null

        // For example, a first call at now = 5,000,000 scans from 4,400,000, since the lookback is
        // 600,000 ms. Later calls start one millisecond after the newest event already seen.
        val beginTime = if (lastEventTimeStamp > 0L) {
            // Skip the event we already processed last time.
            lastEventTimeStamp + 1L
        } else {
            // First call: a bounded lookback.
            nowMillis - INITIAL_LOOKBACK_MS
        }

        val events = usageStatsManager.queryEvents(beginTime, nowMillis)
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.timeStamp > lastEventTimeStamp) {
                lastEventTimeStamp = event.timeStamp
            }
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                lastForegroundPackage = event.packageName
            }
        }
        return lastForegroundPackage
    }

    companion object {
        private const val INITIAL_LOOKBACK_MS = 10 * 60 * 1000L // 10 minutes
    }
}
