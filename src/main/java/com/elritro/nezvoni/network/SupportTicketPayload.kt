/*
 * Bundles a ticket's category, message, optional contact and diagnostics text, three include flags
 * and attachment metadata; only diagnostics has a default.
 */
package com.elritro.nezvoni.network

data class SupportTicketPayload(
    val category: String,
    val message: String,
    val contact: String?,
    val diagnostics: String? = null,
    val includeDiagnostics: Boolean,
    val includeMaskedLog: Boolean,
    val includeFullNumbers: Boolean,
    val attachments: List<SupportAttachmentMetadata>
)
