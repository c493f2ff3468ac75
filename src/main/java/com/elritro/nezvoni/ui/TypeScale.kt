package com.elritro.nezvoni.ui

/**
 * The type scale as raw sp values.
 */
object TypeScale {
    // The 5-step scale, ascending.
    const val CAPTION: Float = 12f
    const val SECONDARY: Float = 14f
    const val BODY: Float = 16f
    const val TITLE: Float = 20f
    const val PAGE: Float = 24f

    /** Font weights in use. */
    const val WEIGHT_REGULAR: Int = 400
    const val WEIGHT_MEDIUM: Int = 500

    /**
     * The five sizes in ascending order; the weights are not part of this list.
     */
    val ALL: List<Float> = listOf(CAPTION, SECONDARY, BODY, TITLE, PAGE)
}
