/*
 * Returns the formatted phone unchanged; the mask flag has no effect.
 */
package com.elritro.nezvoni.core

object TrustedSourceChipText {
    fun label(formattedPhone: String, @Suppress("UNUSED_PARAMETER") isMask: Boolean): String =
        formattedPhone
}
