/*
 * Merges local and remote block rules by id, and picks the Russian status text for account rule
 * sync from session, pending and last-sync values.
 */
package com.elritro.nezvoni.core

object CloudRuleSyncPolicy {
    fun mergeLocalAndRemote(local: List<BlockRule>, remote: List<BlockRule>): List<BlockRule> {
        val mergedById = linkedMapOf<String, BlockRule>()
        remote.forEach { rule ->
            if (rule.id.isNotBlank()) mergedById[rule.id] = rule
        }
        // Local rules go in after remote ones, so a local rule replaces a remote rule with the
        // same id, and rules with blank ids are dropped.
        local.forEach { rule ->
            if (rule.id.isNotBlank()) mergedById[rule.id] = rule
        }
        return mergedById.values.toList()
    }

    fun statusText(
        hasSession: Boolean,
        pending: Boolean,
        lastSyncedAtMillis: Long,
        sessionExpired: Boolean = false
    ): String = when {
        // The branches are checked in order: a missing session comes first, then pending, and a
        // last sync time of 0 means nothing has been saved yet.
        !hasSession -> if (sessionExpired) {
            "Вход устарел. Войдите по email заново, чтобы правила снова сохранялись в аккаунте."
        } else {
            "Войдите, чтобы сохранять правила в аккаунте"
        }
        pending -> "Правила ждут синхронизации"
        lastSyncedAtMillis > 0L -> "Правила сохранены в аккаунте"
        else -> "Правила будут сохранены в аккаунте"
    }
}
