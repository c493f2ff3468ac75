/*
 * Describes a set of phone numbers from one source, with verification details; new instances
 * default to active and outbound-confirmed status.
 */
package com.elritro.nezvoni.core

data class BulkTrustedSource(
    val id: String,
    val title: String,
    val category: String,
    val source: String,
    val sourceTitle: String,
    val verifiedAt: String,
    val verifiedUntil: String?,
    val notes: String,
    val phoneNumbers: Set<String>,
    val active: Boolean = true,
    val trustStatus: TrustedSourceStatus = TrustedSourceStatus.OUTBOUND_CONFIRMED,
)
