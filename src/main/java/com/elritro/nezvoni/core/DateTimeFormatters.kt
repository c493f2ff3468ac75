/*
 * Turns durations in seconds or milliseconds and epoch-millisecond timestamps into short Russian
 * display strings, and computes local-day boundaries. The duration methods clamp negative input,
 * split the value into hours, minutes and seconds by integer division, and choose a format by the
 * largest non-zero unit. Timestamp methods convert to an Instant and format it with a fixed
 * pattern after binding the caller's zone, which defaults to the system zone. The shared
 * formatters are immutable and are reused across calls.
 */
package com.elritro.nezvoni.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object DateTimeFormatters {
    private const val MINUTE_SECONDS = 60L
    private const val HOUR_SECONDS = 3_600L
    private const val DAY_MINUTES = 24 * 60L
    private const val HOUR_MINUTES = 60L
    private const val MINUTE_MILLIS = MINUTE_SECONDS * 1_000L
    private val ruLocale: Locale = Locale.forLanguageTag("ru-RU")
    /**
     * Each pattern formatter has no zone of its own, so every caller applies withZone, which
     * returns a zoned copy; formatting an Instant without a zone would fail.
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm", ruLocale)
    private val shortDateFormatter = DateTimeFormatter.ofPattern("dd.MM", ruLocale)
    private val dateOnlyFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", ruLocale)
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", ruLocale)
    private val monthDayFormatter = DateTimeFormatter.ofPattern("d MMM", ruLocale)
    private val isoDateFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    private val endTimeFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm", ruLocale)

    /**
     * Hours floor the remaining seconds away, so 3725 gives "1ч:2м". 125 gives "2м 05с", 120 gives
     * "2м" and 45 gives "45с".
     */
    fun formatTalkDuration(seconds: Long): String {
        val safeSeconds = seconds.coerceAtLeast(0L)
        val hours = safeSeconds / HOUR_SECONDS
        val totalMinutes = safeSeconds / MINUTE_SECONDS
        val restSeconds = safeSeconds % MINUTE_SECONDS
        return when {
            hours > 0 -> "${hours}ч:${totalMinutes % HOUR_MINUTES}м"
            totalMinutes > 0 -> if (restSeconds == 0L) "${totalMinutes}м" else "${totalMinutes}м ${restSeconds.toString().padStart(2, '0')}с"
            else -> "${restSeconds}с"
        }
    }

    /**
     * Same splitting as formatTalkDuration, but the minute case is clock-like, so 125 gives "2:05"
     * and 120 gives "2:00".
     */
    fun formatDurationTag(seconds: Long): String {
        val safeSeconds = seconds.coerceAtLeast(0L)
        val hours = safeSeconds / HOUR_SECONDS
        val totalMinutes = safeSeconds / MINUTE_SECONDS
        val restSeconds = safeSeconds % MINUTE_SECONDS
        return when {
            hours > 0 -> "${hours}ч:${totalMinutes % HOUR_MINUTES}м"
            totalMinutes > 0 -> "$totalMinutes:${restSeconds.toString().padStart(2, '0')}"
            else -> "${restSeconds}с"
        }
    }

    /**
     * Under a minute shows exact seconds. With hours the minutes are floored, but without hours
     * they round up, so 61 gives "2м всего" while 3661 gives "1ч:1м всего".
     */
    fun formatTotalTalkBadge(seconds: Long): String {
        val safeSeconds = seconds.coerceAtLeast(0L)
        if (safeSeconds < MINUTE_SECONDS) return "${safeSeconds}с всего"
        val hours = safeSeconds / HOUR_SECONDS
        return if (hours > 0) {
            "${hours}ч:${(safeSeconds / MINUTE_SECONDS) % HOUR_MINUTES}м всего"
        } else {
            // Partial minutes are rounded up
            "${(safeSeconds + MINUTE_SECONDS - 1) / MINUTE_SECONDS}м всего"
        }
    }

    fun formatRemainingDuration(remainingMillis: Long): String {
        if (remainingMillis < MINUTE_MILLIS) return "меньше минуты"
        // Rounds up to whole minutes, so 61,000 ms becomes 2 minutes.
        val totalMinutes = ((remainingMillis + MINUTE_MILLIS - 1L) / MINUTE_MILLIS).coerceAtLeast(1L)
        val days = totalMinutes / DAY_MINUTES
        val hours = (totalMinutes % DAY_MINUTES) / HOUR_MINUTES
        val minutes = totalMinutes % HOUR_MINUTES
        // Minutes are only shown when less than a day remains; at most two parts are kept
        val parts = buildList {
            // 25.5 hours gives 1530 minutes, which yields day 1, hour 1 and minute 30, shown as "1
            // д 1 ч" because the minutes are dropped.
            if (days > 0) add("$days д")
            if (hours > 0) add("$hours ч")
            if (days == 0L && minutes > 0) add("$minutes мин")
        }.take(2).ifEmpty { listOf("меньше минуты") }
        return parts.joinToString(" ")
    }

    fun formatTime(value: Long, zoneId: ZoneId = ZoneId.systemDefault()): String =
        timeFormatter.withZone(zoneId).format(Instant.ofEpochMilli(value))

    fun formatShortDate(value: Long, zoneId: ZoneId = ZoneId.systemDefault()): String =
        shortDateFormatter.withZone(zoneId).format(Instant.ofEpochMilli(value))

    fun formatDateOnly(value: Long, zoneId: ZoneId = ZoneId.systemDefault()): String =
        dateOnlyFormatter.withZone(zoneId).format(Instant.ofEpochMilli(value))

    fun formatDateTime(value: Long, zoneId: ZoneId = ZoneId.systemDefault()): String =
        dateTimeFormatter.withZone(zoneId).format(Instant.ofEpochMilli(value))

    fun formatMonthDay(value: Long, zoneId: ZoneId = ZoneId.systemDefault()): String =
        monthDayFormatter.withZone(zoneId).format(Instant.ofEpochMilli(value)).removeSuffix(".")

    fun formatIsoDate(value: Long, zoneId: ZoneId = ZoneId.systemDefault()): String =
        isoDateFormatter.withZone(zoneId).format(Instant.ofEpochMilli(value))

    /**
     * Trims the text and reparses it as an ISO local date, returning the normalized form; any
     * parse failure returns defaultValue instead.
     */
    fun cleanIsoDateOr(value: String, defaultValue: String): String =
        value.trim().runCatching { LocalDate.parse(this).toString() }.getOrDefault(defaultValue)

    fun formatEndTime(value: Long, zoneId: ZoneId = ZoneId.systemDefault()): String =
        endTimeFormatter.withZone(zoneId).format(Instant.ofEpochMilli(value))

    fun formatShortDateRange(startMillis: Long, endMillis: Long, zoneId: ZoneId = ZoneId.systemDefault()): String =
        "${formatShortDate(startMillis, zoneId)} - ${formatShortDate(endMillis, zoneId)}"

    /**
     * Returns the start of the local day (days − 1) days before today, so the period includes
     * today. For days = 7 this is midnight six days ago, and days ≤ 0 is treated as 1, which gives
     * today's midnight.
     */
    fun calendarPeriodStartMillis(nowMillis: Long, days: Int, zoneId: ZoneId = ZoneId.systemDefault()): Long {
        val safeDays = days.coerceAtLeast(1)
        return Instant.ofEpochMilli(nowMillis)
            .atZone(zoneId)
            .toLocalDate()
            .minusDays((safeDays - 1).toLong())
            .atStartOfDay(zoneId)
            .toInstant()
            .toEpochMilli()
    }

    fun startOfLocalDayMillis(nowMillis: Long, zoneId: ZoneId = ZoneId.systemDefault()): Long {
        return Instant.ofEpochMilli(nowMillis)
            .atZone(zoneId)
            .toLocalDate()
            .atStartOfDay(zoneId)
            .toInstant()
            .toEpochMilli()
    }
}
