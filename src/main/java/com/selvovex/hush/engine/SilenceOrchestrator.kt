/*
 * Turns settings, enabled rules and live foreground-app and calendar state into one resolved
 * silence, applies it to the ringer, and arms the next wake-up. Every public action launches on
 * the injected scope, writes its setting first and then calls reevaluate, so that pass reads the
 * new value. Passes run one at a time behind a mutex. Each pass filters time, app and calendar
 * rules to the active ones, drops an overridden rule, and hands the rest to the overlap resolver.
 * It then publishes state and polling flags, keeps the foreground service alive and refreshes the
 * widget; diagnostics only reads the same sources.
 */
package com.selvovex.hush.engine

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup
import android.telephony.TelephonyManager
import com.selvovex.hush.billing.Entitlements
import com.selvovex.hush.data.db.entity.RuleEntity
import com.selvovex.hush.data.model.ResolvedSilence
import com.selvovex.hush.data.model.RingerMode
import com.selvovex.hush.data.model.RuleTriggerType
import com.selvovex.hush.data.prefs.SettingsStore
import com.selvovex.hush.data.repository.HushRepository
import com.selvovex.hush.service.HushForegroundService
import com.selvovex.hush.util.PermissionsManager
import com.selvovex.hush.widget.HushWidgetProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The single component that turns "the world changed" into "the phone is now in
 * the right silence state".
 *
 * Inputs that call [reevaluate]: scheduler alarms, external ringer changes, and
 * the user starting, pausing or ending a silence.
 */
