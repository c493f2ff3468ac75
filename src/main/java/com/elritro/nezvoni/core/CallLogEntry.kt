/*
 * Holds one call record: the app's decision and reason, plus optional contact, SIM, duration and
 * transport details that merging with system records can fill in.
 */
package com.elritro.nezvoni.core

data class CallLogEntry(
    val id: String,
    val phoneNumber: String?,
    val callerDisplayName: String?,
    val decision: Decision,
    val reason: DecisionReason,
    val createdAtMillis: Long,
    val matchedRuleId: String? = null,
    val type: CallLogEntryType = CallLogEntryType.PROCESSED,
    val contactDisplayName: String? = null,
    val durationSeconds: Long = 0,
    val contactPhotoUri: String? = null,
    val simLabel: String? = null,
    val simPhoneLast4: String? = null,
    val callTransportLabel: String? = null
)
