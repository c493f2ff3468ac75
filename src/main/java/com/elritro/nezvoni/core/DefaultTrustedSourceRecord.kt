/*
 * Bundles a trusted source with its status, source title and notes.
 */
package com.elritro.nezvoni.core

data class DefaultTrustedSourceRecord(
    val source: TrustedSource,
    val status: TrustedSourceStatus,
    val sourceTitle: String,
    val notes: String,
)
