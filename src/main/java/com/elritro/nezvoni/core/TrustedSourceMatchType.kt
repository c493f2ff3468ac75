/*
 * A two-valued tag, EXACT or MASK, with no fields or behaviour of its own.
 */
package com.elritro.nezvoni.core

enum class TrustedSourceMatchType {
    EXACT,
    MASK,
}
