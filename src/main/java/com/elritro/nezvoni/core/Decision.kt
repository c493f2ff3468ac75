/*
 * Lists the three outcomes a decision can take.
 */
package com.elritro.nezvoni.core

enum class Decision {
    ALLOW,
    BLOCK,
    SILENCE
}
