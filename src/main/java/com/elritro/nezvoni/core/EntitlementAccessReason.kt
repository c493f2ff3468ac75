/*
 * Reasons EntitlementPolicy gives for allowing or denying access, including cached grace.
 */
package com.elritro.nezvoni.core

enum class EntitlementAccessReason {
    ACTIVE,
    EXPIRED,
    SERVER_UNKNOWN_GRACE,
    SERVER_UNKNOWN_NO_GRACE,
}
