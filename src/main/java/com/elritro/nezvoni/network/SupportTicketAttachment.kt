/*
 * Identifies one ticket attachment by id, alongside its file name, MIME type and size in bytes.
 */
package com.elritro.nezvoni.network

data class SupportTicketAttachment(
    val id: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
)
