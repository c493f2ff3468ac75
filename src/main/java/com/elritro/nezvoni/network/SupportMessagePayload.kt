/*
 * Groups a ticket id and message text with zero or more SupportAttachmentMetadata entries sent
 * together.
 */
package com.elritro.nezvoni.network

data class SupportMessagePayload(
    val ticketId: String,
    val message: String,
    val attachments: List<SupportAttachmentMetadata>,
)
