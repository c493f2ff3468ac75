/*
 * Pairs a ticket id with its status string, both required and non-null.
 */
package com.elritro.nezvoni.network

data class SupportTicketResponse(val id: String, val status: String)
