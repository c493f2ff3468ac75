/*
 * Holds chip rows as lists of indices, plus the row start offset in dp.
 */
package com.elritro.nezvoni.core

data class TrustedSourceChipRows(
    val rows: List<List<Int>>,
    val startOffsetDp: Int,
)
