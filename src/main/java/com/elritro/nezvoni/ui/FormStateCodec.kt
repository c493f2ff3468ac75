/*
 * Turns a string map into one text and back, with encode and decode sharing UTF-8 URL escaping so
 * that '&' or '=' inside a key or value never splits a pair; kind decodes the whole text only to
 * read its KIND_KEY entry.
 */
package com.elritro.nezvoni.ui

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Codec for small form states: URL-encoded `key=value` pairs joined by `&`.
 * Entries with a null value are left out.
 */
object FormStateCodec {
    fun encode(values: Map<String, String?>): String =
        values.entries
            .filter { it.value != null }
            .joinToString("&") { (key, value) ->
                "${encodePart(key)}=${encodePart(value.orEmpty())}"
            }

    /**
     * Null or blank input gives an empty map; a pair whose escapes fail to decode is skipped, and
     * a repeated key keeps its last value.
     */
    fun decode(text: String?): Map<String, String> {
        if (text.isNullOrBlank()) return emptyMap()
        return text.split('&')
            .filter { it.contains('=') }
            .mapNotNull { pair ->
                runCatching {
                    decodePart(pair.substringBefore('=')) to
                        decodePart(pair.substringAfter('='))
                }.getOrNull()
            }
            .toMap()
    }

    fun kind(text: String?): String? = decode(text)[KIND_KEY]

    private fun encodePart(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun decodePart(value: String): String =
        URLDecoder.decode(value, Charsets.UTF_8.name())

    const val KIND_KEY = "form"
}
