package com.selvovex.hush

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import com.selvovex.hush.data.model.RingerMode
import com.selvovex.hush.service.HushForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Test
    fun notificationShowsTheSilenceAndEndsItEarly() {
        grantPolicyAccess()
        val activity = launchHome()
        activity.vm.startTemporarySilence(RingerMode.VIBRATE, 30)
        awaitUntil { audio.ringerMode == AudioManager.RINGER_MODE_VIBRATE && activity.orchestrator.state.value.isActive }

        val service = startedService()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Temporary silence", notification.extras.getString(Notification.EXTRA_TITLE))
        val endEarly = notification.actions.single { it.title == "End early" }

        endEarly.actionIntent.send()
        service.withIntent(shadowOf(app as Application).nextStartedService).startCommand(0, 2)
        awaitUntil { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
    }

    @Test
    fun ringerChangedOutsideHushOverridesTheActiveRule() {
        grantPolicyAccess()
        val activity = launchHome()
        activity.vm.saveRule(null, draft("Focus"))
        awaitUntil { activity.orchestrator.state.value.activeRuleName == "Focus" }
        val service = startedService()

        Thread.sleep(2_100) // past the window in which ringer changes are taken for Hush's own
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        app.sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION))

        awaitUntil { !activity.orchestrator.state.value.isActive }
        assertEquals(1L, activity.settings.overriddenRuleId)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        service.destroy()
    }

    @Test
    fun aPassThatEndsAfterTheServiceIsDestroyedBringsBackNoNotification() {
        grantPolicyAccess()
        val activity = launchHome()
        activity.vm.saveRule(null, draft("Focus"))
        awaitUntil { activity.orchestrator.state.value.activeRuleName == "Focus" }
        startedService().destroy() // the re-evaluation that its start asked for is still running

        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNull(shadowOf(notifications).getNotification(HushForegroundService.NOTIFICATION_ID))
    }
}
