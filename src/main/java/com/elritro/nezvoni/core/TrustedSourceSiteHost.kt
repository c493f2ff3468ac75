package com.elritro.nezvoni.core

import java.net.URI

/**
 * Сопоставление host официального документа с карточкой доверенного источника,
 * например `cms-res-web.online.sberbank.ru` привязывается к записи `sberbank.ru`.
 */
object TrustedSourceSiteHost {
    internal val documentHostSites = mapOf(
        "cms-res-web.online.sberbank.ru" to "sberbank.ru",
    )

    fun fromSource(source: String): String {
        val trimmed = source.trim()
        if (trimmed.isBlank()) return ""
        val uri = if (trimmed.contains("://")) trimmed else "https://$trimmed"
        val host = runCatching { URI(uri).host.orEmpty() }.getOrDefault("")
        val normalized = host.removePrefix("www.")
        // When no host can be parsed, the trimmed input is returned as is, not an empty string.
        if (normalized.isBlank()) return trimmed
        // The lookup ignores case, but an unmapped host keeps its original case.
        return documentHostSites[normalized.lowercase()] ?: normalized
    }
}
