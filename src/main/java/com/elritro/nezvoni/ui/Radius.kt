package com.elritro.nezvoni.ui

/** Corner radius scale; nested values are parent outer radius minus
 * padding (floor 4). */
object Radius {
    const val CARD = 16

    const val PANEL = 20
    const val CONTROL = 10
    const val TAG = 6

    /**
     * For example, nested(16, 12) gives 4 and nested(20, 8) gives 12.
     */
    fun nested(outerDp: Int, paddingDp: Int): Int = maxOf(4, outerDp - paddingDp)
}
