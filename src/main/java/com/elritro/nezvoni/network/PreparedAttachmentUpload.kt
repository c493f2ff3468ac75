/*
 * Bundles a storage key, HTTP method, upload URL, header map and expiry in seconds for one
 * attachment upload.
 */
package com.elritro.nezvoni.network

data class PreparedAttachmentUpload(
    val storageKey: String,
    val method: String,
    val uploadUrl: String,
    val headers: Map<String, String>,
    val expiresInSeconds: Long,
)
