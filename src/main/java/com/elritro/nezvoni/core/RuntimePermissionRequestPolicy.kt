/*
 * Decides one next step for a set of runtime permissions: nothing when all are granted, a request
 * when any missing one can still be asked, otherwise settings.
 */
package com.elritro.nezvoni.core

object RuntimePermissionRequestPolicy {
    fun nextAction(states: List<RuntimePermissionState>): RuntimePermissionAction {
        val missing = states.filterNot { it.granted }
        // This also returns NONE for an empty list.
        if (missing.isEmpty()) return RuntimePermissionAction.NONE
        // A missing permission is still requestable if it was never asked or a rationale may be
        // shown. One such permission is enough for REQUEST.
        val requestable = missing.firstOrNull { !it.requestedBefore || it.canShowRationale }
        return if (requestable != null) RuntimePermissionAction.REQUEST else RuntimePermissionAction.OPEN_SETTINGS
    }
}
