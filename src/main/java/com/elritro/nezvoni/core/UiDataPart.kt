/*
 * Names the parts of UI data that UiRefreshDecision can mark for refresh.
 */
package com.elritro.nezvoni.core

enum class UiDataPart {
    PROTECTION,
    SETTINGS,
    ENTITLEMENT,
    PERMISSIONS,
    RULES,
    TRUSTED,
    LOG,
    SUPPORT_QUEUE,
}
