/*
 * Removes a known block prefix from the start of a rule title, ignoring case, and falls back to
 * the caller label pattern, or an empty string, when nothing remains.
 */
package com.elritro.nezvoni.core

object BlockRuleTitleCleaner {
    fun clean(title: String, callerLabelPattern: String?): String {
        val stripped = stripKnownPrefix(title).trim()
        return stripped.ifBlank {
            callerLabelPattern ?: ""
        }
    }

    private fun stripKnownPrefix(title: String): String {
        val prefix = listOf(
            "Блок подписи:",
            "Блок:",
        ).firstOrNull { title.startsWith(it, ignoreCase = true) } ?: return title
        return title.substring(prefix.length)
    }
}
