/*
 * Stores a set of weekdays as one Int with Sunday at bit 0; every test or update shifts a single
 * bit whose index comes from java.time's day number.
 */
package com.selvovex.hush.data.model

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Compact day-of-week bitmask for rules. Bit 0 = Sunday ... bit 6 = Saturday.
 */
object DayMask {
    const val NONE = 0
    const val EVERY_DAY = 0b1111111

    /** Calendar day -> mask bit. Java: Mon=1..Sun=7; ours: Sun=0..Sat=6. */
    fun bitIndex(day: DayOfWeek): Int = day.value % 7

    private fun bitIndex(date: LocalDate): Int = bitIndex(date.dayOfWeek)

    /**
     * Wednesday (value 3) tests bit 3, so the mask 0b0001000 yields true.
     */
    fun includes(mask: Int, date: LocalDate): Boolean = mask and (1 shl bitIndex(date)) != 0

    fun with(mask: Int, day: DayOfWeek): Int = mask or (1 shl bitIndex(day))
}
