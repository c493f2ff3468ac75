/*
 * Converts phone numbers and wildcard patterns to one canonical form, rewriting leading 8 or 7 as
 * +7, and compares numbers that may differ only by a country code. numbersEquivalent runs both
 * sides through normalizeNumber first, so they follow the same rules.
 */
package com.elritro.nezvoni.core

object PhoneNumberNormalizer {
    fun normalizeNumber(value: String?): String? {
        if (value.isNullOrBlank()) return null

        val digits = value.filter(Char::isDigit)
        if (digits.isBlank()) return null

        if (digits.length == 11 && digits.startsWith("8")) {
            return "+7${digits.drop(1)}"
        }

        if (digits.length == 11 && digits.startsWith("7")) {
            return "+$digits"
        }

        // Any other length keeps a plus only if the trimmed input had one, so "+1 202 555 0100"
        // becomes +12025550100, while the same digits without a plus stay bare.
        if (value.trim().startsWith("+")) {
            return "+$digits"
        }

        return digits
    }

    fun normalizePattern(value: String?): String? {
        if (value.isNullOrBlank()) return null

        val normalized = value.filter { it.isDigit() || it == '+' || it == '*' || it == '?' }.trim()
        if (normalized.isBlank()) return null

        if (normalized.startsWith("+")) return normalized
        // Unlike normalizeNumber, there is no length check beyond two characters and wildcards
        // survive, so "8912*" becomes "+7912*".
        if (normalized.startsWith("8") && normalized.length >= 2) {
            return "+7${normalized.drop(1)}"
        }
        if (normalized.startsWith("7")) {
            return "+$normalized"
        }

        return normalized
    }

    fun numbersEquivalent(left: String?, right: String?): Boolean {
        val leftNormalized = normalizeNumber(left) ?: return false
        val rightNormalized = normalizeNumber(right) ?: return false
        if (leftNormalized == rightNormalized) return true

        val leftHasPlus = leftNormalized.startsWith("+")
        val rightHasPlus = rightNormalized.startsWith("+")
        if (leftHasPlus == rightHasPlus) return false

        val internationalDigits = (if (leftHasPlus) leftNormalized else rightNormalized).digitsOnly()
        val localDigits = (if (leftHasPlus) rightNormalized else leftNormalized).digitsOnly()
        // For +79123456789 against 9123456789, the digit counts are 11 and 10, so codeLength is 1
        // and the suffix matches, making them equivalent. A local part shorter than nine digits
        // never matches.
        val codeLength = internationalDigits.length - localDigits.length

        return localDigits.length >= MIN_LOCAL_MATCH_DIGITS &&
            codeLength in 1..MAX_COUNTRY_CODE_DIGITS &&
            internationalDigits.endsWith(localDigits)
    }

    private fun String.digitsOnly(): String = filter(Char::isDigit)

    private const val MIN_LOCAL_MATCH_DIGITS = 9
    private const val MAX_COUNTRY_CODE_DIGITS = 3
}
