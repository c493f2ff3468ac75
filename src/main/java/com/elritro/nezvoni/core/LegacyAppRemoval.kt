/*
 * Ways LegacyAppMigration.removal can send the user to remove the old app.
 */
package com.elritro.nezvoni.core

enum class LegacyAppRemoval {
    SYSTEM_UNINSTALL,
    APP_SETTINGS,
}
