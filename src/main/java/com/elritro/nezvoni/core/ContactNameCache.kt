/*
 * Builds name records from raw phone and name pairs, then looks up a display name by phone number,
 * using PhoneNumberNormalizer for both steps.
 */
package com.elritro.nezvoni.core

object ContactNameCache {
    fun fromRawPhones(rawPhones: Iterable<Pair<String?, String?>>): List<ContactNameRecord> {
        // A pair is dropped if its number does not normalize or its name is blank, and only the
        // first record for each normalized number is kept.
        return rawPhones.mapNotNull { (phoneNumber, displayName) ->
            val normalizedNumber = PhoneNumberNormalizer.normalizeNumber(phoneNumber) ?: return@mapNotNull null
            val trimmedName = displayName?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
            ContactNameRecord(
                phoneNumber = normalizedNumber,
                displayName = trimmedName
            )
        }.distinctBy(ContactNameRecord::phoneNumber)
    }

    fun findName(
        records: List<ContactNameRecord>,
        phoneNumber: String?
    ): String? {
        // Returns null early if the number does not normalize; otherwise the first record
        // equivalent to the raw input wins.
        PhoneNumberNormalizer.normalizeNumber(phoneNumber) ?: return null
        return records.firstOrNull { record ->
            PhoneNumberNormalizer.numbersEquivalent(record.phoneNumber, phoneNumber)
        }?.displayName
    }
}
