/*
 * Reports how many queued requests a flush delivered, which stay queued, and the tickets created.
 */
package com.elritro.nezvoni.support

import com.elritro.nezvoni.network.SupportTicketResponse

data class SupportQueueFlushResult(
    val deliveredCount: Int,
    val remaining: List<QueuedSupportRequest>,
    val createdTickets: List<SupportTicketResponse>,
)
