/*
 * Silence target to restore when silence ends, with its own limit.
 */
package com.elritro.nezvoni.core

data class SilenceModeFallback(
    val target: SilenceTarget,
    val expiresAtMillis: Long = 0L,
    val untilNextAppOpen: Boolean = false
)
