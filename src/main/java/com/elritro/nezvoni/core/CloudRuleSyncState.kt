/*
 * Lists the four states that account rule sync can be in.
 */
package com.elritro.nezvoni.core

enum class CloudRuleSyncState {
    NOT_SIGNED_IN,
    SESSION_EXPIRED,
    PENDING,
    SYNCED
}
