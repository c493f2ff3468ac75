/*
 * Silence scope, from none through unknown callers, contacts, to everyone.
 */
package com.elritro.nezvoni.core

enum class SilenceTarget {
    OFF,
    UNKNOWN_CALLERS,
    CONTACTS,
    EVERYONE,
}
