package com.selvovex.hush.engine

/** A gathered snapshot of the diagnostics state. */
data class DiagnosticsReport(
    val nowText: String,
    val activeProfileName: String,
    val dndAccess: Boolean,
    val callPermissions: Boolean,
    val usageAccess: Boolean,
    /** Human-readable resolved state. */
    val resolvedText: String,
    val rules: List<RuleDiag>,
    val exceptions: List<ExceptionDiag>,
    val lastCall: String,
    val lastCallAgo: String
)
