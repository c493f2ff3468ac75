/*
 * Reports call protection setup status: which optional accesses are still missing, and whether
 * both required grants are present.
 */
package com.elritro.nezvoni.core

object ProtectionSetupGate {

    fun missingOptionalAccess(
        callLogPermissionGranted: Boolean,
        canPostNotifications: Boolean,
        androidSdk: Int,
    ): List<OptionalProtectionAccess> = buildList {
        // Call log is listed before notifications. An empty list means no optional access is
        // missing.
        if (!callLogPermissionGranted) add(OptionalProtectionAccess.CALL_LOG)
        if (NotificationPermissionPrompt.shouldShow(androidSdk, canPostNotifications)) {
            add(OptionalProtectionAccess.NOTIFICATIONS)
        }
    }

    /**
     * Only the role and the contacts permission count here; call log and notifications do not
     * affect completeness.
     */
    fun isComplete(
        isCallScreeningRoleHeld: Boolean,
        contactsPermissionGranted: Boolean,
    ): Boolean = isCallScreeningRoleHeld && contactsPermissionGranted
}
