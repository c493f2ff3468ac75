/*
 * Immutable record of four permission flags and an SDK level, all defaulting to false or zero.
 */
package com.elritro.nezvoni.core

data class PermissionSnapshot(
    val isCallScreeningRoleHeld: Boolean = false,
    val contactsPermissionGranted: Boolean = false,
    val callLogPermissionGranted: Boolean = false,
    val canPostNotifications: Boolean = false,
    val androidSdk: Int = 0,
)
