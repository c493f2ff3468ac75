/*
 * Lists the kinds of access: trial, subscription, manual access, or none.
 */
package com.elritro.nezvoni.core

enum class EntitlementAccessKind {
    TRIAL,
    SUBSCRIPTION,
    MANUAL_ACCESS,
    NONE,
}
