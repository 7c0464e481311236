/*
 * Keeps a foreground notification in step with the orchestrator's resolved silence state and
 * re-evaluates on a timer. onCreate goes foreground, registers the ringer and screen receivers,
 * and starts collecting state through ResolvedSilenceCollector. onStartCommand, screen-on and
 * every poll tick call the orchestrator with onReevaluated as the callback. That callback hops to
 * the main thread, refreshes the notification and re-arms the single pollRunnable slot. The main
 * Handler, the screenOn flag and the companion's isRunning flag are shared by the receivers,
 * callbacks and collector, and stopSelfSafely and onDestroy both clear any queued tick.
 */
package com.selvovex.hush.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.text.format.DateFormat

import androidx.core.content.ContextCompat

import com.selvovex.hush.R
import com.selvovex.hush.data.model.ResolvedSilence
import com.selvovex.hush.data.model.RingerMode
import com.selvovex.hush.engine.SilenceOrchestrator
import com.selvovex.hush.ui.MainActivity

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that exposes active silence state in the notification shade
 * and drives continuous re-evaluation.
 *
 * Lifecycle:
 * - Observes SilenceOrchestrator.state and posts an ongoing notification while active
 * - Requests an immediate re-evaluate whenever an ACTION_RINGER_MODE_CHANGED broadcast arrives
 * - Polls every 10s while app polling is needed and the screen is on, otherwise
 *   every 60s while calendar polling is needed
 * - Stops itself when no rule is active and no polling is needed
 */
@AndroidEntryPoint
class HushForegroundService : Hilt_HushForegroundService() {

    @Inject lateinit var orchestrator: SilenceOrchestrator
    @Inject lateinit var notificationManager: NotificationManager

    /**
     * Main.immediate runs the collector on the main thread, the same thread as the Handler posts;
     * SupervisorJob stops one failed child from cancelling the scope, and onDestroy cancels the
     * scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** Drives poll ticks. */
    private val mainHandler = Handler(Looper.getMainLooper())
    /** Tracks screen state so app-poll can suspend when the screen is off. */
    private var screenOn = true

