/*
 * Carries the outcome of deciding the phone's silence state: the mode, which contacts still ring,
 * whether priority callers ring through, which rule or temporary silence produced it, and when it
 * ends.
 */
package com.selvovex.hush.data.model

/**
 * The resolved answer to "what should the phone be doing right now?".
 * A null [mode] means no silence is active.
 */
data class ResolvedSilence(
    val mode: RingerMode?,
    val exceptionContactKeys: Set<String>,
    val ringThroughPriority: Boolean,
    val source: Source,
    val activeRuleId: Long?,
    val activeRuleName: String?,
    val endsAtMillis: Long?,
) {
    val isActive: Boolean get() = mode != null

    enum class Source { NONE, RULE, TEMPORARY_SILENCE }

    companion object {
        /**
         * Every field is empty or off, and isActive is false because mode is null.
         */
        val INACTIVE = ResolvedSilence(
            mode = null,
            exceptionContactKeys = emptySet(),
            ringThroughPriority = false,
            source = Source.NONE,
            activeRuleId = null,
            activeRuleName = null,
            endsAtMillis = null,
        )
    }
}
