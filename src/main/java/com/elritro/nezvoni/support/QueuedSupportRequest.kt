/*
 * Models a support request held in a local queue until delivery, either as a new ticket or as a
 * message, each carrying its network payload.
 */
package com.elritro.nezvoni.support

import com.elritro.nezvoni.network.SupportMessagePayload
import com.elritro.nezvoni.network.SupportTicketPayload

sealed class QueuedSupportRequest {
    /**
     * The flusher matches queued entries by this id to replace or remove them.
     */
    abstract val localId: String
    abstract val createdAtMillis: Long

    data class Ticket(
        override val localId: String,
        override val createdAtMillis: Long,
        val payload: SupportTicketPayload,
    ) : QueuedSupportRequest()

    data class Message(
        override val localId: String,
        override val createdAtMillis: Long,
        val payload: SupportMessagePayload,
    ) : QueuedSupportRequest()
}
