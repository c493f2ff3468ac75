/*
 * Packs chip widths greedily into rows of indices under both a preferred and an expanded width
 * budget, and keeps the expanded layout, with a zero start offset, only when it needs fewer rows.
 */
package com.elritro.nezvoni.core

object TrustedSourceChipLayout {
    fun adaptiveRows(
        widthsDp: List<Int>,
        preferredMaxRowWidthDp: Int,
        expandedMaxRowWidthDp: Int,
        preferredStartOffsetDp: Int,
        gapDp: Int,
        maxItemsPerRow: Int,
    ): TrustedSourceChipRows {
        val preferredRows = rows(widthsDp, preferredMaxRowWidthDp, gapDp, maxItemsPerRow)
        val expandedRows = rows(widthsDp, expandedMaxRowWidthDp, gapDp, maxItemsPerRow)
        // Ties keep the preferred layout, so if both budgets give three rows, the preferred rows
        // come back with preferredStartOffsetDp.
        return if (expandedRows.size < preferredRows.size) {
            TrustedSourceChipRows(expandedRows, 0)
        } else {
            TrustedSourceChipRows(preferredRows, preferredStartOffsetDp)
        }
    }

    fun rows(
        widthsDp: List<Int>,
        maxRowWidthDp: Int,
        gapDp: Int,
        maxItemsPerRow: Int,
    ): List<List<Int>> {
        val rows = mutableListOf<List<Int>>()
        var currentRow = mutableListOf<Int>()
        var rowWidth = 0

        widthsDp.forEachIndexed { index, width ->
            val nextWidth = if (currentRow.isEmpty()) {
                width
            } else {
                rowWidth + gapDp + width
            }
            // A chip alone always starts a row, even if it is wider than the budget. Example with
            // a budget of 100 and a gap of 8 for widths 40, 50, 30: 40+8+50=98 joins the first
            // row, 98+8+30=136 overflows, giving rows [0,1] and [2].
            if (currentRow.isNotEmpty() && (currentRow.size >= maxItemsPerRow || nextWidth > maxRowWidthDp)) {
                rows += currentRow
                currentRow = mutableListOf()
                rowWidth = 0
            }
            if (currentRow.isNotEmpty()) rowWidth += gapDp
            currentRow += index
            rowWidth += width
        }

        if (currentRow.isNotEmpty()) rows += currentRow
        return rows
    }
}
