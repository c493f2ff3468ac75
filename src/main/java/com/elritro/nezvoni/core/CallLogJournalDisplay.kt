/*
 * Turns call log entries into display-ready rows and period statistics for a journal screen. row
 * first derives a Tone for the entry, and that tone chooses the status text, the talk text and
 * which tags are shown. Name selection, initials and the contact flag use sameLogValue to ignore
 * names that only repeat the phone number. stats clamps the day count, gets the period start from
 * DateTimeFormatters, and counts only entries stamped between that start and now. simTagLabel is
 * public and turns raw SIM labels into a uniform short form.
 */
package com.elritro.nezvoni.core

import java.time.ZoneId

object CallLogJournalDisplay {
    fun row(
        entry: CallLogEntry,
        isOfficialNumber: Boolean,
        dateLabel: String,
        timeLabel: String
    ): Row {
        val primaryText = primaryText(entry)
        val tone = tone(entry)
        // A name counts as a contact only if it is non-blank and not the number again; e.g. name
        // "+7 900 123" with number "7900123" has the same digits, so the row is treated as not a
        // contact.
        val contactName = entry.contactDisplayName?.takeIf {
            it.isNotBlank() && !sameLogValue(it, entry.phoneNumber.orEmpty())
        }
        val hasContact = contactName != null
        val phoneNumber = entry.phoneNumber?.takeIf { it.isNotBlank() }

        // The number falls back to the lowercase hidden-number text when it is null or blank,
        // unlike primaryText, which checks only for null and uses a capitalized variant.
        return Row(
            primaryText = primaryText,
            numberText = phoneNumber?.let(PhoneNumberDisplayFormatter::format) ?: "скрытый номер",
            statusLabel = statusLabel(tone),
            contactLabel = if (hasContact) "контакт" else "не контакт",
            officialLabel = if (isOfficialNumber) "проверенный" else "не проверен",
            dateLabel = dateLabel,
            timeLabel = timeLabel,
            durationLabel = talkLabel(entry, tone),
            durationTagLabel = DateTimeFormatters.formatDurationTag(entry.durationSeconds),
            simTagLabel = simTagLabel(entry),
            initials = initials(primaryText),
            isContact = hasContact,
            isOfficial = isOfficialNumber,
            contactPhotoUri = entry.contactPhotoUri.takeIf { hasContact && !it.isNullOrBlank() },
            showStatusTag = tone != Tone.ALLOWED,
            showOfficialTag = !hasContact,
            showDurationTag = tone == Tone.ALLOWED && entry.durationSeconds > 0,
            tone = tone
        )
    }

    fun stats(
        entries: List<CallLogEntry>,
        nowMillis: Long,
        days: Int,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): Stats {
        // A day count of zero or less becomes 1, and anything above MAX_DAYS is cut down to it.
        val safeDays = days.coerceIn(1, StatsPeriod.MAX_DAYS)
        val periodStartMillis = DateTimeFormatters.calendarPeriodStartMillis(nowMillis, safeDays, zoneId)
        // The range is inclusive at both ends, so entries stamped after nowMillis are left out.
        val periodEntries = entries.filter { it.createdAtMillis in periodStartMillis..nowMillis }

        // Talk time adds only ALLOWED entries, and a negative duration counts as zero.
        return Stats(
            days = safeDays,
            totalCalls = periodEntries.size,
            talkedSeconds = periodEntries.sumOf { if (tone(it) == Tone.ALLOWED) it.durationSeconds.coerceAtLeast(0) else 0L },
            missedCalls = periodEntries.count(CallLogEntryFilters::isMissed),
            rejectedCalls = periodEntries.count(CallLogEntryFilters::isRejected),
            blockedCalls = periodEntries.count(CallLogEntryFilters::isBlocked),
            periodStartMillis = periodStartMillis,
            periodEndMillis = nowMillis
        )
    }

    /**
     * Picks the first usable name in this order: contact name, then caller name, then the
     * formatted number.
     */
    private fun primaryText(entry: CallLogEntry): String {
        val contact = entry.contactDisplayName?.takeIf { !sameLogValue(it, entry.phoneNumber.orEmpty()) }
        if (contact != null) {
            return contact
        }

        val callerName = entry.callerDisplayName?.takeIf { !sameLogValue(it, entry.phoneNumber.orEmpty()) }
        if (callerName != null) {
            return callerName
        }

        return entry.phoneNumber?.let(PhoneNumberDisplayFormatter::format) ?: "Скрытый номер"
    }

