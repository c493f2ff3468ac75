package com.elritro.nezvoni.ui

/**
 * Size tokens for the line-art glyphs.
 */
object IconSize {
    /** Glyph size in the app bar. */
    const val BAR = 24

    /** Glyph size in rows. */
    const val ROW = 20

    /** Stroke width for line art. */
    const val STROKE = 1.5f
}
