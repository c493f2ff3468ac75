/*
 * Declares the calls the flusher uses to deliver queued requests: post a new ticket and get its
 * response, or post a message.
 */
package com.elritro.nezvoni.support

import com.elritro.nezvoni.network.SupportMessagePayload
import com.elritro.nezvoni.network.SupportTicketPayload
import com.elritro.nezvoni.network.SupportTicketResponse
import java.io.IOException

interface SupportQueueSender {
    @Throws(IOException::class)
    fun postTicket(payload: SupportTicketPayload): SupportTicketResponse

    @Throws(IOException::class)
    fun postTicketMessage(payload: SupportMessagePayload)
}
