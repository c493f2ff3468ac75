/*
 * Immutable snapshot of main-screen data, where each UiDataPart carries a load time and may be
 * flagged stale. withLoaded stamps parts and clears their stale flag, and withInvalidated only
 * adds stale flags. Both return copies.
 */
package com.elritro.nezvoni.core

/**
 * Снимок того, что показывает главный экран. Части снимка (`UiDataPart`) отмечаются
 * временем загрузки в `loadedAtMillis` или помечаются устаревшими в `invalidatedParts`.
 */
data class MainUiSnapshot(
    val settings: ScreeningSettings = ScreeningSettings(),
    val protectionDisabledByEntitlement: Boolean = false,
    /** Email аккаунта; `null`, если его нет. */
    val entitlementEmail: String? = null,
    val sessionExpired: Boolean = false,
    /** Адрес бэкенда; пустая строка по умолчанию. */
    val backendBaseUrl: String = "",
    val rules: List<BlockRule> = emptyList(),
    val trustedSources: List<TrustedSource> = emptyList(),
    val bulkTrustedSources: List<BulkTrustedSource> = emptyList(),
    val visibleCallLog: List<CallLogEntry> = emptyList(),
    val statsCallLog: List<CallLogEntry> = emptyList(),
    val permissions: PermissionSnapshot = PermissionSnapshot(),
    val queuedSupportRequests: Int = 0,
    val loadedAtMillis: Map<UiDataPart, Long> = emptyMap(),
    val invalidatedParts: Set<UiDataPart> = emptySet(),
    val visibleCallLogLoading: Boolean = false,
) {
    /**
     * A part that was never stamped reads as 0L.
     */
    fun loadedAt(part: UiDataPart): Long = loadedAtMillis[part] ?: 0L

    /**
     * The parameter shadows the property, so the old map is reached through this. Map plus
     * overwrites existing keys: {A:5} with parts {A,B} at 9 gives {A:9,B:9}, and A and B leave
     * invalidatedParts.
     */
    fun withLoaded(parts: Set<UiDataPart>, loadedAtMillis: Long): MainUiSnapshot =
        copy(
            loadedAtMillis = this.loadedAtMillis + parts.associateWith { loadedAtMillis },
            invalidatedParts = invalidatedParts - parts,
        )

    /**
     * Load times are kept. Only a later withLoaded for the same part clears the flag.
     */
    fun withInvalidated(parts: Set<UiDataPart>): MainUiSnapshot =
        copy(invalidatedParts = invalidatedParts + parts)

    companion object {
        // Every UiDataPart entry is stamped with the given time, and none is invalidated.
        fun empty(loadedAtMillis: Long = 0L): MainUiSnapshot =
            MainUiSnapshot().withLoaded(UiDataPart.entries.toSet(), loadedAtMillis)
    }
}
