/*
 * Defines the silence units with Russian titles, and each multiplier is built from the unit before
 * it.
 */
package com.elritro.nezvoni.core

enum class CustomSilenceDurationUnit(
    val title: String,
    val multiplierMillis: Long
) {
    MINUTES(
        title = "Минуты",
        multiplierMillis = 60_000L
    ),
    HOURS(
        title = "Часы",
        multiplierMillis = MINUTES.multiplierMillis * 60L
    ),
    /**
     * DAYS works out to 60,000 × 60 × 24 = 86,400,000 ms.
     */
    DAYS(
        title = "Дни",
        multiplierMillis = HOURS.multiplierMillis * 24L
    )
}
