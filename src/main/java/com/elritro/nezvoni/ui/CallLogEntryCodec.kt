/*
 * Flattens a call log entry into a string map and rebuilds it from one, so it can be stored as
 * plain key-value pairs. Both directions build keys as the prefix, a dot and a fixed suffix, so
 * several entries can share one map under different prefixes. Enums travel by their constant names
 * and numbers as decimal strings. The suffixes in toMap and fromMap must stay identical, or fields
 * are lost on a round trip.
 */
package com.elritro.nezvoni.ui

import com.elritro.nezvoni.core.CallLogEntry
import com.elritro.nezvoni.core.CallLogEntryType
import com.elritro.nezvoni.core.Decision
import com.elritro.nezvoni.core.DecisionReason

/**
 * Flat-string (de)serialization of a [CallLogEntry] into a string map, every field stored
 * under a `[prefix].x` key. Writing and reading share this one schema.
 */
object CallLogEntryCodec {

    /**
     * A null entry yields an empty map, which fromMap with the same prefix turns back into null
     * because no id key exists.
     */
    fun toMap(prefix: String, entry: CallLogEntry?): Map<String, String?> {
        val e = entry ?: return emptyMap()
        // Nullable fields keep their key with a null value rather than being dropped.
        return mapOf(
            "$prefix.id" to e.id,
            "$prefix.phone" to e.phoneNumber,
            "$prefix.caller" to e.callerDisplayName,
            "$prefix.decision" to e.decision.name,
            "$prefix.reason" to e.reason.name,
            "$prefix.createdAt" to e.createdAtMillis.toString(),
            "$prefix.rule" to e.matchedRuleId,
            "$prefix.type" to e.type.name,
            "$prefix.contact" to e.contactDisplayName,
            "$prefix.duration" to e.durationSeconds.toString(),
            "$prefix.photo" to e.contactPhotoUri,
            "$prefix.sim" to e.simLabel,
            "$prefix.simLast4" to e.simPhoneLast4,
            "$prefix.transport" to e.callTransportLabel,
        )
    }

    /**
     * Null only when the entry id is missing. Missing or unknown enum values fall back to a
     * default, and missing or malformed numbers fall back to 0.
     */
    fun fromMap(prefix: String, values: Map<String, String?>): CallLogEntry? {
        // An absent key and a key mapped to null both read as null here, so either one ends
        // decoding.
        val id = values["$prefix.id"] ?: return null
        // For example, a stored decision of "MAYBE" makes valueOf throw, runCatching turns that
        // into null, and the entry gets ALLOW; a createdAt of "12a" fails toLongOrNull and becomes
        // 0.
        return CallLogEntry(
            id = id,
            phoneNumber = values["$prefix.phone"],
            callerDisplayName = values["$prefix.caller"],
            decision = values["$prefix.decision"]
                ?.let { runCatching { Decision.valueOf(it) }.getOrNull() } ?: Decision.ALLOW,
            reason = values["$prefix.reason"]
                ?.let { runCatching { DecisionReason.valueOf(it) }.getOrNull() }
                ?: DecisionReason.NO_RULE_MATCHED,
            createdAtMillis = values["$prefix.createdAt"]?.toLongOrNull() ?: 0L,
            matchedRuleId = values["$prefix.rule"],
            type = values["$prefix.type"]
                ?.let { runCatching { CallLogEntryType.valueOf(it) }.getOrNull() }
                ?: CallLogEntryType.PROCESSED,
            contactDisplayName = values["$prefix.contact"],
            durationSeconds = values["$prefix.duration"]?.toLongOrNull() ?: 0L,
            contactPhotoUri = values["$prefix.photo"],
            simLabel = values["$prefix.sim"],
            simPhoneLast4 = values["$prefix.simLast4"],
            callTransportLabel = values["$prefix.transport"],
        )
    }
}
