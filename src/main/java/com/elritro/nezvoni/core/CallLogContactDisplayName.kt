/*
 * Updates a call-log entry to match the current contact data. When a non-blank contact name is
 * given, the entry becomes a contact entry: generic reasons are promoted to CONTACT_ALLOWED, and a
 * caller label is kept only if it differs from that name. When no name is given but contacts were
 * readable, the contact fields are cleared and a CONTACT_ALLOWED reason is replaced by one derived
 * from the call type. When contacts are unreadable, the entry is returned unchanged, so the stored
 * contact data is kept.
 */
package com.elritro.nezvoni.core

object CallLogContactDisplayName {
    fun refresh(
        entry: CallLogEntry,
        currentContactName: String?,
        currentContactPhotoUri: String? = null,
        contactsReadable: Boolean,
    ): CallLogEntry {
        val resolvedContactName = currentContactName?.trim()?.takeIf { it.isNotBlank() }
        if (resolvedContactName != null) {
            // A label matching the contact name, ignoring case and outer spaces, is dropped; for
            // example, " mom " against "Mom" gives null.
            val preservedPeerOverride = entry.callerDisplayName
                ?.takeUnless { it.sameDisplayName(resolvedContactName) }
            return entry.copy(
                callerDisplayName = preservedPeerOverride,
                reason = entry.contactReason(),
                contactDisplayName = resolvedContactName,
                contactPhotoUri = currentContactPhotoUri?.trim()?.takeIf { it.isNotBlank() },
            )
        }

        if (!contactsReadable) return entry

        // An entry that was allowed as a contact keeps its caller label only if it had a non-blank
        // contact name; other entries keep their label as is.
        val preservedLabel = if (entry.reason == DecisionReason.CONTACT_ALLOWED) {
            entry.callerDisplayName.takeUnless { entry.contactDisplayName.isNullOrBlank() }
        } else {
            entry.callerDisplayName
        }

        return entry.copy(
            callerDisplayName = preservedLabel,
            reason = if (entry.reason == DecisionReason.CONTACT_ALLOWED) entry.nonContactReason() else entry.reason,
            contactDisplayName = null,
            contactPhotoUri = null,
        )
    }

    private fun String.sameDisplayName(other: String): Boolean =
        trim().equals(other.trim(), ignoreCase = true)

    /**
     * Example: MISSED gives MISSED_CALL. Any type not listed, including incoming, gives
     * INCOMING_CALL.
     */
    private fun CallLogEntry.nonContactReason(): DecisionReason =
        when (type) {
            CallLogEntryType.OUTGOING -> DecisionReason.OUTGOING_CALL
            CallLogEntryType.MISSED -> DecisionReason.MISSED_CALL
            CallLogEntryType.REJECTED -> DecisionReason.REJECTED_CALL
            CallLogEntryType.BLOCKED -> DecisionReason.SYSTEM_BLOCKED
            CallLogEntryType.SILENCED -> DecisionReason.SILENT_MODE_UNKNOWN_CALLER
            else -> DecisionReason.INCOMING_CALL
        }

    /**
     * Only the listed generic reasons are replaced; any other reason is kept, so a contact match
     * does not overwrite it.
     */
    private fun CallLogEntry.contactReason(): DecisionReason =
        when (reason) {
            DecisionReason.UNKNOWN_NUMBER_BLOCKED,
            DecisionReason.UNKNOWN_NUMBER_SILENCED,
            DecisionReason.NO_RULE_MATCHED,
            DecisionReason.INCOMING_CALL,
            DecisionReason.OUTGOING_CALL,
            DecisionReason.MISSED_CALL,
            DecisionReason.REJECTED_CALL,
            DecisionReason.SILENT_MODE_UNKNOWN_CALLER,
            DecisionReason.SILENT_MODE_CONTACT,
            DecisionReason.CONTACT_ALLOWED -> DecisionReason.CONTACT_ALLOWED
            else -> reason
        }
}
