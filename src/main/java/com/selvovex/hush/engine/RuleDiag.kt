package com.selvovex.hush.engine

/** Diagnostic summary of one rule. */
data class RuleDiag(val name: String, val enabled: Boolean, val activeNow: Boolean, val detail: String)
