/*
 * Lists the distinct, non-blank spellings a number may be stored under: the normalized form, an
 * 8-prefixed variant for 11-digit numbers starting with 7, and the bare digits. Null or digitless
 * input yields an empty list.
 */
package com.elritro.nezvoni.core

object PhoneNumberUnblockCandidates {
    fun forPhoneNumber(phoneNumber: String?): List<String> {
        val normalized = PhoneNumberNormalizer.normalizeNumber(phoneNumber) ?: return emptyList()
        val digits = normalized.filter(Char::isDigit)

        return buildList {
            add(normalized)
            if (digits.length == 11 && digits.startsWith("7")) {
                add("8${digits.drop(1)}")
            }
            add(digits)
        }.filter(String::isNotBlank)
            .distinct()
    }
}
