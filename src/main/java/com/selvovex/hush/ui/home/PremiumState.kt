package com.selvovex.hush.ui.home

/** Resolved premium & trial state the UI renders against. */
data class PremiumState(
    val isPremium: Boolean = false,
    val trialActive: Boolean = false,
    val trialDaysRemaining: Int = 0,
    val offerTip: Boolean = false,
)
