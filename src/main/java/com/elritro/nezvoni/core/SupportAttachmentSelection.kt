/*
 * Result of appendIfValid: the list to keep and why an addition failed.
 */
package com.elritro.nezvoni.core

data class SupportAttachmentSelection(
    val accepted: Boolean,
    val attachments: List<SupportAttachment>,
    val violations: List<SupportAttachmentViolation>,
)
