/*
 * Nests one SupportTicketDetail under a ticket property and holds nothing else.
 */
package com.elritro.nezvoni.network

data class SupportTicketDetailResponse(val ticket: SupportTicketDetail)
