/*
 * Runs time rules against the Robolectric audio, alarm and notification services with policy
 * access granted. One test follows a rule that is active on save: the ringer goes to vibrate and
 * an alarm is set for the rule's end. Moving the clock past that end then closes the rule and
 * schedules a later alarm. The other test checks that a Do Not Disturb rule swaps in its own
 * priority policy and that ending early restores the phone's policy.
 */
package com.selvovex.hush

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.NotificationManager.Policy
import android.content.Context
import android.media.AudioManager
import com.selvovex.hush.data.model.RingerMode
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimeRuleTest {
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun ruleActiveNowSilencesUntilItsEndAlarm() {
        grantPolicyAccess()
        val activity = launchHome()
        val now = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault())
        // The draft spans from this minute to thirty later, so the end alarm falls on a whole
        // minute: at 14:07:42 it is 14:37:00.
        val end = now.withSecond(0).withNano(0).plusMinutes(30)

        activity.vm.saveRule(null, draft("Focus"))

        awaitUntil { activity.orchestrator.state.value.activeRuleName == "Focus" }
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(end.toInstant().toEpochMilli(), alarm.triggerAtMs)

        // Travelling an hour east moves the phone's local time past the rule's end.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(now.offset.totalSeconds + 3600)))
        // TimeZone's default is process-wide, so the finally puts it back even if the wait fails,
        // keeping it out of other tests.
        try {
            alarms.fireAlarm(alarm)
            awaitUntil { !activity.orchestrator.state.value.isActive }
        } finally {
            TimeZone.setDefault(TimeZone.getTimeZone(now.zone))
        }
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtMs > alarm.triggerAtMs)
    }

    @Test
    fun dndRuleLetsPriorityCallsThroughAndEndEarlyGivesThePhoneItsPolicyBack() {
        grantPolicyAccess()
        val activity = launchHome()

        activity.vm.saveRule(null, draft("Meeting", RingerMode.DND).copy(ringThroughPriority = true))

        awaitUntil { activity.orchestrator.state.value.activeRuleName == "Meeting" }
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
        // Ring-through-priority narrows the categories to calls and repeat callers, replacing the
        // phone's calls-and-alarms set.
        assertEquals(Policy.PRIORITY_CATEGORY_CALLS or Policy.PRIORITY_CATEGORY_REPEAT_CALLERS, notifications.notificationPolicy.priorityCategories)

        activity.vm.endEarly()
        awaitUntil { !activity.orchestrator.state.value.isActive }
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)
        assertEquals(phonePolicy, notifications.notificationPolicy)
    }
}
