/*
 * Serializes the offline queue of support tickets and follow-up messages into one string and back
 * again. Each request becomes a record of fields, and each field is Base64url-encoded without
 * padding, so encoded text holds only letters, digits, '-' and '_' and never a separator
 * character. The attachment list is built the same way with its own separators and is then stored,
 * encoded once more, as a single field of its record. decode reverses this and skips records it
 * cannot read, and removeByLocalId filters a decoded list before it is encoded again.
 */
package com.elritro.nezvoni.support

import com.elritro.nezvoni.network.SupportAttachmentMetadata
import com.elritro.nezvoni.network.SupportMessagePayload
import com.elritro.nezvoni.network.SupportTicketPayload
import java.util.Base64

object SupportTicketQueueCodec {
    /**
     * Four distinct separators, one for each nesting level; because Base64url output never
     * contains them, a field's content can hold any text without splitting a record.
     */
    private const val RECORD_SEPARATOR = "\u001E"
    private const val FIELD_SEPARATOR = "\u001F"
    private const val ATTACHMENT_SEPARATOR = "\u001D"
    private const val ATTACHMENT_FIELD_SEPARATOR = "\u001C"

    /**
     * decode reads fields by position, so the order written here must match its indexes; an empty
     * request list gives an empty string, which decode turns back into an empty list.
     */
    fun encode(requests: List<QueuedSupportRequest>): String =
        requests.joinToString(RECORD_SEPARATOR) { request ->
            when (request) {
                is QueuedSupportRequest.Ticket -> {
                    val payload = request.payload
                    // A null contact or diagnostics is written as an empty field and read back as
                    // null, and a blank value also comes back as null, so null and blank cannot be
                    // told apart after a round trip.
                    encodeFields(
                        listOf(
                            "ticket",
                            request.localId,
                            request.createdAtMillis.coerceAtLeast(0L).toString(),
                            payload.category,
                            payload.message,
                            payload.contact.orEmpty(),
                            payload.includeDiagnostics.toString(),
                            payload.includeMaskedLog.toString(),
                            payload.includeFullNumbers.toString(),
                            encodeAttachments(payload.attachments),
                            payload.diagnostics.orEmpty(),
                        ),
                    )
                }

                is QueuedSupportRequest.Message -> {
                    val payload = request.payload
                    encodeFields(
                        listOf(
                            "message",
                            request.localId,
                            request.createdAtMillis.coerceAtLeast(0L).toString(),
                            payload.ticketId,
                            payload.message,
                            encodeAttachments(payload.attachments),
                        ),
                    )
                }
            }
        }

    /**
     * Blank records and records with an unknown tag or too few fields are dropped one by one, so
     * one unreadable record does not lose the rest of the queue.
     */
    fun decode(raw: String): List<QueuedSupportRequest> {
        if (raw.isBlank()) return emptyList()
        return raw
            .split(RECORD_SEPARATOR)
            .filter { it.isNotBlank() }
            .mapNotNull { record ->
                val fields = decodeFields(record)
                when (fields.firstOrNull()) {
                    "ticket" -> if (fields.size >= 10) {
                        // An unparsable timestamp becomes 0 and a negative one is raised to 0,
                        // matching the floor encode applies.
                        QueuedSupportRequest.Ticket(
                            localId = fields[1],
                            createdAtMillis = fields[2].toLongOrNull()?.coerceAtLeast(0L) ?: 0L,
                            payload = SupportTicketPayload(
                                category = fields[3],
                                message = fields[4],
                                contact = fields[5].ifBlank { null },
                                includeDiagnostics = fields[6].toBoolean(),
                                includeMaskedLog = fields[7].toBoolean(),
                                includeFullNumbers = fields[8].toBoolean(),
                                attachments = decodeAttachments(fields[9]),
                                diagnostics = fields.getOrNull(10)?.ifBlank { null },
                            ),
                        )
                    } else {
                        null
                    }

                    "message" -> if (fields.size >= 6) {
                        QueuedSupportRequest.Message(
                            localId = fields[1],
                            createdAtMillis = fields[2].toLongOrNull()?.coerceAtLeast(0L) ?: 0L,
                            payload = SupportMessagePayload(
                                ticketId = fields[3],
                                message = fields[4],
                                attachments = decodeAttachments(fields[5]),
                            ),
                        )
                    } else {
                        null
                    }

                    else -> null
                }
            }
    }

    /**
     * Drops every request with that id, duplicates included, and keeps the others in their order.
     */
    fun removeByLocalId(
        requests: List<QueuedSupportRequest>,
        localId: String,
    ): List<QueuedSupportRequest> = requests.filter { it.localId != localId }

    /**
     * An empty list yields an empty string, and a null storageKey is written as an empty field.
     */
    private fun encodeAttachments(attachments: List<SupportAttachmentMetadata>): String =
        attachments.joinToString(ATTACHMENT_SEPARATOR) { attachment ->
            encodeFields(
                listOf(
                    attachment.uri,
                    attachment.fileName,
                    attachment.mimeType,
                    attachment.sizeBytes.coerceAtLeast(0L).toString(),
                    attachment.storageKey.orEmpty(),
                ),
                separator = ATTACHMENT_FIELD_SEPARATOR,
            )
        }

    /**
     * Items with fewer than four fields are skipped, and the optional fifth, storageKey, becomes
     * null when blank; a size that is not a number, such as "abc", is read as 0.
     */
    private fun decodeAttachments(raw: String): List<SupportAttachmentMetadata> {
        if (raw.isBlank()) return emptyList()
        return raw
            .split(ATTACHMENT_SEPARATOR)
            .mapNotNull { item ->
                val fields = decodeFields(item, separator = ATTACHMENT_FIELD_SEPARATOR)
                if (fields.size < 4) return@mapNotNull null
                SupportAttachmentMetadata(
                    uri = fields[0],
                    fileName = fields[1],
                    mimeType = fields[2],
                    sizeBytes = fields[3].toLongOrNull()?.coerceAtLeast(0L) ?: 0L,
                    storageKey = fields.getOrNull(4)?.ifBlank { null },
                )
            }
    }

    /**
     * Example: the field "hi" becomes "aGk" (the padded form would be "aGk="), and an empty field
     * stays empty, so empty optional values add only a separator to the record.
     */
    private fun encodeFields(
        fields: List<String>,
        separator: String = FIELD_SEPARATOR,
    ): String =
        fields.joinToString(separator) { field ->
            Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(field.toByteArray(Charsets.UTF_8))
        }

    /**
     * Splitting before decoding works because encoded pieces contain no separator; text with no
     * separator yields a single field.
     */
    private fun decodeFields(
        raw: String,
        separator: String = FIELD_SEPARATOR,
    ): List<String> =
        raw
            .split(separator)
            .map { encoded ->
                String(Base64.getUrlDecoder().decode(encoded), Charsets.UTF_8)
            }
}
