/*
 * Pairs a sync state with its last sync time, which defaults to 0.
 */
package com.elritro.nezvoni.core

data class CloudRuleSyncSnapshot(
    val state: CloudRuleSyncState,
    val lastSyncedAtMillis: Long = 0L
)
