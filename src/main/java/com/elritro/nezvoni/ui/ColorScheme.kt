package com.elritro.nezvoni.ui

/**
 * Semantic role → ARGB colour for one theme.
 */
data class ColorScheme(
    val background: Int, // the darkest surface
    val surface: Int, // page body + card fill
    val raised: Int, // plates that sit above `surface`
    val line: Int, // dividers and hairlines
    val field: Int, // field well + text entry
    val text: Int, // primary text
    val textSecondary: Int, // metadata, secondary columns
    val textMuted: Int, // hints
    val accent: Int, // active, call-to-action
    val accentText: Int, // the accent as text
    val accentSoft: Int, // accent as a fill
    val onAccent: Int, // ink sitting on the accent fill
    val ring: Int, // the ring verdict
    val ringDot: Int,
    val block: Int, // the reject verdict
    val blockDot: Int,
    val hush: Int, // the silence verdict
    val hushDot: Int,
    val warn: Int, // caution lines
    val logoPlate: Int, // the logo plate
    val switchThumbOff: Int, // the off-state switch thumb
    val dark: Boolean,
)
