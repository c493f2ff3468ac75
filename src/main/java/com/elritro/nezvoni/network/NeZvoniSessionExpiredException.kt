/*
 * Thrown by the client after its session-expiry callback; still a NeZvoniHttpException.
 */
package com.elritro.nezvoni.network

class NeZvoniSessionExpiredException(
    statusCode: Int,
    responseText: String
) : NeZvoniHttpException(statusCode, responseText)
