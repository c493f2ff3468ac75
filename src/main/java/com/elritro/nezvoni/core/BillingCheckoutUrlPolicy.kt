/*
 * Decides whether a checkout URL may be opened: it must parse, use http or https in any letter
 * case, and carry a host.
 */
package com.elritro.nezvoni.core

import java.net.URI
import java.util.Locale

/** Открываем только http/https с host. */
object BillingCheckoutUrlPolicy {
    fun canOpen(rawUrl: String): Boolean {
        val uri = try {
            URI(rawUrl.trim())
        } catch (_: Throwable) {
            return false
        }
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme !in allowedSchemes) return false
        // Opaque or relative URIs have a null host and are refused.
        return !uri.host.isNullOrBlank()
    }

    private val allowedSchemes = setOf("https", "http")
}
