/*
 * Kinds of call log entry. During merging, PROCESSED gives way to the system entry's type.
 */
package com.elritro.nezvoni.core

enum class CallLogEntryType {
    PROCESSED,
    INCOMING,
    OUTGOING,
    MISSED,
    REJECTED,
    BLOCKED,
    SILENCED
}
