/*
 * Holds two fixed colour schemes and one active scheme that use swaps between them. The named
 * accessors, the alpha-derived overlays and NAMED read the active scheme again on each access, so
 * they follow the mode without being rebuilt. withAlpha and contrast are pure helpers over packed
 * ARGB ints, and contrast is built on the private luminance.
 */
package com.elritro.nezvoni.ui

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * The colour palette: a light and a dark [ColorScheme], with named
 * accessors that read the active [scheme].
 */
object Palette {
    /**
     * Arguments are positional, so their order must follow ColorScheme's constructor; DARK lists
     * the same slots in the same order, ending with true instead of false.
     */
    val LIGHT = ColorScheme(
        opaque(0xFAFBFD),
        opaque(0xFFFFFF),
        opaque(0xF1F4F9),
        opaque(0xE2E7EE),
        opaque(0x808A97),
        opaque(0x111827),
        opaque(0x4B5563),
        opaque(0x6B7280),
        opaque(0x1858CB),
        opaque(0x1858CB),
        opaque(0xE9F1FF),
        opaque(0xFFFFFF),
        opaque(0x116730),
        opaque(0x189643),
        opaque(0xBE1818),
        opaque(0xD3322D),
        opaque(0x4B5563),
        opaque(0x8D96A4),
        opaque(0x8A5A00),
        opaque(0xFFFFFF),
        opaque(0xFFFFFF),
        false,
    )

    val DARK = ColorScheme(
        opaque(0x0D1118),
        opaque(0x141922),
        opaque(0x1C212B),
        opaque(0x2B3039),
        opaque(0x6B7487),
        opaque(0xEEF0F5),
        opaque(0xA9B0BE),
        opaque(0x8A92A2),
        opaque(0x2C68D8),
        opaque(0x8AB0FF),
        opaque(0x1A2A47),
        opaque(0xFFFFFF),
        opaque(0x5FCB8E),
        opaque(0x3FB873),
        opaque(0xFF8A80),
        opaque(0xF2605A),
        opaque(0xA9B0BE),
        opaque(0x7A8296),
        opaque(0xF0B456),
        opaque(0xFFFFFF),
        opaque(0xC6CBD4),
        true,
    )

    /** Active scheme; written once per theme change, read per frame. */
    @Volatile
    var scheme: ColorScheme = LIGHT
        /**
         * Only use can change it, so the scheme is always LIGHT or DARK.
         */
        private set

    /** Binds the active scheme for a mode: `false` is light, `true` is dark. */
    fun use(dark: Boolean) {
        scheme = schemeFor(dark)
    }

    fun schemeFor(dark: Boolean): ColorScheme = if (dark) DARK else LIGHT

    /**
     * These are getters, not stored values: a colour copied into a local keeps the old scheme's
     * value after use switches modes.
     */
    val BACKGROUND: Int get() = scheme.background
    val SURFACE: Int get() = scheme.surface
    val RAISED: Int get() = scheme.raised
    val LINE: Int get() = scheme.line
    val FIELD: Int get() = scheme.field

    val TEXT: Int get() = scheme.text
    val TEXT_SECONDARY: Int get() = scheme.textSecondary
    val TEXT_MUTED: Int get() = scheme.textMuted

    val ACCENT: Int get() = scheme.accent
    val ACCENT_TEXT: Int get() = scheme.accentText
    val ACCENT_SOFT: Int get() = scheme.accentSoft
    /** Text and glyphs drawn on an ACCENT fill. */
    val ON_ACCENT: Int get() = scheme.onAccent

    val RING: Int get() = scheme.ring
    val RING_DOT: Int get() = scheme.ringDot
    val BLOCK: Int get() = scheme.block
    val BLOCK_DOT: Int get() = scheme.blockDot
    val HUSH: Int get() = scheme.hush
    val HUSH_DOT: Int get() = scheme.hushDot
    val WARN: Int get() = scheme.warn

    val LOGO_PLATE: Int get() = scheme.logoPlate
    val SWITCH_THUMB_OFF: Int get() = scheme.switchThumbOff

    // Overlays and switch tracks derived from the active scheme by alpha.
    val PRESS: Int get() = withAlpha(scheme.text, 0.08f)
    /**
     * Alpha is rounded to nearest: 0.24 gives 0.24*255+0.5 = 61.7, so alpha 61 (0x3D) over
     * onAccent's RGB, while PRESS at 0.08 gets 20.
     */
    val PRESS_ON_ACCENT: Int get() = withAlpha(scheme.onAccent, 0.24f)
    val SWITCH_TRACK_ON: Int get() = withAlpha(scheme.accent, 0.4f)
    val SWITCH_TRACK_OFF: Int get() = withAlpha(scheme.text, 0.16f)

    /** Named colours of the active scheme. */
    val NAMED: Map<String, Int> get() = named(scheme)

    /**
     * A linked map keeps this listing order when iterated; it holds 19 entries and leaves out
     * onAccent, switchThumbOff and the derived overlays.
     */
    fun named(scheme: ColorScheme): Map<String, Int> = linkedMapOf(
        "BACKGROUND" to scheme.background,
        "SURFACE" to scheme.surface,
        "RAISED" to scheme.raised,
        "LINE" to scheme.line,
        "FIELD" to scheme.field,
        "TEXT" to scheme.text,
        "TEXT_SECONDARY" to scheme.textSecondary,
        "TEXT_MUTED" to scheme.textMuted,
        "ACCENT" to scheme.accent,
        "ACCENT_TEXT" to scheme.accentText,
        "ACCENT_SOFT" to scheme.accentSoft,
        "RING" to scheme.ring,
        "RING_DOT" to scheme.ringDot,
        "BLOCK" to scheme.block,
        "BLOCK_DOT" to scheme.blockDot,
        "HUSH" to scheme.hush,
        "HUSH_DOT" to scheme.hushDot,
        "WARN" to scheme.warn,
        "LOGO_PLATE" to scheme.logoPlate,
    )

    /** Replaces the alpha of [color] with [alpha], clamped to 0..1. */
    fun withAlpha(color: Int, alpha: Float): Int =
        ((alpha.coerceIn(0f, 1f) * 255f + 0.5f).toInt() shl 24) or (color and 0xFFFFFF)

    /** WCAG contrast ratio between two colours. */
    fun contrast(foreground: Int, background: Int): Double =
        (max(luminance(foreground), luminance(background)) + 0.05) /
            (min(luminance(foreground), luminance(background)) + 0.05)

    /** Relative luminance of an RGB colour. */
    private fun luminance(color: Int): Double {
        fun channel(shift: Int): Double {
            // Infix shr and 'and' share precedence and group left to right, so this is (color shr
            // shift) and 0xFF; the alpha byte never enters the result.
            val value = (color shr shift and 0xFF) / 255.0
            // This is sRGB linearisation: small values scale linearly, and the rest follow the 2.4
            // power curve.
            return if (value <= 0.03928) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
        }
        // The weights sum to 1, so white gives 1.0 and black 0.0, which makes the contrast of
        // white on black (1.0+0.05)/(0.0+0.05) = 21.
        return channel(16) * 0.2126 + channel(8) * 0.7152 + channel(0) * 0.0722
    }
}
