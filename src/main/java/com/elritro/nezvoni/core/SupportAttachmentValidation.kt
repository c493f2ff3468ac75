/*
 * Outcome of validate: accepted exactly when the violation list is empty.
 */
package com.elritro.nezvoni.core

data class SupportAttachmentValidation(
    val accepted: Boolean,
    val violations: List<SupportAttachmentViolation>,
)
