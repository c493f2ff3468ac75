/*
 * Immutable title-and-text pair that, as a data class, compares and copies by value.
 */
package com.elritro.nezvoni.core

data class PausedProtectionNotificationContent(
    val title: String,
    val text: String,
)
