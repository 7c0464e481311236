/*
 * Serialises the profile, rule and contact-exception tables plus selected settings into one JSON
 * document written to a user-chosen Uri, and restores them from such a document. Export reads all
 * three tables, builds the tree through the per-entity toJson helpers and writes it in one go.
 * Import reads and parses the whole file and converts every row with the fromJson helpers. Only
 * after that does it replace the tables inside one Room transaction and then apply the settings.
 * Nullable columns go through the putNullable/nullable helper pairs so that null survives the
 * round trip, and both entry points run on the IO dispatcher and report any error as a failed
 * Result instead of throwing.
 */
package com.selvovex.hush.data.backup

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import com.selvovex.hush.data.db.HushDatabase
import com.selvovex.hush.data.db.dao.ContactExceptionDao
import com.selvovex.hush.data.db.dao.ProfileDao
import com.selvovex.hush.data.db.dao.RuleDao
import com.selvovex.hush.data.db.entity.ContactExceptionEntity
import com.selvovex.hush.data.db.entity.ProfileEntity
import com.selvovex.hush.data.db.entity.RuleEntity
import com.selvovex.hush.data.model.RingerMode
import com.selvovex.hush.data.model.RuleTriggerType
import com.selvovex.hush.data.prefs.SettingsStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Exports / imports the user's configuration — profiles, rules, contact exceptions and the
 * core (local) settings — as a single JSON file, so they can back up and restore or move to a
 * new phone by hand.
 *
 * Runs entirely on-device against a Uri the user picks; the file is read and written through
 * the content resolver.
 */
