/*
 * Carries a screening decision with its reason and optional matched rule or trusted-source IDs.
 */
package com.elritro.nezvoni.core

data class ScreeningResult(
    val decision: Decision,
    val reason: DecisionReason,
    val matchedRuleId: String? = null,
    val matchedTrustedSourceId: String? = null
)
