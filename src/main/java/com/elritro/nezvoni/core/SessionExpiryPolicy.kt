package com.elritro.nezvoni.core

/**
 * Classifies responses that mean the signed-in account session is no longer usable,
 * so the client can ask the user to sign in again by email.
 */
object SessionExpiryPolicy {
    val SESSION_ERROR_CODES: Set<String> = setOf(
        "invalid_session",
        "invalid_session_token",
        "missing_session_token",
        "bearer_session_required"
    )

    const val HTTP_UNAUTHORIZED = 401
    /**
     * Matches only a message value without quotes or backslashes; an escaped value fails to match,
     * and errorCode returns null.
     */
    private val MESSAGE_FIELD = Regex("\"message\"\\s*:\\s*\"([^\"\\\\]*)\"")

    /**
     * 401 together with a session token the client actually sent, and a known session error code,
     * means the server rejected that session. Requests without a session token never count as expired.
     */
    fun isSessionExpired(statusCode: Int, responseText: String, sentSessionToken: Boolean): Boolean {
        // Anonymous requests never trigger a sign-in prompt, even on 401.
        if (!sentSessionToken || statusCode != HTTP_UNAUTHORIZED) return false
        return errorCode(responseText) in SESSION_ERROR_CODES
    }

    /**
     * Extracts the error code from a response body. Plain-text bodies are treated as the
     * code; structured {"message": "..."} error bodies yield their message field. Any other JSON
     * shape is not recognised.
     */
    fun errorCode(responseText: String): String? {
        val trimmed = responseText.trim()
        if (trimmed.isEmpty()) return null
        // A plain-text body is returned whole, so "invalid_session" counts as the code.
        if (!trimmed.startsWith("{")) return trimmed
        return MESSAGE_FIELD.find(trimmed)
            ?.groupValues?.get(1)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }
}
