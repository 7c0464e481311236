/*
 * Merges the active rules, their contact exceptions and any manual temporary silence into one
 * silence decision. Everything, including the rule boundary time, comes from the caller, and
 * resolve reads no other state. A temporary silence skips rule evaluation entirely, and an empty
 * rule list gives the inactive state. Otherwise one winning rule sets the mode while exemptions
 * are pooled from all active rules.
 */
package com.selvovex.hush.engine

import com.selvovex.hush.data.db.entity.ContactExceptionEntity
import com.selvovex.hush.data.db.entity.RuleEntity
import com.selvovex.hush.data.model.ResolvedSilence
import com.selvovex.hush.data.model.TempSilenceState
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Combines whatever is active right now into one [ResolvedSilence].
 *
 * Pure function over inputs:
 *  - the mode with the highest silence priority wins;
 *  - exception lists merge: every contact exempt from any active rule is
 *    exempt under the combined state;
 *  - the manual temporary silence, if set, always overrides rules.
 */
@Singleton
class OverlapResolver @Inject constructor() {

    fun resolve(
        activeRules: List<RuleEntity>,
        exceptionsByRule: Map<Long, List<ContactExceptionEntity>>,
        globalDefaultExceptions: List<ContactExceptionEntity>,
        tempSilence: TempSilenceState?,
        ruleBoundaryMillis: Long?
    ): ResolvedSilence {
        // With a temporary silence, activeRules, exceptionsByRule and ruleBoundaryMillis are
        // ignored. Ring-through is off, and the end time comes from the temporary state.
        if (tempSilence != null) {
            return ResolvedSilence(
                mode = tempSilence.mode,
                // Temporary silence honors the global default list only.
                exceptionContactKeys = globalDefaultExceptions.map { it.contactLookupKey }.toSet(),
                ringThroughPriority = false,
                source = ResolvedSilence.Source.TEMPORARY_SILENCE,
                activeRuleId = null,
                activeRuleName = null,
                endsAtMillis = tempSilence.endsAtMillis
            )
        }

        // This early return also keeps maxWith below from running on an empty list, where it would
        // throw.
        if (activeRules.isEmpty()) {
            return ResolvedSilence.INACTIVE.copy(endsAtMillis = ruleBoundaryMillis)
        }

        // Winner: the most restrictive mode. Ties go to the rule with the highest
        // id, so the choice stays deterministic. The winner's mode AND its
        // ring-through flag travel together — never mixed across rules.
        val winner = activeRules.maxWith(
            compareBy({ it.ringerMode.silencePriority }, { it.id })
        )

        // Two rules with equal silencePriority and ids 3 and 7 give winner 7. The LinkedHashSet
        // drops contacts exempt under several rules while keeping first-seen order.
        val exemptKeys = LinkedHashSet<String>()
        for (rule in activeRules) {
            // A rule that overrides exceptions but has no entry in exceptionsByRule adds no
            // exemptions, rather than falling back to the global list.
            val effective = if (rule.overridesExceptions) {
                exceptionsByRule[rule.id].orEmpty()
            } else {
                globalDefaultExceptions
            }
            exemptKeys += effective.map { it.contactLookupKey }
        }

        return ResolvedSilence(
            mode = winner.ringerMode,
            exceptionContactKeys = exemptKeys,
            ringThroughPriority = winner.ringThroughPriority,
            source = ResolvedSilence.Source.RULE,
            activeRuleId = winner.id,
            activeRuleName = winner.name,
            endsAtMillis = ruleBoundaryMillis
        )
    }
}
