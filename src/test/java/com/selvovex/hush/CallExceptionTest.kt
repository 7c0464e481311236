package com.selvovex.hush

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.TelephonyManager
import com.selvovex.hush.stubs.ContactsProviderStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallExceptionTest {
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Suppress("DEPRECATION")
    private fun call(state: String, number: String) = app.sendBroadcast(
        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number),
    )

    @Test
    fun exceptionContactRingsThroughAndOthersStaySilenced() {
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(Phone.LOOKUP_KEY, "ana-1"); put(Phone.DISPLAY_NAME, "Ana Diaz"); put(Phone.NUMBER, "+1 555 0100")
        })
        grantPolicyAccess()
        val activity = launchHome()
        activity.vm.addGlobalException("ana-1", "Ana Diaz", "+1 555 0100")
        activity.vm.saveRule(null, draft("Focus"))
        awaitUntil { "ana-1" in activity.orchestrator.state.value.exceptionContactKeys }
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        val service = startedService()

        call(TelephonyManager.EXTRA_STATE_RINGING, "+15550100")
        awaitUntil { audio.ringerMode == AudioManager.RINGER_MODE_NORMAL }
        assertEquals("Ana Diaz (+15550100): rang through, an exception contact", activity.settings.lastCallDiagnostic)
        call(TelephonyManager.EXTRA_STATE_IDLE, "")
        awaitUntil { audio.ringerMode == AudioManager.RINGER_MODE_VIBRATE }

        call(TelephonyManager.EXTRA_STATE_RINGING, "+1 555 0123")
        awaitUntil { activity.settings.lastCallDiagnostic.startsWith("+1 555 0123") }
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)

        val report = runBlocking { activity.orchestrator.diagnostics() }
        assertEquals("+1 555 0123: stayed silent, not a contact", report.lastCall)
        assertTrue(report.lastCallAgo.endsWith("s ago"))
        service.destroy()
    }
}
