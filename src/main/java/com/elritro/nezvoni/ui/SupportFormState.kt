/*
 * Turns a support-request draft into a string map for FormStateCodec and rebuilds it from that
 * map. encode writes the scalar fields, an attachment count and indexed "attachment.N.*" keys.
 * decode reads the count back and walks indices 0 until count. Text whose "form" entry is not
 * "support" decodes to null, so drafts saved by other forms are rejected.
 */
package com.elritro.nezvoni.ui

import com.elritro.nezvoni.network.SupportAttachmentMetadata

/**
 * Draft of the manual support-request form. Captures the small in-progress fields; attachments
 * survive as their [SupportAttachmentMetadata] (URI + size + name + mime + storage key) so the same
 * selection is restored without re-picking.
 */
data class SupportFormState(
    val category: String,
    val message: String,
    val contact: String,
    val includeDiagnostics: Boolean,
    val attachments: List<SupportAttachmentMetadata>,
) {
    fun encode(): String = FormStateCodec.encode(
        buildMap {
            put("form", KIND)
            put("category", category)
            put("message", message)
            put("contact", contact)
            put("diagnostics", includeDiagnostics.toString())
            // decode uses this count to bound its index loop, so indexed keys past it are never
            // read.
            put("attachments", attachments.size.toString())
            attachments.forEachIndexed { index, metadata ->
                put("attachment.$index.uri", metadata.uri)
                put("attachment.$index.name", metadata.fileName)
                put("attachment.$index.mime", metadata.mimeType)
                put("attachment.$index.size", metadata.sizeBytes.toString())
                put("attachment.$index.key", metadata.storageKey)
            }
        },
    )

    companion object {
        const val KIND: String = "support"

        fun decode(text: String): SupportFormState? {
            val map = FormStateCodec.decode(text)
            if (map["form"] != KIND) return null
            // A missing or non-numeric count gives zero attachments.
            val count = map["attachments"]?.toIntOrNull() ?: 0
            // Absent text fields become empty strings, and a diagnostics value other than exactly
            // "true" or "false" falls back to true. An index with no uri is dropped: with count 2
            // and only attachment.1.uri stored, one attachment comes back.
            return SupportFormState(
                category = map["category"].orEmpty(),
                message = map["message"].orEmpty(),
                contact = map["contact"].orEmpty(),
                includeDiagnostics = map["diagnostics"]?.toBooleanStrictOrNull() ?: true,
                attachments = (0 until count).mapNotNull { index ->
                    val uri = map["attachment.$index.uri"] ?: return@mapNotNull null
                    // A missing or unparsable size becomes 0, and a missing storage key stays
                    // null.
                    SupportAttachmentMetadata(
                        uri = uri,
                        fileName = map["attachment.$index.name"].orEmpty(),
                        mimeType = map["attachment.$index.mime"].orEmpty(),
                        sizeBytes = map["attachment.$index.size"]?.toLongOrNull() ?: 0L,
                        storageKey = map["attachment.$index.key"],
                    )
                },
            )
        }
    }
}
