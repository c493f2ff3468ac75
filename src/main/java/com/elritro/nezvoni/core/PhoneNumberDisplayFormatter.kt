/*
 * Formats a phone number for display as a dashed +7 number when it has ten digits, or eleven
 * starting with 7 or 8. Blank input, wildcard patterns and any other digit count come back trimmed
 * but otherwise unchanged.
 */
package com.elritro.nezvoni.core

object PhoneNumberDisplayFormatter {
    fun format(value: String?): String {
        val input = value?.trim().orEmpty()
        if (input.isBlank()) return input
        // Patterns with wildcards (including Cyrillic 'х'/'Х') are shown unchanged
        if (input.any { it == '*' || it == '?' || it == 'x' || it == 'X' || it == '\u0445' || it == '\u0425' }) {
            return input
        }

        // All non-digits are dropped, so spaces, dashes and a leading plus do not affect the digit
        // count.
        val digits = input.filter(Char::isDigit)
        val local = when {
            digits.length == 11 && (digits.startsWith("7") || digits.startsWith("8")) -> digits.drop(1)
            digits.length == 10 -> digits
            else -> return input
        }

        // For "8 912 345 67 89", local is 9123456789, giving +7-912-345-67-89. A code not starting
        // with 9, such as 4951234567, gets brackets: +7-(495)-123-45-67.
        val code = local.substring(0, 3)
        val middle = local.substring(3, 6)
        val before = local.substring(6, 8)
        val after = local.substring(8, 10)

        return if (code.startsWith("9")) {
            "+7-$code-$middle-$before-$after"
        } else {
            "+7-($code)-$middle-$before-$after"
        }
    }
}
