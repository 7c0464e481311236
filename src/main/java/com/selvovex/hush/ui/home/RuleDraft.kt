/*
 * Holds a rule's editable form values and turns them into a RuleEntity. New and edited rules go
 * through the same applyTo normalization. Fields that do not belong to the chosen trigger are
 * reset to 0, null or false, so the entity carries only the active trigger's data.
 */
package com.selvovex.hush.ui.home

import com.selvovex.hush.data.db.entity.RuleEntity
import com.selvovex.hush.data.model.DayMask
import com.selvovex.hush.data.model.RingerMode
import com.selvovex.hush.data.model.RuleTriggerType

/** Draft of a rule being edited; mapped to a [RuleEntity]. */
data class RuleDraft(
    val name: String,
    val mode: RingerMode,
    val trigger: RuleTriggerType,
    val startMinute: Int,
    val endMinute: Int,
    val daysMask: Int,
    val appPackage: String?,
    val exitScreenOff: Boolean,
    val exitAppSwitch: Boolean,
    val exitAppClose: Boolean,
    val calendarBusyOnly: Boolean,
    val calendarKeyword: String?,
    val ringThroughPriority: Boolean
) {
    /**
     * Starts from a placeholder entity whose name and times applyTo overwrites. For example, a
     * blank-named APP draft becomes "App rule", with zero times, a zero mask and its package.
     */
    fun toEntity(profileId: Long, now: Long): RuleEntity =
        applyTo(
            RuleEntity(
                profileId = profileId,
                name = "",
                ringerMode = mode,
                startMinuteOfDay = 0,
                endMinuteOfDay = 0,
                daysOfWeekMask = 0,
                oneTimeEpochDay = null,
                creationDate = now,
                lastUpdate = now
            )
        )

    /** Copies the draft's fields onto [base], keeping fields the draft does not edit. */
    fun applyTo(base: RuleEntity): RuleEntity =
        base.copy(
            name = if (name.isBlank()) defaultName() else name,
            ringerMode = mode,
            triggerType = trigger,
            startMinuteOfDay = if (trigger == RuleTriggerType.TIME) startMinute else 0,
            endMinuteOfDay = if (trigger == RuleTriggerType.TIME) endMinute else 0,
            daysOfWeekMask = if (trigger == RuleTriggerType.TIME) {
                // An empty mask becomes EVERY_DAY (seven low bits set), so a saved time rule never
                // has a zero mask.
                if (daysMask == DayMask.NONE) DayMask.EVERY_DAY else daysMask
            } else 0,
            triggerAppPackage = if (trigger == RuleTriggerType.APP) appPackage else null,
            exitOnScreenOff = exitScreenOff,
            exitOnAppSwitch = exitAppSwitch,
            exitOnAppClose = exitAppClose,
            calendarBusyOnly = trigger == RuleTriggerType.CALENDAR && calendarBusyOnly,
            calendarKeyword = if (trigger == RuleTriggerType.CALENDAR) {
                // A whitespace-only keyword such as "  " is stored as null.
                calendarKeyword?.takeIf { it.isNotBlank() }
            } else null,
            ringThroughPriority = mode == RingerMode.DND && ringThroughPriority
        )

    /**
     * Used only when the draft's name is blank, so the saved name is never empty.
     */
    private fun defaultName(): String = when (trigger) {
        RuleTriggerType.TIME -> "Rule"
        RuleTriggerType.APP -> "App rule"
        RuleTriggerType.CALENDAR -> "Calendar rule"
    }
}
