package com.selvovex.hush

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import com.selvovex.hush.stubs.CalendarProviderStub
import com.selvovex.hush.stubs.ContactsProviderStub
import com.selvovex.hush.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Scrolls [this] into view where it lies in the scrolling screen; dialog buttons need no scroll. */
    private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }
    private fun node(text: String, within: String? = null) =
        compose.onNode(hasText(text) and (within?.let { hasAnyAncestor(hasTestTag(it)) } ?: !hasAnyAncestor(isDialog()))).shown()
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).shown()
    private fun click(text: String, within: String? = null) = node(text, within).performClick()
    private fun type(label: String, value: String) = compose.onNodeWithText(label).shown().performTextReplacement(value)
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = waitFor { shows(text) }
    private fun awaitGone(text: String) = waitFor { !shows(text) }

    /** Waits for [done]; when it never comes, prints the screen for the report. */
    private fun waitFor(done: () -> Boolean) = try {
        compose.waitUntil(10_000, done)
    } catch (e: Throwable) {
        compose.onAllNodes(isRoot()).run { repeat(fetchSemanticsNodes().size) { println(get(it).printToString()) } }
        throw e
    }

    /** Fills the rule editor and saves it. */
    private fun newRule(name: String, trigger: String = "Time", fill: () -> Unit = {}) {
        click("New rule")
        type("Rule name", name)
        inDialog(trigger).performClick()
        fill()
        inDialog("Save").performClick()
        waitFor { compose.onAllNodes(hasTestTag("rule $name")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The user picks [result] in the screen that the app opened with [action]. */
    private fun answer(action: String, result: Uri) {
        val activity = shadowOf(compose.activity)
        val request = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.action == action }
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(result))
    }

    @Test
    fun temporarySilenceStartsAndEndsEarly() {
        grantPolicyAccess()
        click("Mute")
        type("Minutes", "15")
        click("Start silence")
        await("Mute · temporary silence until")
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)

        click("End early")
        await("No active silence")
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
    }

    @Test
    fun pauseTurnsHushOffOnAndForDays() {
        click("Turn Hush off")
        await("Hush is off")
        click("Turn Hush on")
        await("Hush is on")
        type("Days", "2")
        click("Pause for days")
        await("Paused until")
    }

    @Test
    fun timeRulesAreCreatedEditedCopiedDisabledAndDeletedWithinTheFreeLimit() {
        compose.activity.settings.firstLaunchMillis = System.currentTimeMillis() - 8 * 86_400_000L
        newRule("Night") { type("Start (HH:MM)", "22:00"); type("End (HH:MM)", "07:00") }
        await("Vibrate · 22:00–07:00")

        click("Edit", within = "rule Night")
        type("Rule name", "Late night")
        inDialog("Do Not Disturb").performClick()
        inDialog("Save").performClick()
        await("Do Not Disturb · 22:00–07:00")

        click("Copy", within = "rule Late night")
        await("Late night copy")
        click("New rule")
        type("Rule name", "Third")
        inDialog("Save").performClick()
        await("Free tier allows 2 active rules. Unlock for unlimited.")
        click("Dismiss")
        awaitGone("Free tier allows")

        compose.onNode(isToggleable() and hasAnyAncestor(hasTestTag("rule Late night copy"))).performScrollTo().performClick()
        compose.waitUntil(10_000) {
            runCatching { compose.onNode(isToggleable() and hasAnyAncestor(hasTestTag("rule Late night copy"))).assertIsOff() }.isSuccess
        }
        click("Delete", within = "rule Late night copy")
        awaitGone("Late night copy")
    }

    @Test
    fun appRuleSilencesWhileItsAppIsInTheForeground() {
        grantPolicyAccess()
        newRule("Maps", "App") { type("App package", "com.example.maps") }
        val service = startedService()

        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        usage.addEvent("com.example.maps", System.currentTimeMillis() - 1_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // the service's next poll

        await("Vibrate · Maps")
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        service.destroy()
    }

    @Test
    fun calendarRuleSilencesDuringAMatchingEvent() {
        grantPolicyAccess()
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
        val now = System.currentTimeMillis()
        app.contentResolver.insert(CalendarContract.Instances.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Instances.TITLE, "Team standup")
            put(CalendarContract.Instances.BEGIN, now - 300_000)
            put(CalendarContract.Instances.END, now + 1_500_000)
            put(CalendarContract.Instances.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
        })

        newRule("Meetings", "Calendar") {
            inDialog("Mute").performClick()
            inDialog("Busy events only").performClick()
            type("Calendar keyword", "standup")
        }

        await("Mute · Meetings until")
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
    }

    @Test
    fun profilesAreCreatedSelectedRenamedAndDeleted() {
        type("New profile", "Work")
        click("Create profile")
        await("Work")
        compose.onNode(isSelectable() and hasAnyAncestor(hasTestTag("profile Work"))).performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.activity.settings.activeProfileId != 1L }

        click("Rename", within = "profile Work")
        type("Profile name", "Office")
        inDialog("Save").performClick()
        await("Office")
        compose.onNode(isSelectable() and hasAnyAncestor(hasTestTag("profile Office"))).assertIsSelected()

        click("Delete", within = "profile Office")
        awaitGone("Office")
        compose.onNode(isSelectable() and hasAnyAncestor(hasTestTag("profile Default"))).assertIsSelected()
    }

    @Test
    fun contactsRingThroughGloballyAndForOneRuleAndItsCopy() {
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        fun contact(key: String, name: String, number: String) = app.contentResolver.insert(ContactsContract.Data.CONTENT_URI,
            ContentValues().apply { put(Phone.LOOKUP_KEY, key); put(Phone.DISPLAY_NAME, name); put(Phone.NUMBER, number) })!!
        fun inDialogShows(text: String) =
            compose.onAllNodes(hasText(text, substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()

        click("Add contact")
        answer(Intent.ACTION_PICK, contact("ana-1", "Ana Diaz", "+1 555 0100"))
        await("Ana Diaz · +1 555 0100")

        newRule("Night")
        click("Exceptions", within = "rule Night")
        inDialog("Add contact to rule").performClick()
        answer(Intent.ACTION_PICK, contact("bo-2", "Bo Lind", "+1 555 0199"))
        waitFor { inDialogShows("Bo Lind · +1 555 0199") }
        inDialog("Done").performClick()

        // A copy takes the rule's own contacts, not the global ones.
        click("Copy", within = "rule Night")
        waitFor { compose.onAllNodes(hasTestTag("rule Night copy")).fetchSemanticsNodes().isNotEmpty() }
        click("Exceptions", within = "rule Night copy")
        waitFor { inDialogShows("Bo Lind") }
        assertFalse(inDialogShows("Ana Diaz"))
        inDialog("Done").performClick()

        click("Delete", within = "exception Ana Diaz")
        awaitGone("Ana Diaz")
    }

    @Test
    fun backupIsExportedAndImportedAndABadFileIsRefused() {
        newRule("Night")
        val file = Uri.fromFile(File(app.cacheDir, "hush-backup.json"))
        click("Export backup")
        answer(Intent.ACTION_CREATE_DOCUMENT, file)
        await("Backup saved — 2 items exported.")

        click("Delete", within = "rule Night")
        awaitGone("Night")
        click("Import backup")
        answer(Intent.ACTION_OPEN_DOCUMENT, file)
        await("Restored 1 rules, 1 profiles, 0 exceptions.")
        await("Night")

        val bad = File(app.cacheDir, "notes.json").apply { writeText("shopping list") }
        click("Import backup")
        answer(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(bad))
        await("Restore failed: That file isn't a valid Hush backup.")
    }

    @Test
    fun diagnosticsShowTheReport() {
        newRule("Night")
        click("Refresh diagnostics")
        await("Profile: Default")
        await("Rule Night: on")
        await("VIBRATE · 22:00–07:00 · days=1111111")
        await("Last call: No incoming call recorded yet (never)")
    }

    @Test
    fun missingPermissionOpensItsSettingsAndGoesOnceGranted() {
        shadowOf(compose.activity).nextStartedActivity // the notification permission request
        click("Grant", within = "Do Not Disturb access")
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)

        // The settings screen covers the app while the user grants access, then the app comes back.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        grantPolicyAccess(compose.activity)
        compose.waitForIdle()
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        awaitGone("Do Not Disturb access")
    }
}
