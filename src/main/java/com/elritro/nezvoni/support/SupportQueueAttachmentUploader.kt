/*
 * Defines the step that uploads a queued request's attachments before sending and returns the
 * metadata to send in their place.
 */
package com.elritro.nezvoni.support

import com.elritro.nezvoni.network.SupportAttachmentMetadata
import java.io.IOException

fun interface SupportQueueAttachmentUploader {
    @Throws(IOException::class)
    fun uploadAttachments(attachments: List<SupportAttachmentMetadata>): List<SupportAttachmentMetadata>

    companion object {
        val RequireUploaded = SupportQueueAttachmentUploader { attachments ->
            if (attachments.any { it.storageKey.isNullOrBlank() }) {
                throw IllegalStateException("queued_attachment_upload_required")
            }
            attachments
        }
    }
}
