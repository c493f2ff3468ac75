/*
 * Combines login state, the local send-queue count, fetched tickets and any refresh failure into
 * one multi-line status text for the support screen.
 */
package com.elritro.nezvoni.data

import com.elritro.nezvoni.core.SupportTicketText
import com.elritro.nezvoni.network.SupportTicketSummary

data class SupportHistorySnapshot(
    val canLoadRemoteHistory: Boolean,
    val queuedCount: Int,
    val tickets: List<SupportTicketSummary>,
    val failure: SupportHistoryFailure?,
    val sessionExpired: Boolean = false,
) {
    val summaryText: String
        get() {
            val lines = mutableListOf<String>()
            // The queue line is added first and does not depend on the history branch below.
            if (queuedCount > 0) {
                lines.add(
                    "В очереди на отправку: $queuedCount. Повторим при следующем открытии поддержки или синхронизации.",
                )
            }
            when {
                // Only the first matching case adds a line. A missing login outranks a failure,
                // and a failure outranks the ticket list.
                !canLoadRemoteHistory && sessionExpired ->
                    lines.add("Вход устарел. Войдите по email заново, чтобы видеть историю обращений.")
                !canLoadRemoteHistory ->
                    lines.add("Войдите по email, чтобы видеть историю обращений.")
                failure != null ->
                    lines.add(failure.userText)
                tickets.isEmpty() ->
                    lines.add("История обращений на сервере пока пуста.")
                else -> lines.add(
                    tickets.take(5).joinToString("\n") { ticket ->
                        val title = ticket.subject?.takeIf { it.isNotBlank() }
                            ?.let { SupportTicketText.subjectTitle(it) }
                            ?: ticket.id
                        "$title · ${SupportTicketText.statusLabel(ticket.status)}"
                    },
                )
            }
            // There is always at least one line from the branch above. The queue line makes two.
            return lines.joinToString("\n")
        }
}
