/*
 * Turns a support diagnostics snapshot into plain text with one key=value line per field, in a
 * fixed order covering the app, OS build, device hardware, permissions, filtering state and
 * entitlement. Non-text fields become text first, by toString or, for the ABI list, by joining
 * with ", ".
 */
package com.elritro.nezvoni.core

/**
 * Stateless singleton. Output keys mostly mirror snapshot property names, but buildDisplay is
 * printed under the key firmwareDisplay.
 */
object SupportDiagnosticsFormatter {
    /**
     * Each value is trimmed, and if it is then blank it prints as unknown, so every key always
     * appears. For example, an empty supportedAbis list joins to "" and prints as
     * supportedAbis=unknown. Lines are joined with "\n", with no trailing newline.
     */
    fun format(snapshot: SupportDiagnosticsSnapshot): String = listOf(
        "app" to snapshot.app,
        "installChannel" to snapshot.installChannel,
        "androidSdk" to snapshot.androidSdk.toString(),
        "androidRelease" to snapshot.androidRelease,
        "androidCodename" to snapshot.androidCodename,
        "androidSecurityPatch" to snapshot.androidSecurityPatch,
        "androidIncremental" to snapshot.androidIncremental,
        "deviceManufacturer" to snapshot.deviceManufacturer,
        "deviceBrand" to snapshot.deviceBrand,
        "deviceModel" to snapshot.deviceModel,
        "deviceProduct" to snapshot.deviceProduct,
        "deviceName" to snapshot.deviceName,
        "deviceHardware" to snapshot.deviceHardware,
        "deviceBoard" to snapshot.deviceBoard,
        "bootloader" to snapshot.bootloader,
        "buildId" to snapshot.buildId,
        "firmwareDisplay" to snapshot.buildDisplay,
        "buildFingerprint" to snapshot.buildFingerprint,
        "buildType" to snapshot.buildType,
        "buildTags" to snapshot.buildTags,
        "supportedAbis" to snapshot.supportedAbis.joinToString(", "),
        "kernelVersion" to snapshot.kernelVersion,
        "osArchitecture" to snapshot.osArchitecture,
        "callScreeningRole" to snapshot.callScreeningRole.toString(),
        "contactsPermission" to snapshot.contactsPermission.toString(),
        "callLogPermission" to snapshot.callLogPermission.toString(),
        "notificationsPermission" to snapshot.notificationsPermission.toString(),
        "callFilteringActive" to snapshot.callFilteringActive.toString(),
        "entitlementStatus" to snapshot.entitlementStatus,
        "queuedSupport" to snapshot.queuedSupport.toString(),
    ).joinToString("\n") { (key, value) ->
        "$key=${value.trim().ifBlank { "unknown" }}"
    }
}
