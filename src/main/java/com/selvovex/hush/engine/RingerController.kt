/*
 * Turns a resolved silence outcome into system state: vibrate and mute set the AudioManager ringer
 * mode, DND writes a NotificationManager policy and the priority interruption filter, and a null
 * mode releases everything. apply is the entry point and dispatches to one private path, which
 * undoes any DND the app set, writes, then time-stamps the change in SettingsStore. SettingsStore
 * holds the shared state: the app-set-DND flag plus the saved ringer mode and saved DND policy,
 * where UNSET means nothing is saved. captureRingerForRestore has to run before silencing, or
 * release falls back to normal ringing instead of the user's mode.
 */
package com.selvovex.hush.engine

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import com.selvovex.hush.data.model.ResolvedSilence
import com.selvovex.hush.data.model.RingerMode
import com.selvovex.hush.data.prefs.SettingsStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The single owner of system ringer control. Everything else calls [apply].
 *
 * Vibrate and mute go through AudioManager ringer modes; DND goes through
 * NotificationManager interruption filters and policy.
 *
 * Whether the *app* set DND is tracked in settings ([SettingsStore.appSetDnd]),
 * and every app-made change is time-stamped there.
 */
@Singleton
class RingerController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val audioManager: AudioManager,
    private val notificationManager: NotificationManager,
    private val settings: SettingsStore,
) {
    /** Whether Hush holds notification-policy access (required to set DND). */
    fun canControlRinger(): Boolean = notificationManager.isNotificationPolicyAccessGranted

    /**
     * Applies the resolved outcome. Honors an active manual override (skips silently).
     * Returns true if it actually wrote something.
     */
    fun apply(resolved: ResolvedSilence): Boolean {
        // Leave things alone while the user has overridden the active rule.
        if (resolved.source == ResolvedSilence.Source.RULE &&
            resolved.activeRuleId != null &&
            settings.overriddenRuleId == resolved.activeRuleId
        ) return false
        // Without notification-policy access nothing is written, not even the ringer mode, and
        // apply reports false.
        if (!canControlRinger()) return false
        return try {
            when (resolved.mode) {
                null -> release()
                RingerMode.VIBRATE -> applyVibrate()
                RingerMode.MUTE -> applyMute()
                RingerMode.DND -> applyDnd(resolved.ringThroughPriority)
            }
            // True is returned for every mode that reaches dispatch, including a DND request that
            // applyDnd chose not to act on.
            true
        } catch (sec: SecurityException) {
            false // policy access revoked
        }
    }

    private fun applyVibrate() {
        clearAppDndIfSet()
        audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        stampAppChange()
    }

    private fun applyMute() {
        clearAppDndIfSet()
        audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
        stampAppChange()
    }

    private fun applyDnd(ringThroughPriority: Boolean) {
        if (!canControlRinger()) return
        // Leave DND alone if it is already on and the app did not turn it on.
        val currentFilter = notificationManager.currentInterruptionFilter
        // Any filter other than ALL counts as DND being on; together with appSetDnd false, this
        // means the user turned it on, so the app neither changes nor claims it.
        val userInControl = currentFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        if (userInControl && !settings.appSetDnd) return

        // The save happens before the overwrite below and is skipped if a policy is already held,
        // so repeated DND calls keep the user's original policy, not the app's.
        savePolicyIfNeeded()

        val categories = if (ringThroughPriority) {
            NotificationManager.Policy.PRIORITY_CATEGORY_CALLS or
                NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS
        } else {
            0 // pure silence: allow nothing
        }
        val policy = NotificationManager.Policy(
            categories,
            NotificationManager.Policy.PRIORITY_SENDERS_STARRED,
            0,
        )
        notificationManager.notificationPolicy = policy
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // Marking this DND as the app's lets clearAppDndIfSet undo it later and lets the check
        // above allow the app to rewrite it.
        settings.appSetDnd = true
        stampAppChange()
    }

    /** Remember the user's old DND policy once, so release can put it back. */
    private fun savePolicyIfNeeded() {
        if (settings.savedPriorityCategories != SettingsStore.UNSET) return
        val policy = notificationManager.notificationPolicy
        settings.savedPriorityCategories = policy.priorityCategories
        settings.savedPriorityCallSenders = policy.priorityCallSenders
        settings.savedPriorityMessageSenders = policy.priorityMessageSenders
    }

    private fun restorePolicyIfSaved() {
        // UNSET in the categories slot means no policy was saved; after restoring, all
        // three slots are reset to it so the next DND session saves afresh.
        if (settings.savedPriorityCategories == SettingsStore.UNSET) return
        notificationManager.notificationPolicy = NotificationManager.Policy(
            settings.savedPriorityCategories,
            settings.savedPriorityCallSenders,
            settings.savedPriorityMessageSenders,
        )
        settings.savedPriorityCategories = SettingsStore.UNSET
        settings.savedPriorityCallSenders = SettingsStore.UNSET
        settings.savedPriorityMessageSenders = SettingsStore.UNSET
    }

    /** Restore sound. */
    fun release() {
        clearAppDndIfSet()
        // Restore the saved ringer mode, or normal if none was saved.
        val restore = settings.savedAudioRingerMode
        // Example: a mute applied without captureRingerForRestore ends at RINGER_MODE_NORMAL here,
        // and clearing the slot afterwards lets the next silence period capture again.
        audioManager.ringerMode =
            if (restore != SettingsStore.UNSET) restore else AudioManager.RINGER_MODE_NORMAL
        settings.savedAudioRingerMode = SettingsStore.UNSET
        stampAppChange()
    }

    /**
     * Lets the phone ring for one call through the current silence: DND that Hush set is lifted
     * and the ringer is set to normal. Returns false, changing nothing, without policy access.
     * The silence comes back with the next apply.
     */
    fun ringThrough(): Boolean {
        if (!canControlRinger()) return false
        clearAppDndIfSet()
        audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
        stampAppChange()
        return true
    }

    private fun stampAppChange() {
        settings.lastAppRingerChangeMillis = System.currentTimeMillis()
    }

    /**
     * Remember the user's ringer mode the first time we silence things,
     * so [release] can restore it.
     */
    fun captureRingerForRestore() {
        // Only the first capture sticks, so capturing again while the app already holds the phone
        // on vibrate does not replace the user's earlier mode.
        if (settings.savedAudioRingerMode == SettingsStore.UNSET) {
            settings.savedAudioRingerMode = audioManager.ringerMode
        }
    }

    private fun clearAppDndIfSet() {
        if (settings.appSetDnd && canControlRinger()) {
            restorePolicyIfSaved()
            // Return to "all allowed".
            notificationManager.setInterruptionFilter(
                NotificationManager.INTERRUPTION_FILTER_ALL,
            )
        }
        // The flag is cleared even without policy access, so the app stops treating any current
        // DND as its own.
        settings.appSetDnd = false
    }
}
