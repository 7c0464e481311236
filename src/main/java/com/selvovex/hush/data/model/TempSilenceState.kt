package com.selvovex.hush.data.model

/** A temporary silence mode and the time it ends. */
data class TempSilenceState(
    val mode: RingerMode,
    val endsAtMillis: Long,
)
