package com.elritro.nezvoni.network

/** サーバー上のEmail・購読状態。 */
data class RemoteMe(
    val email: String?,
    val installationUuid: String?,
    val deviceActive: Boolean,
    val supportEmailRepliesEnabled: Boolean = false,
    val projectNewsEmailsEnabled: Boolean = false,
    val consentVersion: String? = null,
    val consentVersionReported: Boolean = false,
)
