/*
 * Entitlement states of a snapshot, each mapped to the same-named AccessGateStatus.
 */
package com.elritro.nezvoni.data

enum class EntitlementStatus {
    UNKNOWN,
    ACTIVE,
    TRIAL,
    MANUAL,
    EXPIRED,
    DENIED,
}
