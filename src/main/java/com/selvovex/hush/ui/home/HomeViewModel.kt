/*
 * Bridges the home screen to the silencing engine, the rule and profile repository, billing and
 * backup. Read-only StateFlows expose engine state, the active profile's rules, profiles, global
 * exceptions, premium status, a one-shot message and diagnostics. Actions that change rules,
 * profiles or exceptions write through the repository in viewModelScope and then ask the
 * orchestrator to re-evaluate, so the active silence follows the stored data. Premium and
 * free-tier limits are checked before writing, and a refusal is reported only by setting message.
 */
package com.selvovex.hush.ui.home

import android.app.Activity
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvovex.hush.billing.BillingManager
import com.selvovex.hush.billing.Entitlements
import com.selvovex.hush.data.backup.BackupManager
import com.selvovex.hush.data.db.entity.ContactExceptionEntity
import com.selvovex.hush.data.db.entity.ProfileEntity
import com.selvovex.hush.data.db.entity.RuleEntity
import com.selvovex.hush.data.model.ResolvedSilence
import com.selvovex.hush.data.model.RingerMode
import com.selvovex.hush.data.model.RuleTriggerType
import com.selvovex.hush.data.prefs.SettingsStore
import com.selvovex.hush.data.repository.HushRepository
import com.selvovex.hush.engine.DiagnosticsReport
import com.selvovex.hush.engine.SilenceOrchestrator
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Entitlements decides what is allowed and BillingManager triggers refreshes, so premium state is
 * re-read from entitlements rather than kept locally.
 */
