package com.elritro.nezvoni.core

object TrustedSourceLinks {
    /**
     * The prefix check is case-sensitive and does no trimming, so leading spaces give null.
     */
    fun openableUrl(source: String): String? =
        source.takeIf { it.startsWith("https://") || it.startsWith("http://") }

    fun officialSiteUrl(host: String): String? =
        host.trim()
            .takeIf { it.isNotBlank() }
            ?.let { "https://$it" }

    // Prefer an explicit openable "source", then the official site built from the host.
    fun preferredOpenUrl(source: String, host: String): String? =
        openableUrl(source) ?: officialSiteUrl(host)
}
