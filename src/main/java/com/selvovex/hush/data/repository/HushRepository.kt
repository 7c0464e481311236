/*
 * Mediates every read and write of rules, profiles, contact exceptions and the stored active
 * profile id, so callers see only entities, Flows and suspend calls. Observe methods return DAO
 * Flows for live lists, while suspend methods do one-off reads and writes. Links between tables
 * are kept here by hand: a rule's exceptions are deleted before the rule, and a profile's rules
 * move to the default profile before the profile goes. The active profile id lives in the settings
 * store, where -1 means unset, and ensureActiveProfile repairs it when it is unset or points at a
 * missing profile.
 */
package com.selvovex.hush.data.repository

import com.selvovex.hush.data.db.dao.ContactExceptionDao
import com.selvovex.hush.data.db.dao.ProfileDao
import com.selvovex.hush.data.db.dao.RuleDao
import com.selvovex.hush.data.db.entity.ContactExceptionEntity
import com.selvovex.hush.data.db.entity.ProfileEntity
import com.selvovex.hush.data.db.entity.RuleEntity
import com.selvovex.hush.data.prefs.SettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Single point of contact for all persistence — DAOs and SettingsStore never escape this layer.
 */
@Singleton
class HushRepository @Inject constructor(
    private val ruleDao: RuleDao,
    private val profileDao: ProfileDao,
    private val contactExceptionDao: ContactExceptionDao,
    private val settings: SettingsStore,
) {
    // ── Rules ────────────────────────────────────────────────────────────────────
    fun observeRules(): Flow<List<RuleEntity>> = ruleDao.observeAll()
    fun observeRulesForProfile(profileId: Long): Flow<List<RuleEntity>> = ruleDao.observeForProfile(profileId)
    suspend fun getRuleById(id: Long): RuleEntity? = ruleDao.getById(id)
    suspend fun getAllRulesForProfile(profileId: Long): List<RuleEntity> = ruleDao.getAllForProfile(profileId)
    suspend fun insertRule(rule: RuleEntity): Long = ruleDao.insert(rule)
    suspend fun updateRule(rule: RuleEntity) { ruleDao.update(rule) }
    suspend fun deleteRule(rule: RuleEntity) {
        // Remove the rule's exceptions before the rule itself.
        contactExceptionDao.deleteForRule(rule.id)
        ruleDao.delete(rule)
    }

    /** Clone an existing rule (with all its exceptions) as a new rule. Returns the new rule id. */
    suspend fun copyRule(source: RuleEntity): Long {
        val now = System.currentTimeMillis()
        // Only id, name and timestamps change, and both timestamps share one clock reading; for
        // example a rule named "Night" becomes "Night copy".
        val new = source.copy(
            id = 0L,
            name = "${source.name} copy",
            creationDate = now,
            lastUpdate = now,
        )
        val newId = ruleDao.insert(new)
        // This must run after the insert, because each cloned exception needs newId; the source's
        // exceptions are read by source.id and stay untouched.
        contactExceptionDao.observeForRule(source.id).first().forEach { ex ->
            contactExceptionDao.insert(ex.copy(id = 0L, ruleId = newId, creationDate = now, lastUpdate = now))
        }
        return newId
    }

    suspend fun enabledRuleCount(): Int = ruleDao.countEnabled()
    suspend fun getEnabledRulesForActiveProfile(): List<RuleEntity> {
        // This resolves the profile first, so an unset or stale stored id is repaired before rules
        // are queried.
        val profileId = ensureActiveProfile()
        return ruleDao.getEnabledForProfile(profileId)
    }

    // ── Profiles ─────────────────────────────────────────────────────────────────
    fun observeProfiles(): Flow<List<ProfileEntity>> = profileDao.observeAll()
    suspend fun getProfileById(id: Long): ProfileEntity? = profileDao.getById(id)
    suspend fun customProfileCount(): Int = profileDao.countCustom()
    /**
     * This returns the raw stored value unrepaired, so it can be -1 or the id of a deleted
     * profile.
     */
    fun activeProfileId(): Long = settings.activeProfileId
    suspend fun createProfile(name: String): Long {
        val now = System.currentTimeMillis()
        return profileDao.insert(
            ProfileEntity(name = name.ifBlank { "Profile" }, isDefault = false, creationDate = now, lastUpdate = now)
        )
    }
    suspend fun renameProfile(id: Long, name: String) {
        // The return inside ifBlank leaves renameProfile itself, so a blank name writes nothing.
        val trimmed = name.trim().ifBlank { return }
        val profile = profileDao.getById(id) ?: return
        profileDao.update(profile.copy(name = trimmed, lastUpdate = System.currentTimeMillis()))
    }
    suspend fun deleteProfile(profile: ProfileEntity) {
        // The default profile can never be deleted.
        if (profile.isDefault) return
        // If no default profile exists, the method does nothing and the profile survives.
        val default = profileDao.getDefault() ?: return
        // Rules are moved before the delete so none are left pointing at the removed profile.
        ruleDao.reassignProfile(profile.id, default.id)
        // If the active profile is the one being deleted, the active id moves to the default.
        if (settings.activeProfileId == profile.id) settings.activeProfileId = default.id
        profileDao.delete(profile)
    }
    suspend fun setActiveProfile(id: Long) { settings.activeProfileId = id }

    // ── Global (rule-independent) exceptions / allowlist ─────────────────────────
    fun observeGlobalExceptions(): Flow<List<ContactExceptionEntity>> = contactExceptionDao.observeGlobalDefaults()
    suspend fun getGlobalDefaultExceptions(): List<ContactExceptionEntity> = contactExceptionDao.getGlobalDefaults()
    suspend fun addGlobalException(lookupKey: String, displayName: String, phone: String?): Long =
        addException(null, lookupKey, displayName, phone)

    // ── Per-rule exceptions ──────────────────────────────────────────────────────
    fun observeRuleExceptions(ruleId: Long): Flow<List<ContactExceptionEntity>> = contactExceptionDao.observeForRule(ruleId)
    suspend fun getRuleExceptions(ruleId: Long): List<ContactExceptionEntity> = contactExceptionDao.getForRule(ruleId)
    suspend fun addRuleException(ruleId: Long, lookupKey: String, displayName: String, phone: String?): Long =
        addException(ruleId, lookupKey, displayName, phone)

    /** Shared exception creation — [ruleId] null ⇒ a global entry. */
    private suspend fun addException(ruleId: Long?, lookupKey: String, displayName: String, phone: String?): Long {
        val now = System.currentTimeMillis()
        return contactExceptionDao.insert(
            ContactExceptionEntity(ruleId = ruleId, contactLookupKey = lookupKey, displayName = displayName, phoneNumber = phone, creationDate = now, lastUpdate = now)
        )
    }
    suspend fun deleteException(exception: ContactExceptionEntity) { contactExceptionDao.delete(exception) }
    suspend fun getAllEnabledExceptions(): List<ContactExceptionEntity> = contactExceptionDao.getAllEnabled()

    suspend fun ensureActiveProfile(): Long {
        // If no default profile exists, one is created here, so a default id always exists after
        // this line.
        val defaultId = profileDao.getDefault()?.id ?: profileDao.insert(
            ProfileEntity(name = "Default", isDefault = true, creationDate = System.currentTimeMillis())
        )
        var activeId = settings.activeProfileId
        // -1 means no active profile was ever stored; the default becomes active and is saved.
        if (activeId == SettingsStore.NO_PROFILE) {
            activeId = defaultId
            settings.activeProfileId = activeId
            return activeId
        }
        // If the active profile was deleted out from under us, fall back to default.
        if (profileDao.getById(activeId) == null) {
            // For example, if the stored id is 5, profile 5 is gone and the default is 1, then 1
            // is stored and returned.
            activeId = defaultId
            settings.activeProfileId = activeId
        }
        return activeId
    }
}
