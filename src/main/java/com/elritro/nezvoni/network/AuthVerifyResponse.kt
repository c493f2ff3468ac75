/*
 * Holds the session token from auth verification, null when absent.
 */
package com.elritro.nezvoni.network

data class AuthVerifyResponse(
    val sessionToken: String?
)
