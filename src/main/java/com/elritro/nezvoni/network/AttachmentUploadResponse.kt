/*
 * Says whether an attachment upload is allowed, with an optional reason and prepared upload.
 */
package com.elritro.nezvoni.network

data class AttachmentUploadResponse(
    val allowed: Boolean,

    val reason: String?,

    val upload: PreparedAttachmentUpload?
)
