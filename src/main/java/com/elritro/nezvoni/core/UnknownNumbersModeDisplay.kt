/*
 * Holds the Russian user-facing texts for the unknown-numbers setting. options gives one title and
 * description per mode, and title looks a mode up there. settingsSummary and quickActionTitle both
 * build on title; quickActionTitle names the mode that UnknownNumbersModePolicy.nextQuickToggle
 * returns.
 */
package com.elritro.nezvoni.core

object UnknownNumbersModeDisplay {
    const val SETTINGS_TITLE = "Незнакомые номера"
    const val WELCOME_SUBTITLE =
        "Звонки не из контактов приходят без звука и остаются в пропущенных. " +
            "Их можно отклонять или пропускать"

    data class Option(
        val mode: UnknownNumbersMode,
        val title: String,
        val description: String,
    )

    /**
     * Each mode must appear exactly once, because title uses single, which throws when a mode has
     * no entry or more than one.
     */
    val options: List<Option> =
        listOf(
            Option(
                UnknownNumbersMode.BLOCK,
                "Отклонять",
                "Звонок сбрасывается. Номер запоминается и блокируется дальше",
            ),
            Option(
                UnknownNumbersMode.SILENCE,
                "Без звука",
                "Звонок не звенит и остается в пропущенных — можно перезвонить",
            ),
            Option(
                UnknownNumbersMode.ALLOW,
                "Пропускать",
                "Звонок звонит как обычно",
            ),
        )

    fun title(mode: UnknownNumbersMode): String =
        options.single { it.mode == mode }.title

    /** Короткая строка для списка «Настройки». */
    fun settingsSummary(mode: UnknownNumbersMode): String =
        when (mode) {
            // Each summary starts with the option title, so renaming an option also changes these
            // strings.
            UnknownNumbersMode.BLOCK -> "${title(mode)}: сброс и блокировка номера"
            UnknownNumbersMode.SILENCE -> "${title(mode)}: не звенят, остаются в пропущенных"
            UnknownNumbersMode.ALLOW -> "${title(mode)}: звонят как обычно"
        }

    /** Название режима, на который переключит быстрое действие. */
    fun quickActionTitle(current: UnknownNumbersMode): String =
        title(UnknownNumbersModePolicy.nextQuickToggle(current))
}
