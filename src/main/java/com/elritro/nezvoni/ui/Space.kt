package com.elritro.nezvoni.ui

/**
 * The layout spacing scale in dp. The steps are multiples of 4dp; [isOnGrid] also tolerates 1dp
 * and 2dp hairline values.
 */
object Space {
    /** The steps in use, smallest first. */
    val SCALE: List<Int> = listOf(4, 8, 12, 16, 20, 24, 32, 40, 48, 64)

    /**
     * The named steps cover only the first seven SCALE entries; 40, 48 and 64 have no constant
     * here.
     */
    const val XXS: Int = 4
    const val XS: Int = 8
    const val S: Int = 12
    const val M: Int = 16
    const val L: Int = 20
    const val XL: Int = 24
    const val XXL: Int = 32

    /** True for values the layout may use (0, a 1dp or 2dp hairline, or a multiple of 4). */
    fun isOnGrid(valueDp: Int): Boolean =
        valueDp == 0 || valueDp == 1 || valueDp == 2 || valueDp % 4 == 0

}
