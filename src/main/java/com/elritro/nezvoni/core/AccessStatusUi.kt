/*
 * Everything the status card shows, as built by AccessStatusDisplay.describe.
 */
package com.elritro.nezvoni.core

data class AccessStatusUi(
    val title: String,
    val subtitle: String,
    val accountLine: String?,
    val primaryAction: AccessStatusPrimaryAction,
    val tone: AccessStatusTone,
)
