/*
 * Picks the unknown-numbers mode. A stored mode name wins. Otherwise a legacy block flag is
 * migrated. With neither, the choice is BLOCK for an existing install and SILENCE for a new one.
 * It also gives the next mode for a quick toggle.
 */
package com.elritro.nezvoni.core

object UnknownNumbersModePolicy {
    val DEFAULT_FOR_NEW_INSTALL: UnknownNumbersMode = UnknownNumbersMode.SILENCE
    private val LEGACY_DEFAULT: UnknownNumbersMode = UnknownNumbersMode.BLOCK

    /**
     * The stored string must equal an enum name exactly. Null, an unknown or a differently cased
     * name gives null.
     */
    fun fromStorage(value: String?): UnknownNumbersMode? = UnknownNumbersMode.entries.firstOrNull { it.name == value }

    fun resolve(storedMode: String?, legacyBlockUnknown: Boolean?, isExistingInstall: () -> Boolean): UnknownNumbersMode =
        fromStorage(storedMode) ?: migrate(legacyBlockUnknown, legacyBlockUnknown == null && isExistingInstall())

    fun migrate(legacyBlockUnknown: Boolean?, isExistingInstall: Boolean): UnknownNumbersMode = when (legacyBlockUnknown) {
        true -> UnknownNumbersMode.BLOCK
        false -> UnknownNumbersMode.ALLOW
        null -> if (isExistingInstall) LEGACY_DEFAULT else DEFAULT_FOR_NEW_INSTALL
    }

    /**
     * Without stored data this is always a new install. With data but a missing timestamp it
     * counts as existing. Otherwise it counts as existing only if the last update is later than
     * the first install.
     */
    fun isExistingInstall(firstInstallTimeMillis: Long?, lastUpdateTimeMillis: Long?, hasStoredData: Boolean): Boolean {
        if (!hasStoredData) return false
        if (firstInstallTimeMillis == null || lastUpdateTimeMillis == null) return true
        return lastUpdateTimeMillis > firstInstallTimeMillis
    }

    /**
     * Cycles BLOCK, SILENCE, ALLOW, then back to BLOCK.
     */
    fun nextQuickToggle(mode: UnknownNumbersMode): UnknownNumbersMode = when (mode) {
        UnknownNumbersMode.BLOCK -> UnknownNumbersMode.SILENCE
        UnknownNumbersMode.SILENCE -> UnknownNumbersMode.ALLOW
        UnknownNumbersMode.ALLOW -> UnknownNumbersMode.BLOCK
    }
}
