/*
 * Matches a whole value against a glob in which * is any run of characters and ? is exactly one.
 * Every other character is literal, so "+7*" matches "+7123".
 */
package com.elritro.nezvoni.core

object WildcardMatcher {
    fun matches(pattern: String?, value: String?): Boolean {
        if (pattern.isNullOrBlank() || value.isNullOrBlank()) return false
        val regex = buildString {
            append('^')
            pattern.forEach { char ->
                when (char) {
                    '*' -> append(".*")
                    '?' -> append('.')
                    else -> append(Regex.escape(char.toString()))
                }
            }
            append('$')
        }
        return Regex(regex).matches(value)
    }
}
