/*
 * Rule list with its sync time in milliseconds, returned by both CloudRulesApi calls.
 */
package com.elritro.nezvoni.network

import com.elritro.nezvoni.core.BlockRule

data class CloudRulesResponse(
    val rules: List<BlockRule>,
    val syncedAtMillis: Long,
)
