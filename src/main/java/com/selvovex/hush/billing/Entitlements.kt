/*
 * Decides what the user may use. Premium is the paid unlock that BillingManager records; the trial
 * runs for TRIAL_DAYS from the first launch that MainActivity records, and only forward from it,
 * so a clock set back before that launch ends it. App rules, calendar rules and contact
 * exceptions need premium or the trial; without either, the free tier allows 2 enabled rules and
 * 1 custom profile.
 */
package com.selvovex.hush.billing

import android.content.Context
import com.selvovex.hush.data.prefs.SettingsStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class Entitlements @Inject constructor(
    private val settings: SettingsStore,
    @ApplicationContext context: Context,
) {
    fun isPremium(): Boolean = settings.paidUnlocked

    fun isTrialActive(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val start = settings.firstLaunchMillis
        return start != 0L && nowMillis >= start && nowMillis < start + TRIAL_MILLIS
    }

    /** Whole days left, counting a started day as one; 0 once the trial is over. */
    fun trialDaysRemaining(nowMillis: Long = System.currentTimeMillis()): Int {
        if (!isTrialActive(nowMillis)) return 0
        val left = settings.firstLaunchMillis + TRIAL_MILLIS - nowMillis
        return ((left + DAY_MILLIS - 1) / DAY_MILLIS).toInt()
    }

    /** A tip is offered to premium users until they have given one. */
    fun shouldOfferTip(): Boolean = isPremium() && !settings.tipPromptShown

    fun hasAppBasedRules(nowMillis: Long = System.currentTimeMillis()): Boolean = unlocked(nowMillis)

    fun hasCalendarSync(nowMillis: Long = System.currentTimeMillis()): Boolean = unlocked(nowMillis)

    fun hasContactExceptions(): Boolean = unlocked(System.currentTimeMillis())

    fun ruleLimit(): Int = if (unlocked(System.currentTimeMillis())) Int.MAX_VALUE else FREE_RULE_LIMIT

    fun customProfileLimit(): Int =
        if (unlocked(System.currentTimeMillis())) Int.MAX_VALUE else FREE_CUSTOM_PROFILE_LIMIT

    private fun unlocked(nowMillis: Long): Boolean = isPremium() || isTrialActive(nowMillis)

    companion object {
        const val TRIAL_DAYS = 7
        private const val DAY_MILLIS = 86_400_000L
        private const val TRIAL_MILLIS = TRIAL_DAYS * DAY_MILLIS
        const val FREE_RULE_LIMIT = 2
        const val FREE_CUSTOM_PROFILE_LIMIT = 1
    }
}
