package com.selvovex.hush

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.selvovex.hush.data.db.entity.ProfileEntity
import com.selvovex.hush.data.db.entity.RuleEntity
import com.selvovex.hush.data.model.DayMask
import com.selvovex.hush.data.model.RingerMode
import com.selvovex.hush.di.DatabaseModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootTest {

    @Test
    fun bootReappliesTheActiveRuleAndArmsItsAlarm() {
        // What was stored before the phone restarted: a rule whose window is open now.
        val db = DatabaseModule.provideDatabase(app)
        runBlocking {
            val profile = db.profileDao().insert(ProfileEntity(name = "Default", isDefault = true))
            db.ruleDao().insert(
                RuleEntity(profileId = profile, name = "Night", ringerMode = RingerMode.MUTE, startMinuteOfDay = minuteNow(),
                    endMinuteOfDay = (minuteNow() + 30) % 1440, daysOfWeekMask = DayMask.EVERY_DAY, oneTimeEpochDay = null),
            )
        }
        db.close()
        grantPolicyAccess()

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        awaitUntil { alarms.peekNextScheduledAlarm() != null }
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
    }
}
