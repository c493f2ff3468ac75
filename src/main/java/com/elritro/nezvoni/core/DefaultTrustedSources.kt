package com.elritro.nezvoni.core

// Lists of trusted sources derived from records, each filtered by status.
object DefaultTrustedSources {
    /**
     * Each record lands in at most one list, keeping records order.
     */
    val automaticAllowlist: List<TrustedSource> = records
        .filter { it.status == TrustedSourceStatus.OUTBOUND_CONFIRMED }
        .map { it.source }

    /**
     * Same list as automaticAllowlist, so contact-center-only, excluded and needs-review records
     * never appear here.
     */
    val all: List<TrustedSource> = automaticAllowlist

    val contactCenterOnly: List<DefaultTrustedSourceRecord> = records
        .filter { it.status == TrustedSourceStatus.CONTACT_CENTER_ONLY }

    val excluded: List<DefaultTrustedSourceRecord> = records
        .filter { it.status == TrustedSourceStatus.EXCLUDED }

    val needsReview: List<DefaultTrustedSourceRecord> = records
        .filter { it.status == TrustedSourceStatus.NEEDS_REVIEW }
}
