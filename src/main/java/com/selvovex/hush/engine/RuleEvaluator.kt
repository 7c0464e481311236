/*
 * Decides from a rule's minute-of-day window and its weekday mask or one-time epoch day whether
 * the rule is active at an epoch millisecond in a zone, when its current window ends, and when the
 * next start or end of any rule falls. A non-zero weekday mask takes precedence over a one-time
 * day, and a rule with neither never matches. Overnight windows split into an evening part on the
 * start day and a morning part on the next day. The methods read only their arguments.
 */
package com.selvovex.hush.engine

import com.selvovex.hush.data.db.entity.RuleEntity
import com.selvovex.hush.data.model.DayMask
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Pure, clock-injected evaluation of rules. No Android, no DB: given a rule and a
 * timestamp, decides whether the rule's window is active.
 *
 * Window semantics: a window is [start, end) in minutes-of-day. If `end < start` it
 * crosses midnight (e.g. 22:00→07:00) and belongs to the day it *started*.
 */
@Singleton
class RuleEvaluator @Inject constructor() {

    /** True if [rule] governs the instant [nowMillis] given [zone]. */
    fun isActive(rule: RuleEntity, nowMillis: Long, zone: ZoneId): Boolean {
        val zdt = Instant.ofEpochMilli(nowMillis).atZone(zone)
        val today = zdt.toLocalDate()
        // Seconds are dropped, so at 06:59:59 nowMin is 419 and a window ending at 420 (07:00)
        // still counts as active.
        val nowMin = zdt.hour * 60 + zdt.minute
        val start = rule.startMinuteOfDay
        val end = rule.endMinuteOfDay
        if (start == end) return false // zero-length window governs nothing
        val crossesMidnight = end < start

        return when {
            rule.daysOfWeekMask != 0 -> {
                if (!crossesMidnight) {
                    DayMask.includes(rule.daysOfWeekMask, today) && nowMin in start until end
                } else {
                    // Evening part of a window that started today.
                    val startedToday = DayMask.includes(rule.daysOfWeekMask, today) && nowMin >= start
                    // Morning part of a window that started yesterday.
                    val startedYesterday =
                        DayMask.includes(rule.daysOfWeekMask, today.minusDays(1)) && nowMin < end
                    // Example: 22:00→07:00 (start 1320, end 420) with Monday set; on Tuesday at
                    // 06:30 (390) only startedYesterday holds, on Monday at 23:00 (1380) only
                    // startedToday.
                    startedToday || startedYesterday
                }
            }
            rule.oneTimeEpochDay != null -> {
                val day = rule.oneTimeEpochDay?.let(LocalDate::ofEpochDay) ?: return false
                if (!crossesMidnight) {
                    today == day && nowMin in start until end
                } else {
                    val startedToday = today == day && nowMin >= start
                    // A one-time overnight window is also active on the following morning, until
                    // its end.
                    val startedYesterday = today == day.plusDays(1) && nowMin < end
                    startedToday || startedYesterday
                }
            }
            else -> false // neither weekdays nor a one-time day set
        }
    }

    /**
     * The exact instant the rule's *current* window ends, or null if not active.
     * For an overnight window the end is today once past midnight, otherwise tomorrow;
     * any other window ends today.
     */
    fun currentWindowEndMillis(rule: RuleEntity, nowMillis: Long, zone: ZoneId): Long? {
        if (!isActive(rule, nowMillis, zone)) return null
        val zdt = Instant.ofEpochMilli(nowMillis).atZone(zone)
        val today = zdt.toLocalDate()
        val nowMin = zdt.hour * 60 + zdt.minute
        val crossesMidnight = rule.endMinuteOfDay < rule.startMinuteOfDay
        val endDate = when {
            // Example: for 22:00→07:00, at 06:30 (390 < 420) the end is 07:00 today; at 23:00 it
            // is 07:00 tomorrow.
            crossesMidnight && nowMin < rule.endMinuteOfDay -> today // tail already started
            crossesMidnight -> today.plusDays(1)                     // still in the evening part
            else -> today
        }
        return instantOf(endDate, rule.endMinuteOfDay, zone)
    }

    /**
     * The soonest strictly-future instant at which any rule's window starts or ends.
     * Null if nothing is upcoming.
     */
    fun nextBoundaryMillis(rules: List<RuleEntity>, nowMillis: Long, zone: ZoneId): Long? {
        var soonest: Long? = null
        for (rule in rules) {
            for (candidate in boundaryCandidates(rule, nowMillis, zone)) {
                // Strictly greater than now, so a boundary equal to nowMillis is skipped and the
                // one after it is returned.
                if (candidate > nowMillis && (soonest == null || candidate < soonest)) {
                    soonest = candidate
                }
            }
        }
        return soonest
    }

    // Start and end instants of the rule's windows starting from yesterday through eight days ahead.
    private fun boundaryCandidates(rule: RuleEntity, nowMillis: Long, zone: ZoneId): List<Long> {
        if (rule.startMinuteOfDay == rule.endMinuteOfDay) return emptyList()
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        val crossesMidnight = rule.endMinuteOfDay < rule.startMinuteOfDay
        val out = mutableListOf<Long>()
        // Starting at yesterday catches an overnight window whose end falls today; eight days
        // ahead always reaches the next occurrence of any weekday in the mask.
        for (offset in -1..8) {
            val day = today.plusDays(offset.toLong())
            val onDay = when {
                rule.daysOfWeekMask != 0 -> DayMask.includes(rule.daysOfWeekMask, day)
                rule.oneTimeEpochDay != null -> rule.oneTimeEpochDay == day.toEpochDay()
                else -> false
            }
            if (!onDay) continue
            out.add(instantOf(day, rule.startMinuteOfDay, zone))
            // Overnight windows end on the next calendar day, so the end instant is computed from
            // day plus one.
            val endDay = if (crossesMidnight) day.plusDays(1) else day
            out.add(instantOf(endDay, rule.endMinuteOfDay, zone))
        }
        return out
    }

    /**
     * Minute-of-day splits into hours and minutes, e.g. 1320 gives 22:00; the local time is then
     * resolved in the zone by ZonedDateTime's rules, including around DST changes.
     */
    private fun instantOf(date: LocalDate, minuteOfDay: Int, zone: ZoneId): Long =
        date.atTime(LocalTime.of(minuteOfDay / 60, minuteOfDay % 60))
            .atZone(zone)
            .toInstant()
            .toEpochMilli()
}
