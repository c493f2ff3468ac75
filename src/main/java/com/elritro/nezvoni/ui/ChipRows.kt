package com.elritro.nezvoni.ui

/**
 * Greedy wrap of chip items into rows, first-fit by measured width, so the chips read
 * top-to-bottom and left-to-right.
 */
object ChipRows {

    /**
     * Rows of consecutive item indices. An item that joins the current row must still fit
     * `maxWidth` inside it (accounting for [gap] between siblings); otherwise it opens a new
     * row. The first item always lands on its row, so a chip wider than `maxWidth` overflows
     * its row rather than vanishing.
     * Every input index appears exactly once, in order, and no row is empty.
     */
    fun pack(widths: List<Float>, maxWidth: Float, gap: Float): List<List<Int>> {
        val rows = mutableListOf<MutableList<Int>>()
        var rowWidth = 0f
        for ((index, width) in widths.withIndex()) {
            val row = rows.lastOrNull()
            // The gap is counted before the new chip. With widths [40, 40, 40], maxWidth 100 and
            // gap 10: 40, then 90 fits, then 140 does not, giving [[0, 1], [2]].
            if (row == null || rowWidth + gap + width > maxWidth) {
                rows += mutableListOf(index)
                rowWidth = width
            } else {
                row += index
                rowWidth += gap + width
            }
        }
        // Empty input gives no rows.
        return rows
    }
}
