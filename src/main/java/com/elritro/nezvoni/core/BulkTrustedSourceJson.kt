/*
 * Parses a JSON list of bulk trusted sources with regular expressions, not a JSON parser, and
 * turns each object into a BulkTrustedSource. decode matches each object from an opening brace to
 * the nearest closing brace. It then reads each field from that object text with a string regex
 * built for that field and unescapes the value. A missing required field, or a phone number that
 * is not +7 followed by ten digits, throws and stops the whole decode.
 */
package com.elritro.nezvoni.core

object BulkTrustedSourceJson {
    private val objectRegex = Regex("""\{.*?\}""", setOf(RegexOption.DOT_MATCHES_ALL))
    private val stringRegexTemplate = """"%s"\s*:\s*"((?:\\.|[^"\\])*)""""
    private val phoneNumbersRegex =
        Regex(""""phoneNumbers"\s*:\s*\[(.*?)\]""", setOf(RegexOption.DOT_MATCHES_ALL))
    private val quotedStringRegex = Regex(""""((?:\\.|[^"\\])*)"""")
    private val activeBooleanRegex = Regex(""""active"\s*:\s*(true|false)""")
    private val escapeRegex = Regex("""\\(.)""")

    fun decode(json: String): List<BulkTrustedSource> {
        return objectRegex.findAll(json).map { match ->
            val objectText = match.value
            // active accepts a quoted or bare true/false; a missing or other value defaults to
            // true. Unlike the other fields, a missing or unknown trustStatus falls back to
            // NEEDS_REVIEW and does not throw.
            BulkTrustedSource(
                phoneNumbers = objectText.extractPhoneNumbers(),
                id = objectText.requiredString("id"),
                title = objectText.requiredString("title"),
                category = objectText.requiredString("category"),
                source = objectText.requiredString("sourceUrl"),
                sourceTitle = objectText.requiredString("sourceTitle"),
                verifiedAt = objectText.requiredString("verifiedAt"),
                verifiedUntil = objectText.optionalString("verifiedUntil"),
                notes = objectText.requiredString("notes"),
                trustStatus = runCatching {
                    TrustedSourceStatus.valueOf(objectText.requiredString("trustStatus"))
                }.getOrDefault(TrustedSourceStatus.NEEDS_REVIEW),
                active = (objectText.optionalString("active") ?: activeBooleanRegex.find(objectText)?.groupValues?.get(1))
                    ?.toBooleanStrictOrNull() ?: true,
            )
        }.toList()
    }

    /**
     * Reads only the first phoneNumbers array, up to its first ']'. Entries that normalize to null
     * are dropped, and the sorted set merges duplicates.
     */
    private fun String.extractPhoneNumbers(): Set<String> {
        val rawNumbers = phoneNumbersRegex.find(this)?.groupValues?.get(1)
            ?: error("Missing phoneNumbers")
        return quotedStringRegex.findAll(rawNumbers)
            .map { it.groupValues[1].unescapeJsonString() }
            .mapNotNull(PhoneNumberNormalizer::normalizeNumber)
            .onEach { normalized ->
                require(normalized.matches(Regex("\\+7\\d{10}"))) {
                    "Bulk trusted number must be exact E.164 Russian number: $normalized"
                }
            }
            .toSortedSet()
    }

    private fun String.requiredString(field: String): String {
        return optionalString(field) ?: error("Missing $field")
    }

    private fun String.optionalString(field: String): String? {
        // The field name is regex-escaped so it matches literally, and the first match in the
        // object wins. Only quoted values match, so a bare "active": true yields null here; decode
        // handles that with activeBooleanRegex.
        val pattern = String.format(stringRegexTemplate, Regex.escape(field))
        return Regex(pattern)
            .find(this)
            ?.groupValues
            ?.get(1)
            ?.unescapeJsonString()
    }

    /**
     * Only these five escapes are handled, in one pass; any other escape is left as it is.
     */
    private fun String.unescapeJsonString(): String {
        // Because the scan moves past each replacement, a backslash-backslash-n sequence becomes a
        // backslash followed by n, not a newline.
        return escapeRegex.replace(this) { escape ->
            when (val next = escape.groupValues[1]) {
                "\"", "\\" -> next
                "n" -> "\n"
                "r" -> "\r"
                "t" -> "\t"
                else -> escape.value
            }
        }
    }
}
