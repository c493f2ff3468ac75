/*
 * Last known account access state that AccessGatePolicy turns into a decision.
 */
package com.elritro.nezvoni.core

enum class AccessGateStatus {
    UNKNOWN,
    ACTIVE,
    TRIAL,
    MANUAL,
    EXPIRED,
    DENIED,
}
