package com.selvovex.hush

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.selvovex.hush.data.model.RingerMode
import com.selvovex.hush.data.model.RuleTriggerType
import com.selvovex.hush.service.HushForegroundService
import com.selvovex.hush.ui.MainActivity
import com.selvovex.hush.ui.home.HomeViewModel
import com.selvovex.hush.ui.home.RuleDraft
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

val app: Context get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper until [done] holds, while the app's background passes finish. */
fun awaitUntil(done: () -> Boolean) {
    repeat(1_000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not reached")
}

/** The phone's own Do Not Disturb policy, set by its user: starred callers and alarms get through. */
val phonePolicy = NotificationManager.Policy(
    NotificationManager.Policy.PRIORITY_CATEGORY_CALLS or NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS,
    NotificationManager.Policy.PRIORITY_SENDERS_STARRED,
    NotificationManager.Policy.PRIORITY_SENDERS_STARRED,
)

/**
 * The user grants Hush notification-policy access in the system settings, as [context] sees it.
 * Robolectric holds no Do Not Disturb policy until one is set, while a phone always has its own.
 */
fun grantPolicyAccess(context: Context = app) {
    val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    shadowOf(notifications).setNotificationPolicyAccessGranted(true)
    notifications.notificationPolicy = phonePolicy
}

/** Opens the app from the launcher. */
fun launchHome(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.vm: HomeViewModel get() = ViewModelProvider(this)[HomeViewModel::class.java]

/** Runs the service that the orchestrator asked the system to start; a test destroys it when done. */
fun startedService(): ServiceController<HushForegroundService> {
    awaitUntil { shadowOf(app as Application).peekNextStartedService() != null }
    val intent = shadowOf(app as Application).nextStartedService
    assertEquals(HushForegroundService::class.java.name, intent.component?.className)
    return Robolectric.buildService(HushForegroundService::class.java, intent).create().startCommand(0, 1)
}

fun minuteNow(): Int = ZonedDateTime.now().let { it.hour * 60 + it.minute }

fun draft(
    name: String,
    mode: RingerMode = RingerMode.VIBRATE,
    trigger: RuleTriggerType = RuleTriggerType.TIME,
    start: Int = minuteNow(),
    end: Int = (minuteNow() + 30) % 1440,
    appPackage: String? = null,
    keyword: String? = null,
) = RuleDraft(name, mode, trigger, start, end, 0, appPackage, true, true, true, false, keyword, false)
