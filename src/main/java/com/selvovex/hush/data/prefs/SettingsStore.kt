/*
 * Persists app settings and saved phone state in one private SharedPreferences file. Each property
 * reads its key on every access and writes through an asynchronous apply, and SharedPreferences
 * updates memory at once, so the next read from any caller sees the new value. Temporary silence
 * and the global pause are time-bounded: callers pass the current time in, and expired entries
 * read as absent, with the pause also wiping its own key on expiry. Integer fields that remember
 * the phone's original ringer and DND policy default to UNSET, which keeps a missing snapshot
 * distinct from a real zero.
 */
package com.selvovex.hush.data.prefs

import android.content.Context
import android.content.SharedPreferences
import com.selvovex.hush.data.model.RingerMode
import com.selvovex.hush.data.model.TempSilenceState
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Small key-value store for app preferences, backed by SharedPreferences.
 *
 * Also holds the transient "temporary silence" state.
 */
@Singleton
class SettingsStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * Opened with the application context, which the singleton holds for the app's lifetime; every
     * key below lives in this file, so renaming it leaves all stored values unreachable.
     */
    private val prefs = context.getSharedPreferences("hush_settings", Context.MODE_PRIVATE)

    /**
     * Reads NO_PROFILE (-1) until something writes an id.
     */
    var activeProfileId: Long
        get() = prefs.getLong(KEY_ACTIVE_PROFILE, NO_PROFILE)
        set(value) = prefs.edit().putLong(KEY_ACTIVE_PROFILE, value).apply()

    /** Baseline mode when nothing else is active. Defaults to VIBRATE. */
    var globalDefaultMode: RingerMode
        get() = RingerMode.valueOf(prefs.getString(KEY_DEFAULT_MODE, RingerMode.VIBRATE.name) ?: RingerMode.VIBRATE.name)
        set(value) = prefs.edit().putString(KEY_DEFAULT_MODE, value.name).apply()

    /** Whether hush itself put the phone into DND. */
    var appSetDnd: Boolean
        get() = prefs.getBoolean(KEY_APP_SET_DND, false)
        set(value) = prefs.edit().putBoolean(KEY_APP_SET_DND, value).apply()

    /** ID of the rule currently being overridden, or -1 if not overridden. */
    var overriddenRuleId: Long
        get() = prefs.getLong(KEY_OVERRIDE_RULE, NO_RULE)
        set(value) = prefs.edit().putLong(KEY_OVERRIDE_RULE, value).apply()

    /** The saved original AudioManager ringer mode, or [UNSET] if none is saved. */
    var savedAudioRingerMode: Int
        get() = prefs.getInt(KEY_SAVED_RINGER, UNSET)
        set(value) = prefs.edit().putInt(KEY_SAVED_RINGER, value).apply()

    /** Saved original NotificationManager.Policy fields.
     *  [UNSET] = nothing saved. */
    var savedPriorityCategories: Int
        get() = prefs.getInt(KEY_SAVED_PRIORITY_CATEGORIES, UNSET)
        set(value) = prefs.edit().putInt(KEY_SAVED_PRIORITY_CATEGORIES, value).apply()

    /**
     * Stored under its own key next to savedPriorityCategories, so each field reads UNSET on its
     * own if it was never written.
     */
    var savedPriorityCallSenders: Int
        get() = prefs.getInt(KEY_SAVED_PRIORITY_CALL_SENDERS, UNSET)
        set(value) = prefs.edit().putInt(KEY_SAVED_PRIORITY_CALL_SENDERS, value).apply()

    /**
     * Third field of the same policy snapshot, with the same UNSET default.
     */
    var savedPriorityMessageSenders: Int
        get() = prefs.getInt(KEY_SAVED_PRIORITY_MSG_SENDERS, UNSET)
        set(value) = prefs.edit().putInt(KEY_SAVED_PRIORITY_MSG_SENDERS, value).apply()

    // --- Temporary silence ---

    private var tempSilenceMode: RingerMode?
        get() = prefs.getString(KEY_TEMP_MODE, null)?.let { RingerMode.valueOf(it) }
        set(value) = prefs.edit().putString(KEY_TEMP_MODE, value?.name).apply()

    /** 0 = no pending temporary silence (distinct from "ends at epoch 0"). */
    private var tempSilenceEndMillis: Long
        get() = prefs.getLong(KEY_TEMP_END, 0L)
        set(value) = prefs.edit().putLong(KEY_TEMP_END, value).apply()

    /**
     * Replaces any earlier temporary silence: both keys are overwritten, so only one can be stored
     * at a time.
     */
    fun startTemporarySilence(mode: RingerMode, endsAtMillis: Long) {
        tempSilenceMode = mode
        tempSilenceEndMillis = endsAtMillis
    }

    /**
     * putString with null removes the mode key and the end resets to 0, after which
     * currentTemporarySilence returns null at its first check.
     */
    fun clearTemporarySilence() {
        tempSilenceMode = null
        tempSilenceEndMillis = 0L
    }

    /**
     * Returns the active temporary silence only if it hasn't expired yet.
     */
    fun currentTemporarySilence(nowMillis: Long): TempSilenceState? {
        // A missing mode alone means no temporary silence, whatever end time is stored.
        val mode = tempSilenceMode ?: return null
        val endsAt = tempSilenceEndMillis
        // The end is exclusive: with an end of 1000 and now at 1000, the result is null. An
        // expired entry is reported as absent but stays stored until it is cleared.
        if (endsAt <= nowMillis) return null
        return TempSilenceState(mode, endsAt)
    }

    // --- Global pause ---

    /** 0 = not paused; [PAUSE_INDEFINITE] = paused until manually resumed; any
     *  other value = epoch millis when the pause naturally lapses. See
     *  [isPaused] for how the time-limited case clears itself. */
    var pauseUntilMillis: Long
        get() = prefs.getLong(KEY_PAUSE_UNTIL, 0L)
        set(value) = prefs.edit().putLong(KEY_PAUSE_UNTIL, value).apply()

    /**
     * Returns true while a pause is in effect. Self-clears a finite pause once
     * it has expired.
     */
    fun isPaused(nowMillis: Long): Boolean {
        // The value is read once so that all the checks below use the same stored value.
        val until = pauseUntilMillis
        if (until == 0L) return false
        // Tested before comparing times, although Long.MAX_VALUE would also compare as later than
        // any real now.
        if (until == PAUSE_INDEFINITE) return true
        // With until 5000, now 4999 returns true, while now 5000 resets the key to 0 and returns
        // false, so later calls exit at the first check. This reading method therefore also writes
        // preferences.
        return if (nowMillis < until) true else {
            pauseUntilMillis = 0L
            false
        }
    }

    // --- First launch and purchase state ---

    /** Epoch millis of first launch; 0 = not recorded yet. */
    var firstLaunchMillis: Long
        get() = prefs.getLong(KEY_FIRST_LAUNCH, 0L)
        set(value) = prefs.edit().putLong(KEY_FIRST_LAUNCH, value).apply()

    /** Whether the paid unlock is recorded. */
    var paidUnlocked: Boolean
        get() = prefs.getBoolean(KEY_PAID_UNLOCKED, false)
        set(value) = prefs.edit().putBoolean(KEY_PAID_UNLOCKED, value).apply()

    /** Whether the tip prompt was already shown. */
    var tipPromptShown: Boolean
        get() = prefs.getBoolean(KEY_TIP_PROMPT_SHOWN, false)
        set(value) = prefs.edit().putBoolean(KEY_TIP_PROMPT_SHOWN, value).apply()

    /** Epoch millis of hush's most recent audio-ringer change. */
    var lastAppRingerChangeMillis: Long
        get() = prefs.getLong(KEY_LAST_APP_RINGER, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_APP_RINGER, value).apply()

    /** One-line diagnostic about the last incoming call; empty if none yet. */
    var lastCallDiagnostic: String
        get() = prefs.getString(KEY_LAST_CALL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LAST_CALL, value).apply()

    /** Epoch millis of the last incoming call. */
    var lastCallMillis: Long
        get() = prefs.getLong(KEY_LAST_CALL_MS, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_CALL_MS, value).apply()

    /** Stamp [firstLaunchMillis] with [nowMillis] if it hasn't been recorded
     *  yet; a no-op for every launch after the first. */
    fun markFirstLaunchIfNeeded(nowMillis: Long) {
        // Only a call that finds a stored 0 writes; passing 0 as nowMillis leaves it unrecorded,
        // so the next call stamps again.
        if (firstLaunchMillis == 0L) firstLaunchMillis = nowMillis
    }

    companion object {
        /**
         * These key strings are what is stored on disk; changing one makes its existing value read
         * as the default.
         */
        private const val KEY_ACTIVE_PROFILE = "active_profile_id"
        private const val KEY_DEFAULT_MODE = "global_default_mode"
        private const val KEY_APP_SET_DND = "app_set_dnd"
        private const val KEY_OVERRIDE_RULE = "overridden_rule_id"
        private const val KEY_SAVED_RINGER = "saved_audio_ringer"
        private const val KEY_SAVED_PRIORITY_CATEGORIES = "saved_priority_categories"
        private const val KEY_SAVED_PRIORITY_CALL_SENDERS = "saved_priority_call_senders"
        private const val KEY_SAVED_PRIORITY_MSG_SENDERS = "saved_priority_msg_senders"
        private const val KEY_TEMP_MODE = "temp_silence_mode"
        private const val KEY_TEMP_END = "temp_silence_end"
        private const val KEY_PAUSE_UNTIL = "pause_until_millis"
        private const val KEY_FIRST_LAUNCH = "first_launch_millis"
        private const val KEY_PAID_UNLOCKED = "paid_unlocked"
        private const val KEY_TIP_PROMPT_SHOWN = "tip_prompt_shown"
        private const val KEY_LAST_APP_RINGER = "last_app_ringer_change"
        private const val KEY_LAST_CALL = "last_call_diagnostic"
        private const val KEY_LAST_CALL_MS = "last_call_millis"
        /** Sentinel: paused until the user manually resumes. */
        const val PAUSE_INDEFINITE: Long = Long.MAX_VALUE
        /**
         * Both are -1, the values activeProfileId and overriddenRuleId return when their keys were
         * never written.
         */
        const val NO_PROFILE: Long = -1L
        const val NO_RULE: Long = -1L
        /** Sentinel for a saved Int value that hasn't been set. */
        const val UNSET: Int = Int.MIN_VALUE
    }
}
