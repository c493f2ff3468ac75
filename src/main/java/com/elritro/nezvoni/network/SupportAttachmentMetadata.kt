/*
 * Describes one attachment by URI, file name, MIME type and byte size; storageKey is null unless a
 * caller supplies it.
 */
package com.elritro.nezvoni.network

data class SupportAttachmentMetadata(
    val uri: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val storageKey: String? = null,
)
