package com.elritro.nezvoni.ui

/**
 * Element sizes in dp for the base primitives.
 */
object Size {
    /** Minimum interaction target for every tappable control. */
    const val TOUCH: Int = 48

    /** Default control height. */
    const val CONTROL: Int = 48

    /** Brand-logo glyph. */
    const val LOGO: Int = 40

    /** App bar / header height. */
    const val APP_BAR: Int = 56

    /** Bottom-nav item height, equal to the app bar. */
    const val NAV_ITEM: Int = 56

    /** Avatar diameters. */
    const val AVATAR: Int = 36
    /**
     * The larger diameter, 64dp against 36dp; both avatar sizes are multiples of 4 and so pass
     * Space.isOnGrid.
     */
    const val AVATAR_LARGE: Int = 64

    /** Small status indicator. */
    const val STATUS_DOT: Int = 12

    /** Call-status dot. */
    const val DOT: Int = 8
}
