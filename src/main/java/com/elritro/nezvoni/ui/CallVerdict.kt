package com.elritro.nezvoni.ui

import com.elritro.nezvoni.core.CallLogEntry
import com.elritro.nezvoni.core.CallLogEntryFilters
import com.elritro.nezvoni.core.CallLogEntryType

/**
 * The verdict a call carries as a human-readable word: ring, silenced or rejected.
 * Each verdict has its own word, dot and avatar colour; outgoing calls carry no verdict.
 */
enum class CallVerdict(val label: String) {
    RING("Звонит"),
    HUSH("Без звука"),
    BLOCK("Отклонён");

    val wordColor: Int
        get() = when (this) {
            RING -> Palette.RING
            HUSH -> Palette.HUSH
            BLOCK -> Palette.BLOCK
        }

    val dotColor: Int
        get() = when (this) {
            RING -> Palette.RING_DOT
            HUSH -> Palette.HUSH_DOT
            BLOCK -> Palette.BLOCK_DOT
        }

    /** The verdict's solid colour on the avatar badge. */
    val avatarColor: Int
        get() = when (this) {
            // These come from the light scheme whichever theme is active, so the badge colour is
            // the same in both themes.
            RING -> Palette.LIGHT.ringDot
            HUSH -> Palette.LIGHT.hushDot
            BLOCK -> Palette.LIGHT.blockDot
        }

    companion object {
        /**
         * The verdict displayed for [entry], or null for an outgoing call that carries no verdict.
         *
         * Blocked is checked before silenced, so an entry matching both shows as rejected.
         */
        fun of(entry: CallLogEntry): CallVerdict? = when {
            CallLogEntryFilters.isBlocked(entry) -> BLOCK
            CallLogEntryFilters.isSilenced(entry) -> HUSH
            // This is checked after the blocked and silenced checks, so an outgoing entry that
            // matches either one still gets a verdict.
            entry.type == CallLogEntryType.OUTGOING -> null
            else -> RING
        }
    }
}
