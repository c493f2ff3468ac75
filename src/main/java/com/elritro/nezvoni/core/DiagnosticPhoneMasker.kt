/*
 * Hides most digits of a phone number for diagnostic output and drops non-digit characters. Blank
 * input and mask=false return the trimmed text, and text with no digits comes back unchanged.
 */
package com.elritro.nezvoni.core

object DiagnosticPhoneMasker {
    fun mask(value: String?, mask: Boolean = true): String {
        val clean = value?.trim().orEmpty()
        if (clean.isBlank() || !mask) return clean
        val digits = clean.filter { it.isDigit() }
        if (digits.isBlank()) return clean
        return when {
            // For example, "+7 900 123-45-67" has 11 digits and becomes "+7", then 8 stars, then
            // "67". Numbers with four or fewer digits are fully starred.
            clean.startsWith("+") && digits.length > 4 ->
                "+${digits.first()}${"*".repeat(digits.length - 3)}${digits.takeLast(2)}"
            digits.length > 4 -> "*".repeat(digits.length - 2) + digits.takeLast(2)
            else -> "*".repeat(digits.length)
        }
    }
}
