/*
 * Holds one support ticket's summary; the timestamps default to 0 and the optional subject and
 * rating fields default to null.
 */
package com.elritro.nezvoni.network

data class SupportTicketSummary(
    val id: String,
    val subject: String? = null,
    val status: String,
    val updatedAtMillis: Long = 0,
    val ratingScore: Int? = null,
    val ratingComment: String? = null,
    val ratedAtMillis: Long = 0,
)
