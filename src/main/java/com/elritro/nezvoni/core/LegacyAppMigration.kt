/*
 * Pure decisions for moving users off the app installed under LEGACY_PACKAGE: detecting it,
 * routing the role request, choosing how to remove it, and the matching subtitle and cleanup card.
 */
package com.elritro.nezvoni.core

object LegacyAppMigration {
    const val LEGACY_PACKAGE = "com.elritro.nezvoni"

    /**
     * Running as the legacy package itself never counts as a legacy install.
     */
    fun isLegacyInstalled(selfPackage: String, packages: InstalledPackages): Boolean =
        selfPackage != LEGACY_PACKAGE && packages.isInstalled(LEGACY_PACKAGE)

    fun roleRequestRoute(roleAvailable: Boolean, roleHeld: Boolean, legacyInstalled: Boolean): RoleRequestRoute =
        when {
            // Checked first, so an unavailable or already held role goes to settings even when the
            // legacy app is present.
            !roleAvailable || roleHeld -> RoleRequestRoute.DEFAULT_APPS_SETTINGS
            legacyInstalled -> RoleRequestRoute.LEGACY_APP_DIALOG
            else -> RoleRequestRoute.SYSTEM_ROLE_REQUEST
        }

    fun removal(canRequestDelete: Boolean): LegacyAppRemoval =
        if (canRequestDelete) LegacyAppRemoval.SYSTEM_UNINSTALL else LegacyAppRemoval.APP_SETTINGS

    fun requestRoleAfterRemoval(pending: Boolean, legacyInstalled: Boolean, roleHeld: Boolean): Boolean =
        pending && !legacyInstalled && !roleHeld

    fun showsCleanupCard(roleHeld: Boolean, legacyInstalled: Boolean): Boolean =
        roleHeld && legacyInstalled

    fun protectionOffSubtitle(legacyInstalled: Boolean): String =
        if (legacyInstalled) {
            "На телефоне есть старое приложение НеЗвони — включите защиту в этом"
        } else {
            "Настройка займет меньше минуты"
        }
}
