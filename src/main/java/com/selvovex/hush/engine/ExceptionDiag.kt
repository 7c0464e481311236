package com.selvovex.hush.engine

/** One exception contact as shown in the diagnostics report. */
data class ExceptionDiag(
    val name: String,
    val number: String?,
    val scope: String
)