    override fun onCreate() {
        super.onCreate()
        // isRunning turns true here and false again in both stopSelfSafely and onDestroy.
        isRunning = true
        createChannel()
        // A service started with startForegroundService must go foreground promptly, so this runs
        // in onCreate with the current state snapshot.
        startForeground(NOTIFICATION_ID, buildNotification(orchestrator.state.value, orchestrator.needsPolling.value))

        ContextCompat.registerReceiver(
            this,
            ringerChangeReceiver,
            IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        // Track screen state: suspend app-poll when screen is off
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // This seeds screenOn from the current interactive state, because the screen broadcasts
        // only report later changes.
        screenOn = pm.isInteractive
        ContextCompat.registerReceiver(
            this,
            screenReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        // Incoming calls: an exception contact rings through the silence.
        ContextCompat.registerReceiver(
            this,
            callReceiver,
            IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        observeState()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Both branches pass onReevaluated so the notification and poll follow the result; a
            // null intent, as on a sticky restart, takes the else branch.
            ACTION_END_EARLY -> orchestrator.endCurrentEarly { onReevaluated() }
            else -> orchestrator.requestReevaluate { onReevaluated() }
        }
        // START_STICKY has the system recreate a killed service and call onStartCommand again with
        // a null intent.
        return START_STICKY
    }

    /**
     * After any re-evaluation: stop if truly finished (nothing active and no polling
     * needed), otherwise update the notification and (re)arm the poll.
     */
    private fun onReevaluated() {
        // Posting to the main looper keeps this on the Handler's thread wherever the orchestrator
        // calls back, and the state is read when the post runs. A pass that ends after onDestroy
        // finds the scope cancelled and leaves the destroyed service alone.
        mainHandler.post {
            if (!serviceScope.isActive) return@post
            val r = orchestrator.state.value
            val polling = orchestrator.needsPolling.value
            if (r.isActive || polling) {
                // Calling startForeground again with the same ID replaces the ongoing
                // notification.
                startForeground(NOTIFICATION_ID, buildNotification(r, polling))
                schedulePollIfNeeded()
            } else {
                stopSelfSafely()
            }
        }
    }

    /**
     * Arms a single delayed tick:
     * - App-poll: every 10s, only when the screen is on and app polling is needed
     * - Calendar-poll: every 60s
     *
     * Both use the same postDelayed slot; app-poll takes precedence when both apply.
     */
    private fun schedulePollIfNeeded() {
        // Any pending tick is cleared first so at most one pollRunnable is queued, and the early
        // return leaves none armed; for example, app polling with the screen off plus calendar
        // polling gives 60s.
        mainHandler.removeCallbacks(pollRunnable)
        val shouldApp = orchestrator.needsAppPolling.value && screenOn
        val shouldCalendar = orchestrator.needsCalendarPolling.value
        val interval = when {
            shouldApp -> APP_POLL_MS
            shouldCalendar -> CALENDAR_POLL_MS
            else -> return
        }
        mainHandler.postDelayed(pollRunnable, interval)
    }

    /**
     * Each tick re-evaluates and re-arms through onReevaluated, so polling continues only while
     * state or needsPolling keep the service alive.
     */
    private val pollRunnable: Runnable = Runnable {
        orchestrator.requestReevaluate { onReevaluated() }
    }

    private var observing = false

    private fun observeState() {
        // observeState runs once per instance; this flag stays true for the service's lifetime.
        if (observing) return
        observing = true
        serviceScope.launch {
            // StateFlow delivers its current value first, so the collector can stop the service at
            // once if nothing is active; collection lasts until serviceScope is cancelled.
            orchestrator.state.collect(ResolvedSilenceCollector(this@HushForegroundService))
        }
    }

    /**
     * The flag and any queued tick are cleared before the notification is removed and the service
     * is stopped.
     */
    internal fun stopSelfSafely() {
        isRunning = false
        mainHandler.removeCallbacks(pollRunnable)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    internal fun buildNotification(r: ResolvedSilence, polling: Boolean): Notification {
        // For NONE the title depends on polling; for example, NONE with polling true shows the
        // watching text.
        val title = when (r.source) {
            ResolvedSilence.Source.TEMPORARY_SILENCE -> "Temporary silence"
            ResolvedSilence.Source.RULE -> r.activeRuleName ?: "Silence active"
            ResolvedSilence.Source.NONE -> if (polling) "Watching for app/calendar rules" else getString(R.string.notification_no_rule)
        }
        // Present parts are joined with a middle dot, for example VIBRATE plus an end time gives
        // "Vibrate · until <time>", and with neither part the body is empty.
        val body = buildList {
            r.mode?.let { add(modeLabel(it)) }
            // DateFormat.getTimeFormat follows the user's 12- or 24-hour setting.
            r.endsAtMillis?.let { add("until ${DateFormat.getTimeFormat(this@HushForegroundService).format(java.util.Date(it))}") }
        }.joinToString(" · ")

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every rebuild.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Tapping this sends ACTION_END_EARLY back to onStartCommand, which calls endCurrentEarly.
        val endEarly = PendingIntent.getService(
            this, 0,
            Intent(this, HushForegroundService::class.java).setAction(ACTION_END_EARLY),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // The notification is ongoing and alerts only once, so the frequent updates from the
        // collector and polls stay silent and it cannot be swiped away.
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_owl)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)

        // The end-early action appears only while silence is active, so a polling-only
        // notification has none.
        if (r.isActive) {
            builder.addAction(
                Notification.Action.Builder(
                    R.drawable.ic_owl,
                    getString(R.string.notification_end_early),
                    endEarly,
                ).build(),
            )
        }
        return builder.build()
    }

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.channel_active_rule_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.channel_active_rule_desc)
            setShowBadge(false)
        }
        // Creating a channel that already exists only updates its name and description, so this
        // can run on every onCreate.
        notificationManager.createNotificationChannel(channel)
    }

    private val ringerChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Every ringer-mode change reaches this, including changes made by the orchestrator
            // itself.
            orchestrator.onExternalRingerChange()
        }
    }

    private val callReceiver = object : BroadcastReceiver() {
        @Suppress("DEPRECATION") // the incoming number still comes in this extra
        override fun onReceive(context: Context, intent: Intent?) {
            orchestrator.onCallStateChanged(
                intent?.getStringExtra(TelephonyManager.EXTRA_STATE),
                intent?.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER),
            )
        }
    }

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    screenOn = false
                    // Suspend the app-poll while the screen is off; the calendar
                    // poll (which doesn't care about the screen) keeps running.
                    mainHandler.post { schedulePollIfNeeded() }
                }
                // Screen-on triggers a full re-evaluation rather than only re-arming, and
                // onReevaluated re-arms the poll afterwards.
                Intent.ACTION_SCREEN_ON -> {
                    screenOn = true
                    // App rules may need immediate re-evaluation on screen-on
                    orchestrator.requestReevaluate { onReevaluated() }
                }
            }
        }
    }

    override fun onDestroy() {
        isRunning = false
        mainHandler.removeCallbacks(pollRunnable)
        // runCatching absorbs the IllegalArgumentException that unregisterReceiver throws for a
        // receiver that is not registered.
        runCatching { unregisterReceiver(ringerChangeReceiver) }
        runCatching { unregisterReceiver(screenReceiver) }
        runCatching { unregisterReceiver(callReceiver) }
        // Cancelling the scope ends the state collection started in observeState.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_END_EARLY = "com.selvovex.hush.action.END_EARLY"
        private const val CHANNEL_ID = "hush_active_rule"
        internal const val NOTIFICATION_ID = 42
        private const val APP_POLL_MS = 10_000L
        private const val CALENDAR_POLL_MS = 60_000L
        /**
         * Volatile makes the latest write visible to isRunning() readers on any thread.
         */
        @Volatile
        private var isRunning = false
        fun isRunning(): Boolean = isRunning

        fun start(context: Context) {
            val intent = Intent(context, HushForegroundService::class.java)
            // This also delivers onStartCommand with no action, which requests a re-evaluation.
            context.startForegroundService(intent)
        }
    }
}

/** How a mode is named to the user, here and on the home screen and the widget. */
internal fun modeLabel(mode: RingerMode): String = when (mode) {
    RingerMode.VIBRATE -> "Vibrate"
    RingerMode.MUTE -> "Mute"
    RingerMode.DND -> "Do Not Disturb"
}