@Singleton
class SilenceOrchestrator @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val scope: CoroutineScope,
    private val ruleRepository: HushRepository,
    private val ruleEvaluator: RuleEvaluator,
    private val overlapResolver: OverlapResolver,
    private val ringerController: RingerController,
    private val ruleScheduler: RuleScheduler,
    private val settingsStore: SettingsStore,
    private val entitlements: Entitlements,
    private val foregroundAppMonitor: ForegroundAppMonitor,
    private val calendarReader: CalendarReader,
) {
    /**
     * Starts INACTIVE and is written only near the end of reevaluate, after the ringer apply and
     * alarm scheduling, so collectors never see a result whose apply has not been attempted.
     */
    private val _state = MutableStateFlow(ResolvedSilence.INACTIVE)

    /**
     * What [reevaluate] last resolved. Not guaranteed to match the OS ringer if
     * something outside Hush changed it. Use [ringerController].canControlRinger
     * as the check for "does Hush actually have permission to change it."
     */
    val state: StateFlow<ResolvedSilence> = _state.asStateFlow()

    /** True while an app-based or calendar rule is eligible for live matching. */
    private val _needsPolling = MutableStateFlow(false)
    /**
     * Set on every pass from pollingWanted. The same value also decides whether
     * reevaluate starts the foreground service.
     */
    val needsPolling: StateFlow<Boolean> = _needsPolling.asStateFlow()

    /** Like [needsPolling] but only for *app-based* rules. */
    private val _needsAppPolling = MutableStateFlow(false)
    /**
     * True whenever app matching is eligible, even if no app rule currently matches, so polling
     * can detect the app coming to the foreground.
     */
    val needsAppPolling: StateFlow<Boolean> = _needsAppPolling.asStateFlow()

    /** Like [needsPolling] but only for *calendar* rules. */
    private val _needsCalendarPolling = MutableStateFlow(false)
    val needsCalendarPolling: StateFlow<Boolean> = _needsCalendarPolling.asStateFlow()

    /** Mirror of the `pauseUntilMillis` setting for UI consumption (0 = not paused). */
    private val _pauseUntil = MutableStateFlow(0L)
    /**
     * Copied from the store on each reevaluate, not in setPause itself, so it changes only once
     * that pass runs.
     */
    val pauseUntil: StateFlow<Long> = _pauseUntil.asStateFlow()

    /** The silence most recently applied successfully via [ringerController].apply;
     *  used to skip re-applying an unchanged state. */
    private var lastApplied: ResolvedSilence? = null

    /** True while a call from an exception contact has the silence lifted. */
    @Volatile
    private var ringingThrough = false

    /**
     * kotlinx Mutex is not reentrant. Calling reevaluate from code that runs while the lock is
     * held would suspend forever.
     */
    private val reevaluateMutex = Mutex()

    // ---- Re-evaluation --------------------------------------------------------

    /**
     * Fire-and-forget trigger for non-suspend callers. [onDone] runs once the
     * re-evaluation finishes, even if it fails.
     */
    fun requestReevaluate(onDone: (() -> Unit)? = null) {
        // The finally block runs onDone even when reevaluate throws. The exception itself is not
        // caught here.
        scope.launch {
            try {
                reevaluate()
            } finally {
                onDone?.invoke()
            }
        }
    }

    /**
     * Start a temporary silence lasting [durationMinutes] and re-evaluate. It ends
     * when its time passes or earlier via [endCurrentEarly].
     */
    fun startTemporarySilence(
        mode: RingerMode,
        durationMinutes: Int,
        onDone: (() -> Unit)? = null,
    ) {
        scope.launch {
            try {
                // Capture BEFORE the write so the restore snapshot has the pre-Hush ringer, not the silence.
                ringerController.captureRingerForRestore()
                // Example: durationMinutes = 30 gives endsAt = now + 1,800,000 ms. The Long
                // literal makes the product a Long, so large minute counts cannot overflow Int.
                val endsAt = System.currentTimeMillis() + durationMinutes * 60_000L
                // This write must come before reevaluate, which reads the session back through
                // currentTemporarySilence.
                settingsStore.startTemporarySilence(mode, endsAt)
                reevaluate()
            } finally {
                onDone?.invoke()
            }
        }
    }

    /** Set or clear the global pause end time. 0 clears; Long.MAX_VALUE = indefinite. */
    fun setPause(untilMillis: Long, onDone: (() -> Unit)? = null) {
        scope.launch {
            try {
                // reevaluate excludes 0 and Long.MAX_VALUE when choosing the next alarm. An
                // indefinite pause therefore schedules no wake-up for its own end.
                settingsStore.pauseUntilMillis = untilMillis
                reevaluate()
            } finally {
                onDone?.invoke()
            }
        }
    }

    /**
     * "End this early": clears a running temporary silence, or — for a rule-driven
     * silence — marks that rule as overridden until it is no longer the top active
     * rule. The rule itself stays untouched.
     */
    fun endCurrentEarly(onDone: (() -> Unit)? = null) {
        scope.launch {
            try {
                // This reads the last published result, not a fresh evaluation. If the snapshot is
                // neither temporary nor tied to a rule id, only the reevaluate runs.
                val snapshot = _state.value
                if (snapshot.source == ResolvedSilence.Source.TEMPORARY_SILENCE) {
                    settingsStore.clearTemporarySilence()
                } else if (snapshot.activeRuleId != null) {
                    // The override survives only while this rule stays the top active rule.
                    // reevaluate clears it as soon as another rule tops the list or the list is
                    // empty.
                    settingsStore.overriddenRuleId = snapshot.activeRuleId
                }
                reevaluate()
            } finally {
                onDone?.invoke()
            }
        }
    }

    /**
     * Handles a ringer change made outside Hush. Changes arriving within
     * [SELF_CHANGE_DEBOUNCE_MS] of Hush's own last ringer change are ignored;
     * otherwise a rule-driven silence is marked overridden and re-evaluated.
     */
    fun onExternalRingerChange() {
        scope.launch {
            val now = System.currentTimeMillis()
            // Example: Hush last changed the ringer at t. A change seen at t+1,500 ms is below
            // 2,000 and is ignored. One seen at t+2,500 ms is treated as external.
            if (now - settingsStore.lastAppRingerChangeMillis < SELF_CHANGE_DEBOUNCE_MS) return@launch

            val snapshot = _state.value
            // Only meaningful while a rule window is the source of silence; a
            // temporary silence is owned by the user, not Hush's rules.
            if (snapshot.source == ResolvedSilence.Source.RULE &&
                snapshot.activeRuleId != null) {
                // When the silence is not rule-driven, no reevaluate runs here, so the ringer is
                // left as the user set it.
                settingsStore.overriddenRuleId = snapshot.activeRuleId
                reevaluate()
            }
        }
    }

    /**
     * Handles a change of the phone's call state, which HushForegroundService reports while it
     * runs. An incoming call from one of the active silence's exception contacts, found by its
     * number in the contacts provider, rings: the silence is lifted for the call and applied again
     * once the phone is idle. Each incoming call is recorded in one line for diagnostics.
     */
    fun onCallStateChanged(state: String?, number: String?) {
        when (state) {
            // The broadcast comes once without the number and, with call-log access, once with it.
            TelephonyManager.EXTRA_STATE_RINGING -> if (number != null) {
                val silence = _state.value
                val contact = contactFor(number)
                val exception = silence.isActive && contact != null &&
                    contact.first in silence.exceptionContactKeys
                val rang = exception && ringerController.ringThrough()
                if (rang) ringingThrough = true
                val why = when {
                    !silence.isActive -> "rang, no silence was active"
                    rang -> "rang through, an exception contact"
                    exception -> "stayed silent, an exception contact but no Do Not Disturb access"
                    contact == null -> "stayed silent, not a contact"
                    else -> "stayed silent, not an exception contact"
                }
                settingsStore.lastCallDiagnostic = "${contact?.second?.let { "$it ($number)" } ?: number}: $why"
                settingsStore.lastCallMillis = System.currentTimeMillis()
            }
            TelephonyManager.EXTRA_STATE_IDLE -> if (ringingThrough) {
                ringingThrough = false
                scope.launch {
                    reevaluateMutex.withLock { lastApplied = null }
                    reevaluate()
                }
            }
        }
    }

    /**
     * Lookup key and name of the contact that has [number]; null when none has it or the contacts
     * can't be read.
     */
    private fun contactFor(number: String): Pair<String, String>? = runCatching {
        appContext.contentResolver.query(
            Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
            arrayOf(PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME), null, null, null,
        )?.use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else null }
    }.getOrNull()

    /**
     * Compute what silence should be in effect right now, apply it to the ringer,
     * and (re)arm scheduling + polling. Returns the resolved silence (also emitted
     * on [state]). Concurrent callers are serialized via [reevaluateMutex] so no
     * reevaluate ever sees a partially-updated state.
     */
    suspend fun reevaluate(): ResolvedSilence = reevaluateMutex.withLock {
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()

        val silenceSession = settingsStore.currentTemporarySilence(now)
        // When the store reports no session for now, the stored one is cleared. Later passes and
        // endCurrentEarly then see no temporary silence.
        if (silenceSession == null) settingsStore.clearTemporarySilence()

        // Rules are loaded even while paused; only the active set is dropped.
        val enabledProfileRules = ruleRepository.getEnabledRulesForActiveProfile()
        // A pause empties all three active lists. The rules are still needed because
        // nextBoundaryMillis below receives the full enabled list.
        val paused = settingsStore.isPaused(now)
        _pauseUntil.value = settingsStore.pauseUntilMillis

        val activeTimeRules = if (paused) emptyList()
        else enabledProfileRules.filter {
            it.triggerType == RuleTriggerType.TIME && ruleEvaluator.isActive(it, now, zone)
        }

        // App-based rules match on whichever package is in the foreground
        // right now. Only consulted when [Entitlements.hasAppBasedRules]
        // grants the capability.
        //
        // CALENDAR rules are matched on demand here against the live calendar.
        // Capability gate: hasCalendarSync.
        // Enabled filtering is done by getEnabledRulesForActiveProfile.
        val appDrivenRules = enabledProfileRules.filter { it.triggerType == RuleTriggerType.APP }
        val appRulesEligible = !paused && entitlements.hasAppBasedRules(now) && appDrivenRules.isNotEmpty()
        val activeAppRules = if (appRulesEligible) {
            // A null foreground package matches nothing, because rules whose package is null are
            // skipped.
            val foreground = foregroundAppMonitor.currentForegroundPackage(now)
            appDrivenRules.filter { it.triggerAppPackage != null &&
                    it.triggerAppPackage == foreground }
        } else emptyList()
        val calendarDrivenRules = enabledProfileRules.filter { it.triggerType == RuleTriggerType.CALENDAR }
        val calendarRulesEligible = !paused && entitlements.hasCalendarSync(now) && calendarDrivenRules.isNotEmpty()
        val activeCalendarRules = if (calendarRulesEligible) {
            calendarDrivenRules.filter {
                // Each calendar rule queries the reader separately, using its own busy-only flag
                // and keyword.
                calendarReader.hasMatchingEvent(now, it.calendarBusyOnly, it.calendarKeyword)
            }
        } else emptyList()
        val pollingWanted = appRulesEligible || calendarRulesEligible
        _needsPolling.value = pollingWanted
        _needsAppPolling.value = appRulesEligible
        _needsCalendarPolling.value = calendarRulesEligible

        // Each rule has a single trigger type, so no rule can appear twice in this list.
        var activeRules = activeTimeRules + activeAppRules + activeCalendarRules

        // Override guard: drop any rule whose override the user has set.
        // Clear the flag if that rule isn't the top-priority one anymore —
        // an override shouldn't linger after the rule's window is over.
        val topRuleId = activeRules
            .maxWithOrNull(
                compareBy({ it.ringerMode.silencePriority }, { it.id }),
            )?.id ?: SettingsStore.NO_RULE
        // The top rule is the one with the highest silencePriority; ties go to the higher id.
        // Example: rule 3 has a lower priority than rule 7, so the top is 7. An override on 3 is
        // cleared here, while an override on 7 is kept. -1 means both "no override" and "no active
        // rules", so an empty list clears any override.
        if (settingsStore.overriddenRuleId != SettingsStore.NO_RULE && settingsStore.overriddenRuleId != topRuleId) {
            settingsStore.overriddenRuleId = SettingsStore.NO_RULE
        }
        if (settingsStore.overriddenRuleId != SettingsStore.NO_RULE) {
            // This filter runs after the check above, so the top is computed with the overridden
            // rule still present. Filtering first would make another rule the top and clear the
            // override at once. Example: with 7 dropped, rule 3 resolves next.
            activeRules = activeRules.filter { it.id != settingsStore.overriddenRuleId }
        }


        // Receives every enabled rule, including inactive ones and the overridden one, not just
        // the filtered active list.
        val boundary = ruleEvaluator.nextBoundaryMillis(enabledProfileRules, now, zone)

        // Exception lists: only overriding rules need theirs. Global defaults
        // are always loaded.
        val exceptionsForRules = activeRules
            .filter { it.overridesExceptions }
            .associate { r -> r.id to ruleRepository.getRuleExceptions(r.id) }
        val globalExceptions = ruleRepository.getGlobalDefaultExceptions()

        // While paused the active rule list is already empty; a running
        // temporary silence is still handed to the resolver.
        val resolved = overlapResolver.resolve(
            activeRules, exceptionsForRules, globalExceptions, silenceSession, boundary
        ).let { silence ->
            // The resolver doesn't know the window end. Compute it from the
            // single rule that won.
            if (silence.source == ResolvedSilence.Source.RULE &&
                    silence.activeRuleId != null) {
                // first throws when nothing matches. It relies on the resolver returning an id
                // taken from activeRules.
                val activeRule = activeRules.first { it.id == silence.activeRuleId }
                val end = when (activeRule.triggerType) {
                    RuleTriggerType.TIME -> ruleEvaluator.currentWindowEndMillis(activeRule, now, zone)
                    RuleTriggerType.CALENDAR -> calendarReader.matchingEventEndMillis(
                        now, activeRule.calendarBusyOnly, activeRule.calendarKeyword
                    )
                    RuleTriggerType.APP -> null  // open-ended until the app isn't foreground anymore
                }
                // endsAtMillis is null for app rules, and for calendar rules whenever the reader
                // returns null.
                silence.copy(endsAtMillis = end)
            } else silence
        }

        // lastApplied is updated only when apply returns true. A failed apply is therefore retried
        // on the next pass, even if nothing else changed.
        val hasChanged = resolved != lastApplied
        if (hasChanged && ringerController.apply(resolved)) {
            lastApplied = resolved
        }

        // 0 means no pause and Long.MAX_VALUE means an indefinite pause; neither is a real wake-up
        // time.
        val pauseUntil = settingsStore.pauseUntilMillis.takeIf { it != 0L && it != SettingsStore.PAUSE_INDEFINITE }
        // While paused, only the temporary-silence end is relevant; rule boundaries
        // don't matter (we wake at the pause end to resume).
        val nextAlarm = if (paused) listOfNotNull(silenceSession?.endsAtMillis, pauseUntil).minOrNull()
        else listOfNotNull(boundary, silenceSession?.endsAtMillis).minOrNull()
        ruleScheduler.scheduleNext(nextAlarm)

        // Published only after the apply and the scheduling calls have returned.
        _state.value = resolved

        // Keep the foreground service running while a silence is active or an
        // app/calendar rule needs live matching.
        if (resolved.isActive || pollingWanted) ensureServiceRunning()

        // Refresh the home-screen widget whenever the resolved state changed.
        if (hasChanged) {
            // hasChanged compares against lastApplied as it stood before this pass. The widget is
            // refreshed even when the apply failed.
            HushWidgetProvider.refresh(appContext)
        }

        resolved
    }

    // ---- Diagnostics -------------------------------------------------------

    /**
     * Builds a snapshot of the active profile's rules, all enabled exceptions,
     * the current resolved silence and permission state for the diagnostics panel.
     */
    suspend fun diagnostics(): DiagnosticsReport {
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        // Formats with the default locale, e.g. "Tue 3:07:09 PM".
        val nowFriendly = Instant.ofEpochMilli(now).atZone(zone)
            .format(DateTimeFormatter.ofPattern("EEE h:mm:ss a"))

        val profileId = ruleRepository.ensureActiveProfile()
        val profile = ruleRepository.getProfileById(profileId)
        // Unlike reevaluate, this loads every rule of the profile, disabled ones included, so the
        // panel can list them.
        val rules = ruleRepository.getAllRulesForProfile(profileId)
        val foregroundPackage = foregroundAppMonitor.currentForegroundPackage(now)
        // activeNow ignores pause, entitlements and the override. It can be true for a rule that
        // reevaluate dropped.
        val ruleDiagnostics = rules.map { r ->
            val activeNow = when (r.triggerType) {
                // TIME: enabled + inside the time window.
                // APP: enabled + live foreground-app match.
                // CALENDAR: enabled + live event match via [calendarReader].
                RuleTriggerType.TIME -> r.enabled && ruleEvaluator.isActive(r, now, zone)
                RuleTriggerType.CALENDAR -> r.enabled && calendarReader.hasMatchingEvent(
                    now, r.calendarBusyOnly, r.calendarKeyword
                )
                RuleTriggerType.APP -> r.enabled &&
                    r.triggerAppPackage != null &&
                    r.triggerAppPackage == foregroundPackage
            }
            RuleDiag(
                r.name,
                r.enabled,
                activeNow,
                ruleDetail(r),
            )
        }

        // All enabled exceptions, labelled with their owning rule (or "Global").
        val effectiveExceptions = ruleRepository.getAllEnabledExceptions()
            .map { e ->
                ExceptionDiag(
                    e.displayName,
                    e.phoneNumber,
                    e.ruleId?.let { id ->
                        ruleRepository.getRuleById(id)?.name ?: "rule #$id"
                    } ?: "Global",
                )
            }

        // This is the last published result, not a new evaluation, so it can lag behind rule and
        // calendar changes.
        val silence = _state.value
        val resolvedText = if (silence.isActive) {
            "${silence.mode?.name} · ${silence.activeRuleName ?: silence.source.name}"
        } else "No active silence"

        return DiagnosticsReport(
            nowFriendly,
            profile?.name ?: "Default",
            ringerController.canControlRinger(),
            PermissionsManager.hasCallPermissions(appContext),
            PermissionsManager.hasUsageAccess(appContext),
            resolvedText,
            ruleDiagnostics,
            effectiveExceptions,
            settingsStore.lastCallDiagnostic.ifBlank { "No incoming call recorded yet" },
            agoText(now, settingsStore.lastCallMillis),
        )
    }

    private fun ruleDetail(rule: RuleEntity): String {
        val mode = rule.ringerMode.name
        return when (rule.triggerType) {
            RuleTriggerType.TIME -> {
                // Example: startMinuteOfDay 545 gives "09:05". toBinaryString drops leading zeros,
                // so the mask 0b0011111 prints as "11111".
                val s = "%02d:%02d".format(rule.startMinuteOfDay / 60, rule.startMinuteOfDay % 60)
                val e = "%02d:%02d".format(rule.endMinuteOfDay / 60, rule.endMinuteOfDay % 60)
                "$mode · $s–$e · days=${Integer.toBinaryString(rule.daysOfWeekMask)}"
            }
            RuleTriggerType.CALENDAR -> "$mode · calendar"
            RuleTriggerType.APP -> "$mode · app=${rule.triggerAppPackage}"
        }
    }

    private fun agoText(now: Long, then: Long): String {
        // 0 marks that no call was recorded.
        if (then == 0L) return "never"
        val age = now - then
        return when {
            // The integer divisions truncate. Example: age 90,000 gives "1 min ago" and age
            // 7,200,000 gives "2 hr ago".
            age < 60_000 -> "${age / 1000}s ago"
            age < 3_600_000 -> "${age / 60_000} min ago"
            else -> "${age / 3_600_000} hr ago"
        }
    }

    private fun ensureServiceRunning() {
        // The service is started here but never stopped. Android expects a service launched with
        // startForegroundService to call startForeground shortly after it starts.
        if (HushForegroundService.isRunning()) return
        appContext.startForegroundService(Intent(appContext, HushForegroundService::class.java))
    }

    /**
     * Holds only the debounce window used by onExternalRingerChange.
     */
    companion object {
        /** Ringer changes within this many ms of Hush's own last ringer change
         *  are treated as Hush's own and ignored. */
        private const val SELF_CHANGE_DEBOUNCE_MS = 2_000L
    }
}
