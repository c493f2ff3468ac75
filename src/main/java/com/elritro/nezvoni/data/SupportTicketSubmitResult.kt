/*
 * Outcome of a ticket submission: whether it was sent, the server response, and a local queue id.
 */
package com.elritro.nezvoni.data

import com.elritro.nezvoni.network.SupportTicketResponse

data class SupportTicketSubmitResult(
    val sent: Boolean,
    val ticket: SupportTicketResponse?,
    val queuedLocalId: String?,
)
