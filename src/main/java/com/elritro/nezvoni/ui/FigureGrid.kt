package com.elritro.nezvoni.ui

import kotlin.math.ceil

/**
 * The column/row layout for arrays of decision figures, as pure functions.
 */
object FigureGrid {

    /** Default column cap. */
    const val MAX_COLUMNS: Int = 3

    /**
     * How many columns can hold [count] equal cells: the widest grid (up to [maxColumns])
     * whose column width still fits the widest unbreakable piece of content
     * ([widestUnbreakable]).
     */
    fun columns(
        count: Int,
        availableWidth: Float,
        widestUnbreakable: Float,
        gap: Float,
        maxColumns: Int = MAX_COLUMNS,
    ): Int {
        // With nothing to lay out, one column is still returned, so callers never divide by zero.
        if (count <= 0) return 1
        var columns = count.coerceAtMost(maxColumns)
        // Narrow the grid instead of clipping. A unit wider than every slot still lands in a
        // 1-column grid (the floor) with the content clipped.
        while (columns > 1 && columnWidth(availableWidth, columns, gap) < widestUnbreakable) columns--
        return columns
    }

    /**
     * Balanced-row packing: rows take as even a number of figures as possible
     * (4 figures in [MAX_COLUMNS] columns -> [2, 2]).
     */
    fun rows(count: Int, columns: Int): List<List<Int>> {
        if (count <= 0) return emptyList()
        // First the row count is found, then the items are spread evenly over those rows. With 4
        // items in 3 columns there are 2 rows of 2, and with 5 items there are rows of 3 and 2.
        // The coercion keeps zero columns from dividing by zero.
        val perRow = ceil(count.toDouble() / ceil(count.toDouble() / columns.coerceAtLeast(1)).toInt()).toInt()
        return (0 until count).chunked(perRow)
    }

    /** Width of one grid cell ([gap] is the spacing between cells). */
    fun columnWidth(availableWidth: Float, columns: Int, gap: Float): Float =
        (availableWidth - gap * (columns - 1)) / columns
}
