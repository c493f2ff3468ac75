/*
 * Maps each DecisionReason to a short Russian label for display. The when has no else branch, so
 * adding an enum value stops compilation until a label is added here.
 */
package com.elritro.nezvoni.core

object DecisionReasonDisplay {
    fun label(reason: DecisionReason): String = when (reason) {
        DecisionReason.BLOCK_RULE_PHONE -> "по номеру"
        DecisionReason.BLOCK_RULE_CALLER_LABEL -> "по подписи"
        DecisionReason.BLOCK_RULE_PHONE_AND_CALLER_LABEL -> "номер + подпись"
        DecisionReason.BLOCK_RULE_HIDDEN_NUMBER -> "скрытый номер"
        DecisionReason.UNKNOWN_NUMBER_BLOCKED -> "незнакомый, отклонен"
        DecisionReason.UNKNOWN_NUMBER_SILENCED -> "незнакомый, без звука"
        DecisionReason.SILENT_MODE_UNKNOWN_CALLER -> "тихий режим для незнакомых"
        DecisionReason.SILENT_MODE_CONTACT -> "заглушен как контакт"
        DecisionReason.SILENT_MODE_EVERYONE -> "тихий режим для всех"
        DecisionReason.TRUSTED_SOURCE_ALLOWED -> "доверенный источник"
        DecisionReason.CONTACT_ALLOWED -> "контакт"
        // The call-direction reasons from here down to SYSTEM_BLOCKED are never returned by
        // DecisionEngine.decide, but they still need labels.
        DecisionReason.INCOMING_CALL -> "входящий"
        DecisionReason.OUTGOING_CALL -> "исходящий"
        DecisionReason.MISSED_CALL -> "пропущенный"
        DecisionReason.REJECTED_CALL -> "сброшенный"
        DecisionReason.SYSTEM_BLOCKED -> "заблокирован системой"
        DecisionReason.NO_RULE_MATCHED -> "нет совпадений"
    }
}
