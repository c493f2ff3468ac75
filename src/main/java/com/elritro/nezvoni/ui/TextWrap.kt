package com.elritro.nezvoni.ui

/**
 * Russian typographic line-break helper. Android wraps on any space, so a date like
 * "03.03.26 11:28" can split across lines or a metric like "1 мин" loses its unit. Binding the two
 * tokens with a non-breaking space (U+00A0) keeps them on one chunk.
 */
object TextWrap {
    /** NBSP, the standard Russian "жёсткий пробел". Built from a \u escape so it can't be a hidden
     *  literal that renders (and pastes) as a normal ASCII space. */
    private const val NBSP = "\u00A0"

    // Date + time, e.g. "03.03.26 11:28", with the gap made non-breaking.
    private val dateTime = Regex("""(\d{1,2}\.\d{2}(?:\.\d{2,4})?) (\d{1,2}:\d{2})""")

    // Expiry "до <number>", e.g. "до 15:35" / "до 03.03.26", with the preposition bound to the
    // number. Digit-after-"до" targets only time/date expiry (not "до завтра").
    private val untilDate = Regex("""(^|\s)до (\d)""")

    // Number + unit, e.g. "1 мин" / "5 сек"; a negative lookahead closes the unit so it only matches
    // a whole unit word, not the start of a longer Cyrillic word.
    private val numberUnit = Regex(
        """(\d+) (д|дн|день|дня|дней|ч|час|часа|часов|мин|минут|сек|с|МБ|КБ)(?![А-Яа-яЁё])""",
    )

    /**
     * Each pass only turns a plain space into NBSP, so text with no match comes back unchanged.
     * Example: "5 минут до 15:35" becomes "5<NBSP>минут до<NBSP>15:35". "1 минута" stays breakable
     * because no listed unit ends where that word ends.
     */
    fun keepTogether(text: String): String =
        dateTime.replace(text) { "${it.groupValues[1]}$NBSP${it.groupValues[2]}" }
            .replace(untilDate) { "${it.groupValues[1]}до$NBSP${it.groupValues[2]}" }
            .replace(numberUnit) { "${it.groupValues[1]}$NBSP${it.groupValues[2]}" }
}
