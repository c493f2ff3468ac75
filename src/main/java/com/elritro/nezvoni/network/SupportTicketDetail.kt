/*
 * Holds one support ticket's status, optional rating, attachments and message list; only id,
 * status and messages have no defaults.
 */
package com.elritro.nezvoni.network

data class SupportTicketDetail(
    val id: String,
    val subject: String? = null,
    val status: String,
    val ratingScore: Int? = null,
    val ratingComment: String? = null,
    val ratedAtMillis: Long = 0,
    val attachments: List<SupportTicketAttachment> = emptyList(),
    val messages: List<SupportTicketMessage>
)
