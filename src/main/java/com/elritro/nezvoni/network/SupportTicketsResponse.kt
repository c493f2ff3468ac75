/*
 * Pairs a list of ticket summaries with a nextCursor string that may be null.
 */
package com.elritro.nezvoni.network

data class SupportTicketsResponse(
    val tickets: List<SupportTicketSummary>,
    val nextCursor: String?,
)
