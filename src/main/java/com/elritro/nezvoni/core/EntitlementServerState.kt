/*
 * States the server can report for an entitlement, mapped by EntitlementPolicy.evaluate.
 */
package com.elritro.nezvoni.core

enum class EntitlementServerState {
    ACTIVE_TRIAL,
    ACTIVE_SUBSCRIPTION,
    ACTIVE_MANUAL_ACCESS,
    EXPIRED,
    UNKNOWN,
}
