/*
 * Decides whether a user must accept the consent document again by comparing the accepted version
 * with the current one, both read as ISO dates. The cloud-sync and sign-in prompt checks are both
 * built on that decision.
 */
package com.elritro.nezvoni.account

import java.time.LocalDate
import java.time.format.DateTimeParseException

object AccountConsentPolicy {
    const val CURRENT_VERSION = "2026-11-15"

    fun needsConsent(acceptedVersion: String?, currentVersion: String = CURRENT_VERSION): Boolean {
        // A null, empty or whitespace-only accepted version always needs consent.
        val accepted = acceptedVersion?.trim()?.takeIf(String::isNotEmpty) ?: return true
        val current = currentVersion.trim()
        if (accepted == current) return false

        // Versions that differ and don't both parse as dates need consent. Otherwise only an
        // earlier accepted date does, and a later one passes.
        val acceptedDate = parseVersionDate(accepted) ?: return true
        val currentDate = parseVersionDate(current) ?: return true
        return acceptedDate.isBefore(currentDate)
    }

    /**
     * Given a session, this is the exact opposite of shouldPromptSignedInUser. Without a session,
     * both are false.
     */
    fun allowsCloudSync(hasSession: Boolean, acceptedVersion: String?): Boolean =
        hasSession && !needsConsent(acceptedVersion)

    fun shouldPromptSignedInUser(hasSession: Boolean, acceptedVersion: String?): Boolean =
        hasSession && needsConsent(acceptedVersion)

    private fun parseVersionDate(version: String): LocalDate? =
        try {
            LocalDate.parse(version)
        } catch (e: DateTimeParseException) {
            null
        }
}
