/*
 * Rules shown together; primaryRule is the first, so an empty list throws.
 */
package com.elritro.nezvoni.core

data class BlockRuleDisplayGroup(
    val rules: List<BlockRule>
) {
    val primaryRule: BlockRule = rules.first()
}
