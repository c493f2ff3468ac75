/*
 * Static choices offered for silence mode: which callers to mute, and preset durations. The title
 * strings are user-facing text, and each duration is stored in milliseconds so it can be added
 * directly to a millisecond clock value.
 */
package com.elritro.nezvoni.core

import java.time.Duration

object SilenceModeConfiguration {

    data class TargetOption(
        val target: SilenceTarget,
        val title: String,
        val subtitle: String
    )

    data class DurationPreset(
        val title: String,
        val durationMillis: Long
    )

    /**
     * List order is display order. SilenceTarget.OFF has no entry, so picking an option always
     * turns silencing on.
     */
    val targetOptions = listOf(
        TargetOption(
            target = SilenceTarget.UNKNOWN_CALLERS,
            title = "Незнакомые номера",
            subtitle = "Не из контактов и не из доверенных. Позвонят без звука, даже если для незнакомых выбрано «Отклонять»"
        ),
        TargetOption(
            target = SilenceTarget.CONTACTS,
            title = "Мои контакты",
            subtitle = "Если нужна пауза даже от телефонной книги"
        ),
        TargetOption(
            target = SilenceTarget.EVERYONE,
            title = "Все звонки",
            subtitle = "Максимальная тишина на выбранный срок"
        )
    )

    /**
     * Durations are converted through java.time.Duration. For example, 10 minutes becomes 600000
     * ms and 3 hours becomes 10800000 ms.
     */
    val shortDurationPresets = listOf(
        DurationPreset("10 мин", Duration.ofMinutes(10).toMillis()),
        DurationPreset("30 мин", Duration.ofMinutes(30).toMillis()),
        DurationPreset("1 час", Duration.ofHours(1).toMillis()),
        DurationPreset("3 часа", Duration.ofHours(3).toMillis())
    )

    /**
     * The longest preset, 7 days, is 604800000 ms, which fits easily in a Long.
     */
    val longDurationPresets = listOf(
        DurationPreset("8 часов", Duration.ofHours(8).toMillis()),
        DurationPreset("24 часа", Duration.ofHours(24).toMillis()),
        DurationPreset("7 дней", Duration.ofDays(7).toMillis())
    )

}
