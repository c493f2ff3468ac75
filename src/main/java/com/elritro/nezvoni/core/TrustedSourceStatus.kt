/*
 * Trust states of a source; only OUTBOUND_CONFIRMED lets TrustedSourceMatcher match.
 */
package com.elritro.nezvoni.core

enum class TrustedSourceStatus {
    OUTBOUND_CONFIRMED,
    CONTACT_CENTER_ONLY,
    EXCLUDED,
    NEEDS_REVIEW,
}
