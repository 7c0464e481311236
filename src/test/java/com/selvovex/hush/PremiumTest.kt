/*
 * Drives the home view model through the premium gates. A fresh install starts a seven-day trial
 * that accepts an app rule. An install aged past the trial gets the free tier's refusals. The paid
 * flag lifts those refusals and turns on the tip offer. A second test checks that the purchase
 * calls leave the app unpaid and start no screen here.
 */
package com.selvovex.hush

import com.selvovex.hush.data.model.RuleTriggerType
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PremiumTest {

    @Test
    fun trialUnlocksThenFreeLimitsApplyUntilPremium() {
        val activity = launchHome()
        val vm = activity.vm
        fun ruleCount() = runBlocking { activity.orchestrator.diagnostics().rules.size }
        // Waits for the refusal text, then clears it so the next check cannot pass on a message
        // left over from this one.
        fun refused(expected: String) = awaitUntil { vm.message.value == expected }.also { vm.clearMessage() }

        assertTrue(vm.premium.value.trialActive)
        assertEquals(7, vm.premium.value.trialDaysRemaining)
        vm.saveRule(null, draft("Maps", trigger = RuleTriggerType.APP, appPackage = "com.example.maps"))
        awaitUntil { ruleCount() == 1 }

        // Eight days of 86,400,000 ms each puts first launch one day past the seven-day trial.
        activity.settings.firstLaunchMillis = System.currentTimeMillis() - 8 * 86_400_000L
        vm.refresh()
        assertFalse(vm.premium.value.trialActive)
        vm.saveRule(null, draft("Maps again", trigger = RuleTriggerType.APP, appPackage = "com.example.maps"))
        refused("App-based rules are a premium feature.")
        vm.saveRule(null, draft("Night"))
        awaitUntil { ruleCount() == 2 }
        vm.saveRule(null, draft("Meeting"))
        refused("Free tier allows 2 active rules. Unlock for unlimited.")
        // Keeps a collector on profiles for the reads below; it is cancelled at the end of the
        // test.
        val profiles = MainScope().launch { vm.profiles.collect { } }
        vm.createProfile("Work")
        // The count reaches two after one create, so one profile already exists before it.
        awaitUntil { vm.profiles.value.size == 2 }
        vm.createProfile("Home")
        refused("Free tier allows 1 custom profile. Unlock for unlimited.")

        // Test code stands in for a completed Play purchase.
        activity.settings.paidUnlocked = true
        vm.refresh()
        assertTrue(vm.premium.value.isPremium)
        assertTrue(vm.premium.value.offerTip)
        vm.saveRule(null, draft("Meeting"))
        awaitUntil { ruleCount() == 3 }
        profiles.cancel()
    }

    @Test
    fun withoutPlayThePurchaseAnswersUnpaid() {
        val activity = launchHome()
        // Consumes the launch's permission request so the final check sees only what the purchases
        // start.
        shadowOf(activity).nextStartedActivity // the notification permission request
        activity.vm.purchasePremium(activity)
        activity.vm.purchaseTip(activity, "tip_small")
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(activity.settings.paidUnlocked)
        assertFalse(activity.vm.premium.value.isPremium)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
