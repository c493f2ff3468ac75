/*
 * Holds the screening preferences. By default contacts and trusted sources are allowed, the
 * unknown-numbers mode comes from the new-install policy, and silencing is OFF.
 */
package com.elritro.nezvoni.core

data class ScreeningSettings(
    val allowContacts: Boolean = true,
    val allowTrustedSources: Boolean = true,
    val unknownNumbersMode: UnknownNumbersMode = UnknownNumbersModePolicy.DEFAULT_FOR_NEW_INSTALL,
    val silenceTarget: SilenceTarget = SilenceTarget.OFF,
    val silenceExpiresAtMillis: Long = 0L,
    val silenceUntilNextAppOpen: Boolean = false,
    val silenceFallback: SilenceModeFallback? = null
)
