/*
 * Holds one message in a ticket thread; ticketId and authorType may be null, and attachments
 * default to empty.
 */
package com.elritro.nezvoni.network

data class SupportTicketMessage(
    val id: String,
    val ticketId: String?,
    val authorType: String?,
    val body: String,
    val createdAtMillis: Long,
    val attachments: List<SupportTicketAttachment> = emptyList()
)
