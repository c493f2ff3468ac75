/*
 * Metadata of one user-selected file, checked by SupportAttachmentPolicy.
 */
package com.elritro.nezvoni.core

data class SupportAttachment(
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
)
