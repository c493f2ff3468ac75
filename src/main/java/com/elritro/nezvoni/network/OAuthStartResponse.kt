/*
 * Carries a single authorize URL string for starting an OAuth flow.
 */
package com.elritro.nezvoni.network

data class OAuthStartResponse(
    val authorizeUrl: String,
)
