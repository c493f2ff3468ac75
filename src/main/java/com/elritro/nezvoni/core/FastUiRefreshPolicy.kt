/*
 * Decides which UI data parts to reload. invalidatedBy maps each mutation to the parts it makes
 * outdated, refreshDecision picks visible parts that are invalidated or older than the stale
 * limit, and mergeRequests unions those with pending requests.
 */
package com.elritro.nezvoni.core

object FastUiRefreshPolicy {
    const val DEFAULT_STALE_MILLIS = 15_000L

    fun invalidatedBy(mutation: UiDataMutation): Set<UiDataPart> =
        when (mutation) {
            UiDataMutation.SETTINGS_CHANGED -> setOf(UiDataPart.PROTECTION)
            UiDataMutation.RULES_CHANGED -> setOf(UiDataPart.RULES, UiDataPart.LOG, UiDataPart.PROTECTION)
            UiDataMutation.TRUSTED_SOURCES_CHANGED -> setOf(UiDataPart.TRUSTED, UiDataPart.LOG, UiDataPart.PROTECTION)
            UiDataMutation.LOG_CHANGED -> setOf(UiDataPart.LOG, UiDataPart.PROTECTION, UiDataPart.RULES)
            UiDataMutation.SUPPORT_QUEUE_CHANGED -> setOf(UiDataPart.SUPPORT_QUEUE)
            UiDataMutation.ENTITLEMENT_CHANGED -> setOf(UiDataPart.ENTITLEMENT, UiDataPart.PROTECTION)
            UiDataMutation.PERMISSIONS_CHANGED -> setOf(UiDataPart.PERMISSIONS, UiDataPart.PROTECTION, UiDataPart.LOG)
        }

    fun refreshDecision(
        snapshot: MainUiSnapshot,
        visibleParts: Set<UiDataPart>,
        nowMillis: Long,
        staleAfterMillis: Long = DEFAULT_STALE_MILLIS,
    ): UiRefreshDecision {
        // Only visible parts are considered. A part loaded 20 s ago exceeds the default 15 s and
        // is refreshed, while one loaded exactly 15 s ago is not. The linked set keeps
        // visibleParts order.
        val requested = visibleParts.filterTo(linkedSetOf()) { part ->
            part in snapshot.invalidatedParts || nowMillis - snapshot.loadedAt(part) > staleAfterMillis
        }
        return UiRefreshDecision(
            canRenderImmediately = true,
            refreshParts = requested,
        )
    }

    fun mergeRequests(
        pending: Set<UiDataPart>,
        requested: Set<UiDataPart>,
    ): Set<UiDataPart> = pending + requested
}
