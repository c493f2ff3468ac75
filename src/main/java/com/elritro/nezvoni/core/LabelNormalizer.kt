/*
 * Normalizes optional label text, mapping blank input to null.
 */
package com.elritro.nezvoni.core

import java.util.Locale

object LabelNormalizer {
    fun normalize(value: String?): String? {
        // For example, "  Foo\t\tBar " becomes "foo bar", and null stays null.
        val normalized = value
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.replace(Regex("\\s+"), " ")
            ?.takeIf { it.isNotBlank() }

        return normalized
    }
}