class HomeViewModel @Inject constructor(
    private val repository: HushRepository,
    private val orchestrator: SilenceOrchestrator,
    private val entitlements: Entitlements,
    private val billing: BillingManager,
    private val backupManager: BackupManager,
) : ViewModel() {

    /**
     * Passed straight through from the orchestrator, so the screen sees the same resolved silence
     * the engine acts on.
     */
    val resolved: StateFlow<ResolvedSilence?> = orchestrator.state

    /**
     * Seeded synchronously from the repository, then kept in step by refresh, selectProfile,
     * deleteProfile and importBackup, because the rules flow keys off this value.
     */
    private val _activeProfileId = MutableStateFlow(repository.activeProfileId())
    val activeProfileId: StateFlow<Long> = _activeProfileId.asStateFlow()

    /**
     * flatMapLatest cancels the previous profile's rule query when the id changes, so rules from
     * two profiles never mix. WhileSubscribed(5_000) keeps the query alive for five seconds after
     * the last collector leaves, and it starts as an empty list.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val rules = _activeProfileId
        .flatMapLatest { repository.observeRulesForProfile(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val profiles = repository.observeProfiles()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val globalExceptions = repository.observeGlobalExceptions()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _premium = MutableStateFlow(PremiumState())
    val premium: StateFlow<PremiumState> = _premium.asStateFlow()

    /**
     * Holds the latest notice, overwriting any earlier one, until the UI calls clearMessage.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _diagnostics = MutableStateFlow<DiagnosticsReport?>(null)
    val diagnostics: StateFlow<DiagnosticsReport?> = _diagnostics.asStateFlow()

    /**
     * Diagnostics are fetched only on demand, and the report stays null until the first call
     * finishes.
     */
    fun refreshDiagnostics() {
        viewModelScope.launch { _diagnostics.value = orchestrator.diagnostics() }
    }

    /**
     * Asks for a fresh evaluation, opens billing, takes a first snapshot of entitlements, then
     * re-reads them on every billing revision so a finished purchase shows without a restart. The
     * first pass makes sure a profile is active, so the state is read again once it is done.
     */
    init {
        orchestrator.requestReevaluate { refresh() }
        billing.connect()
        refresh()
        viewModelScope.launch { billing.revision.collect { refresh() } }
    }

    /**
     * Rebuilds PremiumState as a whole from entitlements, so all four fields always come from the
     * same read.
     */
    fun refresh() {
        _activeProfileId.value = repository.activeProfileId()
        _premium.value = PremiumState(
            isPremium = entitlements.isPremium(),
            trialActive = entitlements.isTrialActive(),
            trialDaysRemaining = entitlements.trialDaysRemaining(),
            offerTip = entitlements.shouldOfferTip(),
        )
    }

    // ---- Manual silence / pause -------------------------------------------

    fun startTemporarySilence(mode: RingerMode, minutes: Int) =
        orchestrator.startTemporarySilence(mode, minutes)

    fun endEarly() = orchestrator.endCurrentEarly()

    val pauseUntil: StateFlow<Long> = orchestrator.pauseUntil

    /**
     * Pause-until is an epoch-millisecond deadline, so Long.MAX_VALUE pauses with no end and 0L,
     * which is always in the past, ends any pause.
     */
    fun turnHushOff() = orchestrator.setPause(SettingsStore.PAUSE_INDEFINITE)

    fun turnHushOn() = orchestrator.setPause(0L)

    /**
     * The Long literal keeps the product in Long, so large day counts don't overflow Int; days = 3
     * adds 259,200,000 ms to now.
     */
    fun pauseForDays(days: Int) =
        orchestrator.setPause(System.currentTimeMillis() + days * 86_400_000L)

    // ---- Rules --------------------------------------------------------------

    fun toggleRule(rule: RuleEntity, enabled: Boolean) {
        viewModelScope.launch {
            // The copy keeps the rule's id and only changes enabled and the timestamp.
            repository.updateRule(rule.copy(enabled = enabled, lastUpdate = System.currentTimeMillis()))
            orchestrator.requestReevaluate()
        }
    }

    fun deleteRule(rule: RuleEntity) {
        viewModelScope.launch {
            repository.deleteRule(rule)
            orchestrator.requestReevaluate()
        }
    }

    /** Create a new rule, or update an existing one when [existing] is non-null. */
    fun saveRule(existing: RuleEntity?, draft: RuleDraft) {
        // Feature gates run at once on the caller's thread, so a refused save never starts a
        // coroutine or touches the repository.
        if (draft.trigger == RuleTriggerType.APP && !entitlements.hasAppBasedRules()) {
            _message.value = "App-based rules are a premium feature."
            return
        }
        if (draft.trigger == RuleTriggerType.CALENDAR && !entitlements.hasCalendarSync()) {
            _message.value = "Calendar rules are a premium feature."
            return
        }
        viewModelScope.launch {
            // Makes sure a profile exists before a new rule is attached to it.
            val profileId = repository.ensureActiveProfile()
            val now = System.currentTimeMillis()
            if (existing == null) {
                // Only new rules count against ruleLimit, and editing an existing rule is never
                // blocked; with 2 enabled rules and a limit of 2, a third is refused.
                if (repository.enabledRuleCount() >= entitlements.ruleLimit()) {
                    _message.value = "Free tier allows 2 active rules. Unlock for unlimited."
                    return@launch
                }
                repository.insertRule(draft.toEntity(profileId, now))
            } else {
                // applyTo starts from the existing entity, so its id and any fields the draft
                // doesn't cover are carried over.
                repository.updateRule(draft.applyTo(existing).copy(lastUpdate = now))
            }
            orchestrator.requestReevaluate()
        }
    }

    fun copyRule(rule: RuleEntity) {
        viewModelScope.launch {
            // A copy adds a rule, so it faces the same enabled-rule limit as a new one.
            if (repository.enabledRuleCount() >= entitlements.ruleLimit()) {
                _message.value = "Free tier allows 2 active rules. Unlock for unlimited."
                return@launch
            }
            repository.copyRule(rule)
            orchestrator.requestReevaluate()
        }
    }

    // ---- Rule exceptions (premium) -------------------------------------------

    fun exceptionsForRule(ruleId: Long) = repository.observeRuleExceptions(ruleId)

    fun addRuleException(rule: RuleEntity, lookupKey: String, displayName: String, phone: String?) {
        if (!entitlements.hasContactExceptions()) {
            _message.value = "Contact exceptions are a premium feature."
            return
        }
        viewModelScope.launch {
            repository.addRuleException(rule.id, lookupKey, displayName, phone)
            // Setting the exception also turns on overridesExceptions for the rule, and the extra
            // write is skipped when the flag is already set.
            if (!rule.overridesExceptions) {
                repository.updateRule(rule.copy(overridesExceptions = true, lastUpdate = System.currentTimeMillis()))
            }
            orchestrator.requestReevaluate()
        }
    }

    // ---- Profiles -------------------------------------------------------------

    fun createProfile(name: String) {
        viewModelScope.launch {
            // Only custom profiles count against the limit, and nothing is re-evaluated because
            // creating a profile doesn't make it active.
            if (repository.customProfileCount() >= entitlements.customProfileLimit()) {
                _message.value = "Free tier allows 1 custom profile. Unlock for unlimited."
                return@launch
            }
            repository.createProfile(name)
        }
    }

    fun selectProfile(id: Long) {
        viewModelScope.launch {
            repository.setActiveProfile(id)
            // Set only after the repository write, so the rules flow switches profile once the
            // stored choice matches.
            _activeProfileId.value = id
            orchestrator.requestReevaluate()
        }
    }

    fun renameProfile(id: Long, name: String) {
        viewModelScope.launch { repository.renameProfile(id, name) }
    }

    fun deleteProfile(profile: ProfileEntity) {
        viewModelScope.launch {
            repository.deleteProfile(profile)
            // The active id is read back after deletion, so the screen follows whatever profile
            // the repository now reports as active.
            _activeProfileId.value = repository.activeProfileId()
            orchestrator.requestReevaluate()
        }
    }

    // ---- Global contact exceptions --------------------------------------------

    fun addGlobalException(lookupKey: String, displayName: String, phone: String?) {
        if (!entitlements.hasContactExceptions()) {
            _message.value = "Contact exceptions are a premium feature."
            return
        }
        viewModelScope.launch {
            repository.addGlobalException(lookupKey, displayName, phone)
            orchestrator.requestReevaluate()
        }
    }

    fun deleteException(exception: ContactExceptionEntity) {
        viewModelScope.launch {
            repository.deleteException(exception)
            orchestrator.requestReevaluate()
        }
    }

    fun purchasePremium(activity: Activity) {
        // The premium unlock always uses this fixed product id, while tips take one from the
        // caller.
        billing.launchPurchase(activity, "premium_unlock")
    }

    fun purchaseTip(activity: Activity, productId: String) {
        billing.launchPurchase(activity, productId)
    }

    fun clearMessage() {
        _message.value = null
    }

    // ---- Backup / restore -------------------------------------------------------

    fun exportBackup(uri: Uri) {
        viewModelScope.launch {
            // exportTo yields a Result whose success value is the exported item count shown in the
            // message.
            backupManager.exportTo(uri)
                .onSuccess { _message.value = "Backup saved — $it items exported." }
                .onFailure { _message.value = "Backup failed: ${it.message}" }
        }
    }

    fun importBackup(uri: Uri) {
        viewModelScope.launch {
            backupManager.importFrom(uri)
                .onSuccess { summary ->
                    _activeProfileId.value = repository.activeProfileId()
                    refresh()
                    orchestrator.requestReevaluate()
                    _message.value =
                        "Restored ${summary.rules} rules, ${summary.profiles} profiles, ${summary.exceptions} exceptions."
                }
                .onFailure { _message.value = "Restore failed: ${it.message}" }
        }
    }
}
