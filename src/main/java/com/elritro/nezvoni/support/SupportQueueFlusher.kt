/*
 * Sends queued support requests in list order and stops at the first failure, so later requests
 * stay queued behind it. For each request, the attachments are first filtered and passed through
 * the uploader, then the sender posts a ticket or a message. A delivered request is removed from
 * the remaining list by its local id. The result carries the delivered count, the updated queue
 * and any ticket responses.
 */
package com.elritro.nezvoni.support

import com.elritro.nezvoni.network.SupportAttachmentMetadata
import com.elritro.nezvoni.network.SupportTicketResponse

object SupportQueueFlusher {
    fun flush(
        requests: List<QueuedSupportRequest>,
        sender: SupportQueueSender,
        attachmentUploader: SupportQueueAttachmentUploader = SupportQueueAttachmentUploader.RequireUploaded,
    ): SupportQueueFlushResult {
        // Starts as the full queue and shrinks as requests are delivered; every exit returns it.
        var remaining = requests
        val createdTickets = mutableListOf<SupportTicketResponse>()
        var deliveredCount = 0

        for (request in requests) {
            val uploadedRequest = runCatching { request.withUploadedAttachments(attachmentUploader) }.getOrElse {
                // If the upload step fails, the request stays as it was and no later request is
                // tried.
                return SupportQueueFlushResult(deliveredCount, remaining, createdTickets)
            }

            val result = runCatching {
                when (uploadedRequest) {
                    is QueuedSupportRequest.Ticket -> createdTickets += sender.postTicket(uploadedRequest.payload)
                    is QueuedSupportRequest.Message -> sender.postTicketMessage(uploadedRequest.payload)
                }
            }
            if (result.isFailure) {
                // Keep the request with its uploaded attachments so a retry does not upload them again.
                remaining = remaining.replaceByLocalId(uploadedRequest)
                return SupportQueueFlushResult(deliveredCount, remaining, createdTickets)
            }

            deliveredCount += 1
            // Removal uses the original id, which the upload step keeps; with three queued and the
            // second failing, deliveredCount is 1 and two remain.
            remaining = SupportTicketQueueCodec.removeByLocalId(remaining, request.localId)
        }

        return SupportQueueFlushResult(deliveredCount, remaining, createdTickets)
    }

    private fun QueuedSupportRequest.withUploadedAttachments(
        attachmentUploader: SupportQueueAttachmentUploader,
    ): QueuedSupportRequest {
        return when (this) {
            is QueuedSupportRequest.Ticket -> copy(
                payload = payload.copy(
                    attachments = attachmentUploader.uploadAttachments(payload.attachments.deliverable()),
                ),
            )
            is QueuedSupportRequest.Message -> copy(
                payload = payload.copy(
                    attachments = attachmentUploader.uploadAttachments(payload.attachments.deliverable()),
                ),
            )
        }
    }

    // Audio attachments are not sent with queued requests.
    private fun List<SupportAttachmentMetadata>.deliverable(): List<SupportAttachmentMetadata> {
        // Case and surrounding spaces are ignored, so " Audio/mpeg" is also dropped.
        return filterNot { it.mimeType.trim().lowercase().startsWith("audio/") }
    }

    private fun List<QueuedSupportRequest>.replaceByLocalId(
        replacement: QueuedSupportRequest,
    ): List<QueuedSupportRequest> {
        return map { if (it.localId == replacement.localId) replacement else it }
    }
}
