/*
 * Pairs a source with a match type; grouping passes the source's own match type.
 */
package com.elritro.nezvoni.core

data class TrustedSourceDisplayItem(
    val source: TrustedSource,
    val matchType: TrustedSourceMatchType,
)
