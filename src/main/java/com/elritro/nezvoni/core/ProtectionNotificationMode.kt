/*
 * The three states of the protection notification, as chosen by ProtectionNotificationModePolicy.
 */
package com.elritro.nezvoni.core

enum class ProtectionNotificationMode {
    ACTIVE,
    PAUSED,
    HIDDEN,
}
