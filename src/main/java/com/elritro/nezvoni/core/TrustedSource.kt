/*
 * Describes one trusted phone number with its provenance; unless set, it is active,
 * outbound-confirmed and exact-match, with blank title and notes and no expiry.
 */
package com.elritro.nezvoni.core

data class TrustedSource(
    val id: String,
    val title: String,
    val phoneNumber: String,
    val category: String,
    val source: String,
    val verifiedAt: String,
    val active: Boolean = true,
    val trustStatus: TrustedSourceStatus = TrustedSourceStatus.OUTBOUND_CONFIRMED,
    val matchType: TrustedSourceMatchType = TrustedSourceMatchType.EXACT,
    val sourceTitle: String = "",
    val notes: String = "",
    val verifiedUntil: String? = null,
)