@Singleton
class BackupManager @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val db: HushDatabase,
    private val ruleDao: RuleDao,
    private val profileDao: ProfileDao,
    private val contactExceptionDao: ContactExceptionDao,
    private val settings: SettingsStore,
) {

    /**
     * Row counts per table that a successful import inserted.
     */
    data class ImportSummary(val profiles: Int, val rules: Int, val exceptions: Int)

    /** Writes the full backup to [uri]. Returns the number of rows exported, or a failure. */
    suspend fun exportTo(uri: Uri): Result<Int> = withContext(Dispatchers.IO) {
        /**
         * Any exception from the queries, the JSON building or the stream, including the
         * checkNotNull below, becomes Result.failure rather than propagating.
         */
        runCatching {
            val profiles = profileDao.getAllForBackup()
            val rules = ruleDao.getAllForBackup()
            val exceptions = contactExceptionDao.getAllForBackup()
            val root = JSONObject().apply {
                put(KEY_FORMAT, FORMAT)
                put(KEY_SCHEMA, SCHEMA_VERSION)
                put(KEY_EXPORTED_AT, System.currentTimeMillis())
                put(KEY_SETTINGS, settingsToJson())
                // Each table becomes an array of row objects under its own key; an empty table is
                // written as an empty array, not left out.
                put(KEY_PROFILES, JSONArray().apply { profiles.forEach { put(profileToJson(it)) } })
                put(KEY_RULES, JSONArray().apply { rules.forEach { put(ruleToJson(it)) } })
                put(KEY_EXCEPTIONS, JSONArray().apply { exceptions.forEach { put(exceptionToJson(it)) } })
            }
            // Indenting by two spaces keeps the file readable by hand.
            val bytes = root.toString(2).toByteArray(Charsets.UTF_8)
            // Mode "wt" opens for writing with truncation, so writing over a larger earlier file
            // leaves no stale trailing bytes. A null stream from openOutputStream is turned into a
            // failure carrying the message.
            checkNotNull(context.contentResolver.openOutputStream(uri, "wt")) {
                "Could not open the chosen file for writing."
            }.use {
                it.write(bytes)
            }
            // Total rows across the three tables, e.g. 2 profiles + 5 rules + 3 exceptions gives
            // 10; settings are not counted.
            profiles.size + rules.size + exceptions.size
        }
    }

    /**
     * Restores a backup from [uri]. REPLACES the current profiles/rules/exceptions with the
     * file's contents — intended for a fresh phone or a deliberate restore, not a merge.
     * Validates the file first; a malformed or wrong-format file fails before anything is wiped.
     */
    suspend fun importFrom(uri: Uri): Result<ImportSummary> = withContext(Dispatchers.IO) {
        runCatching {
            val text = checkNotNull(context.contentResolver.openInputStream(uri)) {
                "Could not open the chosen file for reading."
            }.use {
                // The whole file is read into memory and decoded as UTF-8, the same encoding
                // exportTo writes.
                it.readBytes().toString(Charsets.UTF_8)
            }
            // Any parse error is replaced by a user-facing message, so the failed Result carries
            // that text rather than the parser's detail.
            val root = runCatching { JSONObject(text) }.getOrElse {
                error("That file isn't a valid Hush backup.")
            }
            // optString yields an empty string when the key is missing, so valid JSON without the
            // marker is refused here too.
            check(root.optString(KEY_FORMAT) == FORMAT) { "That file isn't a Hush backup." }

            // Every row is converted before anything is deleted: a row missing a required field
            // makes getLong or getString throw, ending the import with the current data untouched.
            // A missing array counts as empty.
            val profiles = root.optJSONArray(KEY_PROFILES).toList().map { profileFromJson(it) }
            val rules = root.optJSONArray(KEY_RULES).toList().map { ruleFromJson(it) }
            val exceptions = root.optJSONArray(KEY_EXCEPTIONS).toList().map { exceptionFromJson(it) }
            // A file with no profiles is refused, since restoring it would leave the profile table
            // empty.
            check(profiles.isNotEmpty()) { "That backup has no profiles in it." }

            // Deletes and inserts share one transaction, so if an insert throws, the deletes are
            // rolled back too.
            db.withTransaction {
                // Delete children first, then profiles; the backup's rows are re-inserted with
                // their original ids.
                contactExceptionDao.deleteAll()
                ruleDao.deleteAll()
                profileDao.deleteAll()
                // Inserts run profiles, then rules, then exceptions, the reverse of the delete
                // order.
                profileDao.insertAll(profiles)
                ruleDao.insertAll(rules)
                contactExceptionDao.insertAll(exceptions)
            }

            // Settings are applied only after the transaction has committed and only when the
            // object is present; a file without it leaves current settings as they are.
            root.optJSONObject(KEY_SETTINGS)?.let { applySettings(it) }

            ImportSummary(profiles.size, rules.size, exceptions.size)
        }
    }

    // --- settings -----------------------------------------------------------------------

    private fun settingsToJson(): JSONObject = JSONObject().apply {
        // The mode is stored by enum name, which applySettings maps back with valueOf.
        put(S_DEFAULT_MODE, settings.globalDefaultMode.name)
        put(S_ACTIVE_PROFILE, settings.activeProfileId)
        put(S_FIRST_LAUNCH, settings.firstLaunchMillis)
        put(S_TIP_PROMPT_SHOWN, settings.tipPromptShown)
        put(S_PAID_UNLOCKED, settings.paidUnlocked)
    }

    private fun applySettings(json: JSONObject) {
        // A blank or unrecognised mode name is skipped and the current mode kept: valueOf throws,
        // runCatching turns that into null, and no assignment happens.
        json.optString(S_DEFAULT_MODE).takeIf { it.isNotBlank() }
            ?.let { runCatching { RingerMode.valueOf(it) }.getOrNull() }
            ?.let { settings.globalDefaultMode = it }
        // An absent key or an explicit JSON null leaves the current value untouched.
        if (json.has(S_ACTIVE_PROFILE) && !json.isNull(S_ACTIVE_PROFILE))
            settings.activeProfileId = json.getLong(S_ACTIVE_PROFILE)
        if (json.has(S_FIRST_LAUNCH) && !json.isNull(S_FIRST_LAUNCH))
            settings.firstLaunchMillis = json.getLong(S_FIRST_LAUNCH)
        // optBoolean falls back to the current value when the stored value cannot be read as a
        // boolean.
        if (json.has(S_TIP_PROMPT_SHOWN))
            settings.tipPromptShown = json.optBoolean(S_TIP_PROMPT_SHOWN, settings.tipPromptShown)
        // S_PAID_UNLOCKED is exported but not restored from the file.
    }

    // --- entity <-> json ----------------------------------------------------------------

    private fun profileToJson(p: ProfileEntity) = JSONObject().apply {
        // Key names here must match the ones profileFromJson reads.
        put("id", p.id); put("name", p.name); put("isDefault", p.isDefault)
        put("sortOrder", p.sortOrder); put("enabled", p.enabled)
        putNullableLong("createdBy", p.createdBy); put("creationDate", p.creationDate)
        putNullableLong("updatedBy", p.updatedBy); put("lastUpdate", p.lastUpdate)
    }

    /**
     * id and name are required and throw when absent; other fields fall back to defaults, e.g. a
     * missing enabled gives true and a missing sortOrder gives 0. Ids are kept as stored, so
     * rules' profileId values still point at the same profiles.
     */
    private fun profileFromJson(o: JSONObject) = ProfileEntity(
        id = o.getLong("id"),
        name = o.getString("name"),
        isDefault = o.optBoolean("isDefault", false),
        sortOrder = o.optInt("sortOrder", 0),
        enabled = o.optBoolean("enabled", true),
        createdBy = o.nullableLong("createdBy"),
        creationDate = o.optLong("creationDate", 0L),
        updatedBy = o.nullableLong("updatedBy"),
        lastUpdate = o.optLong("lastUpdate", 0L),
    )

    /**
     * Every column is written, enums by name and nullable columns as JSON null when empty.
     */
    private fun ruleToJson(r: RuleEntity) = JSONObject().apply {
        put("id", r.id); put("profileId", r.profileId); put("name", r.name)
        put("ringerMode", r.ringerMode.name); put("triggerType", r.triggerType.name)
        put("startMinuteOfDay", r.startMinuteOfDay); put("endMinuteOfDay", r.endMinuteOfDay)
        put("daysOfWeekMask", r.daysOfWeekMask)
        putNullableLong("oneTimeEpochDay", r.oneTimeEpochDay)
        putNullableString("triggerAppPackage", r.triggerAppPackage)
        put("exitOnScreenOff", r.exitOnScreenOff); put("exitOnAppSwitch", r.exitOnAppSwitch)
        put("exitOnAppClose", r.exitOnAppClose)
        put("calendarBusyOnly", r.calendarBusyOnly); putNullableString("calendarKeyword", r.calendarKeyword)
        put("overridesExceptions", r.overridesExceptions)
        put("ringThroughPriority", r.ringThroughPriority)
        put("enabled", r.enabled)
        putNullableLong("createdBy", r.createdBy); put("creationDate", r.creationDate)
        putNullableLong("updatedBy", r.updatedBy); put("lastUpdate", r.lastUpdate)
    }

    /**
     * ringerMode is strict, so an unknown name makes valueOf throw and fails the import. An
     * unknown or missing triggerType falls back to TIME, because optString gives an empty string
     * that valueOf rejects.
     */
    private fun ruleFromJson(o: JSONObject) = RuleEntity(
        id = o.getLong("id"),
        profileId = o.getLong("profileId"),
        name = o.getString("name"),
        ringerMode = RingerMode.valueOf(o.getString("ringerMode")),
        triggerType = runCatching { RuleTriggerType.valueOf(o.optString("triggerType")) }
            .getOrDefault(RuleTriggerType.TIME),
        startMinuteOfDay = o.optInt("startMinuteOfDay", 0),
        endMinuteOfDay = o.optInt("endMinuteOfDay", 0),
        daysOfWeekMask = o.optInt("daysOfWeekMask", 0),
        oneTimeEpochDay = o.nullableLong("oneTimeEpochDay"),
        triggerAppPackage = o.nullableString("triggerAppPackage"),
        exitOnScreenOff = o.optBoolean("exitOnScreenOff", true),
        exitOnAppSwitch = o.optBoolean("exitOnAppSwitch", true),
        exitOnAppClose = o.optBoolean("exitOnAppClose", true),
        calendarBusyOnly = o.optBoolean("calendarBusyOnly", false),
        calendarKeyword = o.nullableString("calendarKeyword"),
        overridesExceptions = o.optBoolean("overridesExceptions", false),
        ringThroughPriority = o.optBoolean("ringThroughPriority", false),
        enabled = o.optBoolean("enabled", true),
        createdBy = o.nullableLong("createdBy"),
        creationDate = o.optLong("creationDate", 0L),
        updatedBy = o.nullableLong("updatedBy"),
        lastUpdate = o.optLong("lastUpdate", 0L),
    )

    /**
     * Key names here must match the ones exceptionFromJson reads.
     */
    private fun exceptionToJson(e: ContactExceptionEntity) = JSONObject().apply {
        put("id", e.id); putNullableLong("ruleId", e.ruleId)
        put("contactLookupKey", e.contactLookupKey); put("displayName", e.displayName)
        putNullableString("phoneNumber", e.phoneNumber); put("enabled", e.enabled)
        putNullableLong("createdBy", e.createdBy); put("creationDate", e.creationDate)
        putNullableLong("updatedBy", e.updatedBy); put("lastUpdate", e.lastUpdate)
    }

    /**
     * contactLookupKey and displayName are required; ruleId stays null when absent or JSON null.
     */
    private fun exceptionFromJson(o: JSONObject) = ContactExceptionEntity(
        id = o.getLong("id"),
        ruleId = o.nullableLong("ruleId"),
        contactLookupKey = o.getString("contactLookupKey"),
        displayName = o.getString("displayName"),
        phoneNumber = o.nullableString("phoneNumber"),
        enabled = o.optBoolean("enabled", true),
        createdBy = o.nullableLong("createdBy"),
        creationDate = o.optLong("creationDate", 0L),
        updatedBy = o.nullableLong("updatedBy"),
        lastUpdate = o.optLong("lastUpdate", 0L),
    )

    // --- json helpers -------------------------------------------------------------------

    // JSONObject.put with a null value removes the key, so null nullable fields are written as
    // the JSONObject.NULL sentinel; the readers treat both absent and NULL as null.
    private fun JSONObject.putNullableLong(key: String, value: Long?) {
        put(key, value ?: JSONObject.NULL)
    }
    private fun JSONObject.putNullableString(key: String, value: String?) {
        put(key, value ?: JSONObject.NULL)
    }
    /**
     * e.g. {"ruleId":7} gives 7, while {"ruleId":null} or a missing key gives null, where a plain
     * getLong would throw in both cases.
     */
    private fun JSONObject.nullableLong(key: String): Long? = if (has(key) && !isNull(key)) getLong(key) else null
    private fun JSONObject.nullableString(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null
    /**
     * A null array becomes an empty list; an element that is not an object makes getJSONObject
     * throw.
     */
    private fun JSONArray?.toList(): List<JSONObject> =
        if (this == null) emptyList() else List(length()) { getJSONObject(it) }

    /**
     * FORMAT is the marker importFrom checks. These key names and the literal field names in the
     * converters together define the file layout.
     */
    companion object {
        private const val FORMAT = "hush-backup"
        private const val SCHEMA_VERSION = 1

        private const val KEY_FORMAT = "format"
        private const val KEY_SCHEMA = "schemaVersion"
        private const val KEY_EXPORTED_AT = "exportedAt"
        private const val KEY_SETTINGS = "settings"
        private const val KEY_PROFILES = "profiles"
        private const val KEY_RULES = "rules"
        private const val KEY_EXCEPTIONS = "contactExceptions"

        private const val S_DEFAULT_MODE = "globalDefaultMode"
        private const val S_ACTIVE_PROFILE = "activeProfileId"
        private const val S_FIRST_LAUNCH = "firstLaunchMillis"
        private const val S_TIP_PROMPT_SHOWN = "tipPromptShown"
        private const val S_PAID_UNLOCKED = "paidUnlocked"

        /**
         * Unlike the other constants these two are public, so code outside this class can use them
         * when creating the file.
         */
        const val MIME_TYPE = "application/json"
        const val SUGGESTED_FILENAME = "hush-backup.json"
    }
}
