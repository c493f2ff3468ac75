/*
 * Two email opt-in flags, for support replies and project news, both off by default.
 */
package com.elritro.nezvoni.data

data class UserEmailPreferences(
    val supportEmailRepliesEnabled: Boolean = false,
    val projectNewsEmailsEnabled: Boolean = false,
)