    /**
     * The first matching branch wins, so a blocked entry stays BLOCKED even if its type is MISSED,
     * and a SILENCE decision outranks missed or rejected types.
     */
    private fun tone(entry: CallLogEntry): Tone =
        when {
            CallLogEntryFilters.isBlocked(entry) -> Tone.BLOCKED
            entry.decision == Decision.SILENCE || entry.type == CallLogEntryType.SILENCED -> Tone.SILENCED
            entry.type == CallLogEntryType.MISSED -> Tone.MISSED
            entry.type == CallLogEntryType.REJECTED -> Tone.REJECTED
            else -> Tone.ALLOWED
        }

    private fun statusLabel(tone: Tone):
        String = when (tone) {
            Tone.ALLOWED -> "OK"
            Tone.MISSED -> "пропущен"
            Tone.REJECTED -> "Сброс"
            Tone.BLOCKED -> "Блок"
            Tone.SILENCED -> "Тихо"
        }

    private fun talkLabel(
        entry: CallLogEntry,
        tone: Tone
    ): String =
        if (tone == Tone.ALLOWED && entry.durationSeconds > 0) {
            "говорил ${DateTimeFormatters.formatTalkDuration(entry.durationSeconds)}"
        } else {
            "не говорил"
        }

    /**
     * Returns null when there is no non-blank SIM label; outgoing calls use the prefix "с" and all
     * other types use "на".
     */
    fun simTagLabel(entry: CallLogEntry): String? {
        val simLabel = entry.simLabel?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val prefix = if (entry.type == CallLogEntryType.OUTGOING) "с" else "на"
        // The tail is kept only when at least four digits remain; e.g. "12-34" gives "1234", while
        // "123" gives null.
        val phoneTail = entry.simPhoneLast4
            ?.filter { it.isDigit() }
            ?.takeLast(4)
            ?.takeIf { it.length == 4 }
        val readableLabel = normalizedSimLabel(simLabel).let { label ->
            if (phoneTail != null) "$label $phoneTail" else label
        }
        return "$prefix $readableLabel"
    }

    private fun normalizedSimLabel(simLabel: String): String {
        // A number right after SIM wins, with or without spaces; e.g. "sim 2" and "SIM1 Work" give
        // "Сим2" and "Сим1".
        val sim1Match = Regex("""(?i)\bSIM\s*(\d+)\b""").find(simLabel)
        val sim1Number = sim1Match?.groupValues?.getOrNull(1)
        if (sim1Number != null) {
            return "Сим$sim1Number"
        }
        // Without a number, a standalone SIM word is replaced and all spaces are removed; e.g.
        // "SIM Beeline" gives "СимBeeline".
        if (simLabel.startsWith("SIM", ignoreCase = true)) {
            return simLabel
                .replace(Regex("""(?i)\bSIM\b"""), "Сим")
                .replace(Regex("""\s+"""), "")
        }
        if (simLabel.startsWith("Сим", ignoreCase = true)) {
            return simLabel.replace(Regex("""\s+"""), "").replaceFirstChar { it.titlecase() }
        }
        // Any other label keeps its text after a spaced prefix; e.g. "Work" gives "Сим Work".
        return "Сим $simLabel"
    }

    /**
     * Uses the first letter of at most two words; e.g. "анна петрова" gives "АП", and an empty
     * value gives "?".
     */
    private fun initials(value: String): String =
        value.trim()
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .take(2)
            .joinToString("") { it.take(1).uppercase() }
            .ifBlank { "?" }

    /**
     * Matches equal strings, or strings with the same non-empty digit sequence, so a value with no
     * digits matches only by exact equality.
     */
    private fun sameLogValue(left: String, right: String): Boolean =
        left == right || left.filter(Char::isDigit).let { leftDigits ->
            leftDigits.isNotBlank() && leftDigits == right.filter(Char::isDigit)
        }

    data class Row(
        val primaryText: String,
        val numberText: String,
        val statusLabel: String,
        val contactLabel: String,
        val officialLabel: String,
        val durationLabel: String,
        val durationTagLabel: String,
        val simTagLabel: String?,
        val dateLabel: String,
        val timeLabel: String,
        val initials: String,
        val isContact: Boolean,
        val isOfficial: Boolean,
        val contactPhotoUri: String?,
        val showStatusTag: Boolean,
        val showOfficialTag: Boolean,
        val showDurationTag: Boolean,
        val tone: Tone
    )

    data class Stats(
        val days: Int,
        val totalCalls: Int,
        val talkedSeconds: Long,
        val missedCalls: Int,
        val rejectedCalls: Int,
        val blockedCalls: Int,
        val periodStartMillis: Long,
        val periodEndMillis: Long
    ) {
        /**
         * Computed once, when the Stats object is built.
         */
        val talkedLabel: String = DateTimeFormatters.formatTalkDuration(talkedSeconds)
    }

    /**
     * ALLOWED is the only tone that hides the status tag and can show a duration tag.
     */
    enum class Tone {
        ALLOWED,
        MISSED,
        REJECTED,
        BLOCKED,
        SILENCED
    }
}
