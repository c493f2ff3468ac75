/*
 * Checks a list of support attachments against limits on file count, total size, per-kind size and
 * file type, and reports every kind of violation it finds rather than stopping at the first.
 * appendIfValid joins new files to the current list and keeps the joined list only if it passes as
 * a whole. The kind of each file comes from its trimmed, lowercased MIME type. A .pdf or .txt name
 * is also accepted when the type is blank or generic. Photos, PDFs and text files share the 25 MB
 * limit, and videos may reach 100 MB.
 */
package com.elritro.nezvoni.core

import java.util.Locale

/** Pure limits for user-selected support files. */
object SupportAttachmentPolicy {
    private const val MAX_FILES = 5
    private const val BYTES_IN_MB = 1024L * 1024L
    private const val MAX_TOTAL_BYTES = 150L * BYTES_IN_MB
    private const val MAX_VIDEO_BYTES = 100L * BYTES_IN_MB
    private const val MAX_STANDARD_FILE_BYTES = 25L * BYTES_IN_MB

    private val allowedMimeTypes =
        setOf(
            "image/jpeg",
            "image/png",
            "image/webp",
            "image/heic",
            "image/heif",
            "video/mp4",
            "video/webm",
            "video/quicktime",
            "application/pdf",
            "text/plain",
        )

    fun validate(attachments: List<SupportAttachment>): SupportAttachmentValidation {
        // A linked set stores each violation once, in the order it was first found; two oversized
        // videos give a single VIDEO_TOO_LARGE.
        val violations = linkedSetOf<SupportAttachmentViolation>()
        if (attachments.size > MAX_FILES) violations += SupportAttachmentViolation.TOO_MANY_FILES
        // The total limit is 157,286,400 bytes; two 80 MB videos each pass the video limit but
        // together give TOTAL_TOO_LARGE.
        if (attachments.sumOf { it.sizeBytes } > MAX_TOTAL_BYTES) {
            violations += SupportAttachmentViolation.TOTAL_TOO_LARGE
        }
        attachments.forEach { file ->
            when (file.kind()) {
                AttachmentKind.PHOTO -> {
                    if (file.sizeBytes > MAX_STANDARD_FILE_BYTES) violations += SupportAttachmentViolation.PHOTO_TOO_LARGE
                }
                AttachmentKind.VIDEO -> {
                    if (file.sizeBytes > MAX_VIDEO_BYTES) violations += SupportAttachmentViolation.VIDEO_TOO_LARGE
                }
                AttachmentKind.PDF, AttachmentKind.TEXT -> {
                    if (file.sizeBytes > MAX_STANDARD_FILE_BYTES) violations += SupportAttachmentViolation.FILE_TOO_LARGE
                }
                AttachmentKind.UNSUPPORTED -> violations += SupportAttachmentViolation.UNSUPPORTED_TYPE
            }
        }
        return SupportAttachmentValidation(violations.isEmpty(), violations.toList())
    }

    fun appendIfValid(
        current: List<SupportAttachment>,
        added: List<SupportAttachment>,
    ): SupportAttachmentSelection {
        // The whole addition is accepted or the whole addition is rejected. On rejection the
        // current list is returned unchanged with the violations of the combined list, so one bad
        // file blocks the others added with it.
        val next = current + added
        val validation = validate(next)
        return SupportAttachmentSelection(
            accepted = validation.accepted,
            attachments = if (validation.accepted) next else current,
            violations = validation.violations,
        )
    }

    private enum class AttachmentKind { PHOTO, VIDEO, PDF, TEXT, UNSUPPORTED }

    private fun SupportAttachment.kind(): AttachmentKind {
        val normalizedMime = mimeType.trim().lowercase(Locale.ROOT)
        val normalizedName = fileName.trim().lowercase(Locale.ROOT)
        return when {
            // The name checks run before the allowlist, so "Scan.PDF" sent as
            // application/octet-stream is a PDF; "notes.txt" typed image/png falls through to
            // PHOTO.
            normalizedName.endsWith(".pdf") &&
                normalizedMime in setOf("", "application/octet-stream", "application/pdf") ->
                AttachmentKind.PDF
            normalizedName.endsWith(".txt") &&
                normalizedMime in setOf("", "application/octet-stream", "text/plain") ->
                AttachmentKind.TEXT
            // Any other MIME type, blank included, is rejected regardless of its extension.
            normalizedMime !in allowedMimeTypes -> AttachmentKind.UNSUPPORTED
            normalizedMime.startsWith("image/") -> AttachmentKind.PHOTO
            normalizedMime.startsWith("video/") -> AttachmentKind.VIDEO
            normalizedMime == "application/pdf" || normalizedName.endsWith(".pdf") -> AttachmentKind.PDF
            normalizedMime == "text/plain" || normalizedName.endsWith(".txt") -> AttachmentKind.TEXT
            else -> AttachmentKind.UNSUPPORTED
        }
    }
}
