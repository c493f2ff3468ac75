/*
 * Turns a call-log entry that was blocked as an unknown number into an active block rule with a
 * prefixed id. Any other entry, or one without a non-blank phone number, yields null. isAutoRuleId
 * lets callers tell these rules apart by that prefix.
 */
package com.elritro.nezvoni.core

/**
 * If the call was blocked as an unknown number, turn the raw number into an
 * enabled block rule for this number.
 */
object AutoBlockRuleFactory {
    fun fromUnknownBlockedCall(
        id: String,
        entry: CallLogEntry,
    ): BlockRule? {
        // Only a BLOCK decision with reason UNKNOWN_NUMBER_BLOCKED qualifies, and any other pair
        // returns null.
        if (entry.decision != Decision.BLOCK || entry.reason != DecisionReason.UNKNOWN_NUMBER_BLOCKED) return null

        val phone = entry.phoneNumber?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val displayName = entry.callerDisplayName?.trim()?.takeIf { it.isNotBlank() } ?: phone

        return BlockRule(
            id = autoRuleId(id),
            title = displayName,
            phonePattern = phone,
            callerLabelPattern = entry.callerDisplayName?.trim()?.takeIf { it.isNotBlank() },
            active = true,
            blockByCallerLabel = entry.callerDisplayName?.trim()?.takeIf { it.isNotBlank() } != null,
            blockByPhone = true,
            matchMode = BlockRuleMatchMode.ANY_ENABLED,
            createdAtMillis = entry.createdAtMillis,
        )
    }

    fun isAutoRuleId(id: String): Boolean = id.startsWith(ID_PREFIX)

    /**
     * The prefix is never doubled: "42" becomes "auto-42", while "auto-42" is kept as it is.
     */
    private fun autoRuleId(sourceLogId: String): String =
        if (isAutoRuleId(sourceLogId)) sourceLogId else "$ID_PREFIX$sourceLogId"

    const val ID_PREFIX = "auto-"
}
