/*
 * Groups app, install channel, Android build, device hardware, kernel and ABI details with Boolean
 * role, permission and filtering flags, an entitlement status string and a queued count into one
 * value of read-only properties.
 */
package com.elritro.nezvoni.core

/**
 * As a data class, equals, hashCode, toString and copy cover every constructor property, so two
 * snapshots holding the same readings compare equal. No property is nullable, so each must get a
 * value at construction.
 */
data class SupportDiagnosticsSnapshot(
    val app: String,
    val installChannel: String,
    val androidSdk: Int,
    val androidRelease: String,
    val androidCodename: String,
    val androidSecurityPatch: String,
    val androidIncremental: String,
    val deviceManufacturer: String,
    val deviceBrand: String,
    val deviceModel: String,
    val deviceProduct: String,
    val deviceName: String,
    val deviceHardware: String,
    val deviceBoard: String,
    val bootloader: String,
    val buildId: String,
    val buildDisplay: String,
    val buildFingerprint: String,
    val buildType: String,
    val buildTags: String,
    val supportedAbis: List<String>,
    val kernelVersion: String,
    val osArchitecture: String,
    val callScreeningRole: Boolean,
    val contactsPermission: Boolean,
    val callLogPermission: Boolean,
    val notificationsPermission: Boolean,
    val callFilteringActive: Boolean,
    val entitlementStatus: String,
    val queuedSupport: Int,
)
