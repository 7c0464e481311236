package com.selvovex.hush.ui.home

import android.content.Context
import android.content.Intent

/** A missing permission with the settings intent that grants it. */
internal data class PermissionNeed(
    val label: String,
    val intent: (Context) -> Intent
)
