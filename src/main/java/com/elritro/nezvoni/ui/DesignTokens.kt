package com.elritro.nezvoni.ui

/** Fully-opaque ARGB: ORs the alpha byte into a 0xRRGGBB literal. */
internal fun opaque(rgb: Int): Int = rgb or 0xFF000000.toInt()
