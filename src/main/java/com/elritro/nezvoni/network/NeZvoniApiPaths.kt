/*
 * Holds the server paths that the API client appends to its base URL, each starting with a slash.
 * Billing routes carry an /api/v1 prefix and the other routes do not. The ticket helpers build
 * per-ticket routes by encoding the id as a single path segment and appending a suffix.
 */
package com.elritro.nezvoni.network

import java.net.URLEncoder

object NeZvoniApiPaths {
    const val AUTH_START = "/auth/email/start"
    const val AUTH_VERIFY = "/auth/email/verify"
    const val AUTH_OAUTH_PROVIDERS = "/auth/oauth/providers"
    const val AUTH_OAUTH_START = "/auth/oauth/start"
    const val AUTH_OAUTH_EXCHANGE = "/auth/oauth/exchange"
    const val AUTH_LOGOUT = "/auth/logout"
    const val ENTITLEMENT = "/entitlement"
    const val ME = "/me"
    const val ME_CONSENT = "/me/consent"
    const val ME_PREFERENCES = "/me/preferences"
    const val BILLING_PLANS = "/api/v1/billing/plans"
    const val BILLING_CHECKOUT = "/api/v1/billing/checkout"
    const val BILLING_RECEIPT = "/api/v1/billing/receipt"
    const val BILLING_AUTO_RENEW = "/api/v1/billing/auto-renew"
    const val RULES = "/rules"
    const val RULES_SYNC = "/rules/sync"
    const val TICKETS = "/tickets"
    const val ATTACHMENT_UPLOADS = "/tickets/attachments/uploads"

    /**
     * For example, the id "a b/c" becomes "/tickets/a%20b%2Fc".
     */
    fun ticket(ticketId: String): String = "$TICKETS/${ticketId.encodePathSegment()}"

    fun ticketMessages(ticketId: String): String = "${ticket(ticketId)}/messages"

    fun ticketRating(ticketId: String): String = "${ticket(ticketId)}/rating"

    // URLEncoder does form encoding, so spaces come out as '+' and must become %20 in a path.
    private fun String.encodePathSegment(): String {
        // A literal plus in the id is already %2B at this point, so the replace touches only
        // encoded spaces.
        return URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")
    }
}
