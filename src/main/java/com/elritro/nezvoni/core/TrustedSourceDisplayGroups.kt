/*
 * Turns trusted sources into display groups and filters them by a search query. group keeps only
 * active sources and merges those that share a compacted title, a site host and a category, and
 * groupRecords does the same for the sources of records. The query filters trim the query and
 * return everything when it is blank. Otherwise they match substrings case-insensitively across
 * the fields of the source and record, then fall back to matching the digits of phone numbers.
 */
package com.elritro.nezvoni.core

object TrustedSourceDisplayGroups {
    /**
     * groupBy keeps the first-seen order of keys and of the items within each key, so groups
     * appear in the order of the sources.
     */
    fun group(sources: List<TrustedSource>): List<TrustedSourceDisplayGroup> =
        sources
            .filter { it.active }
            .groupBy { source ->
                GroupKey(
                    title = compactTitle(source.title),
                    siteHost = siteHost(source.source),
                    category = source.category,
                )
            }
            .map { (key, items) ->
                TrustedSourceDisplayGroup(
                    title = key.title,
                    siteHost = key.siteHost,
                    category = key.category,
                    items = items.map { TrustedSourceDisplayItem(it, it.matchType) },
                )
            }

    fun groupRecords(records: List<DefaultTrustedSourceRecord>): List<TrustedSourceDisplayGroup> =
        group(records.map { it.source })

    fun filterSourcesByQuery(sources: List<TrustedSource>, query: String): List<TrustedSource> {
        val normalizedQuery = query.trim()
        if (normalizedQuery.isBlank()) return sources

        return sources.filter { source ->
            source.matchesQuery(normalizedQuery)
        }
    }

    fun filterRecordsByQuery(records: List<DefaultTrustedSourceRecord>, query: String): List<DefaultTrustedSourceRecord> {
        val normalizedQuery = query.trim()
        if (normalizedQuery.isBlank()) return records

        return records.filter { record ->
            record.source.matchesQuery(
                normalizedQuery,
                record.sourceTitle,
                record.notes,
            )
        }
    }

    fun valuesMatchQuery(values: List<String>, query: String): Boolean {
        val normalizedQuery = query.trim().lowercase()
        if (normalizedQuery.isBlank()) return true

        if (values.any { it.lowercase().contains(normalizedQuery) }) return true

        // Both sides are stripped to digits, so a query "912-34" matches the value "+7 912 34 56"
        // because "79123456" contains "91234".
        val numericQuery = normalizedQuery.filter(Char::isDigit)
        // A query with no digits that failed the text match gives false.
        if (numericQuery.isBlank()) return false

        val searchVariants = phoneSearchDigitVariants(numericQuery)
        return values.any { value ->
            val valueDigits = value.filter(Char::isDigit)
            valueDigits.isNotBlank() && searchVariants.any { variant ->
                valueDigits.contains(variant)
            }
        }
    }

    /**
     * Searches eight fields; filterRecordsByQuery adds the record's own title and notes.
     */
    private fun TrustedSource.matchesQuery(
        query: String,
        recordSourceTitle: String = "",
        recordNotes: String = "",
    ): Boolean =
        valuesMatchQuery(
            listOf(
                title,
                category,
                phoneNumber,
                source,
                sourceTitle,
                notes,
                recordSourceTitle,
                recordNotes,
            ),
            query,
        )

    // Adds the 7/8 country-prefix alternatives of a phone number query.
    private fun phoneSearchDigitVariants(numericQuery: String): Set<String> {
        // Example: "89123456789" (11 digits, leading 8) also searches "79123456789", and a
        // 10-digit "9123456789" is searched with both a 7 and an 8 in front. Other lengths search
        // only themselves.
        val variants = linkedSetOf(numericQuery)
        when {
            numericQuery.length == 11 && numericQuery.first() == '8' -> variants += "7" + numericQuery.drop(1)
            numericQuery.length == 11 && numericQuery.first() == '7' -> variants += "8" + numericQuery.drop(1)
            numericQuery.length == 10 -> {
                variants += "7$numericQuery"
                variants += "8$numericQuery"
            }
        }
        return variants
    }

    /**
     * Drops two fixed title suffixes and shortens a third phrase, so variant titles collapse into
     * one group key.
     */
    private fun compactTitle(title: String): String =
        title.trim()
            .removeSuffix(". Подтверждение операций")
            .removeSuffix(". Смена номера телефона")
            .replace(". Курьерская доставка", " доставка")

    private fun siteHost(source: String): String = TrustedSourceSiteHost.fromSource(source)

    private data class GroupKey(
        val title: String,
        val siteHost: String,
        val category: String,
    )
}
