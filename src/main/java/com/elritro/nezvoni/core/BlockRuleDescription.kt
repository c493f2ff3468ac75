/*
 * Title plus ordered criteria lines built by BlockRuleDisplay for one rule or a group.
 */
package com.elritro.nezvoni.core

data class BlockRuleDescription(
    val title: String,
    val criteria: List<String>
)
