/*
 * Holds one block rule: optional phone and caller-label patterns, each with its own enabling flag,
 * plus hidden-number blocking, an active flag, a match mode and a creation time in milliseconds.
 */
package com.elritro.nezvoni.core

data class BlockRule(
    val id: String,
    val title: String,
    val phonePattern: String?,
    val callerLabelPattern: String?,
    val blockByPhone: Boolean,
    val blockByCallerLabel: Boolean,
    val blockHiddenNumber: Boolean = false,
    val active: Boolean = true,
    val matchMode: BlockRuleMatchMode = BlockRuleMatchMode.ANY_ENABLED,
    val createdAtMillis: Long = 0L,
)
