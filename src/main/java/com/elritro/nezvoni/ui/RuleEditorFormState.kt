/*
 * Saves a rule editor's fields as one FormStateCodec text tagged with kind "rule" and rebuilds
 * them from it, so decode can reject texts saved by other forms.
 */
package com.elritro.nezvoni.ui

import com.elritro.nezvoni.core.BlockRuleFormMode
import com.elritro.nezvoni.core.CallLogEntry

data class RuleEditorFormState(
    val title: String,
    val phone: String,
    val callerLabel: String,
    val mode: BlockRuleFormMode,
    val active: Boolean,
    val existingRuleId: String?,
    val source: CallLogEntry?
) {
    /**
     * A null existingRuleId is dropped by the codec; keys from CallLogEntryCodec.toMap are added
     * last, so on a clash they win.
     */
    fun encode(): String = FormStateCodec.encode(
        mapOf(
            FormStateCodec.KIND_KEY to KIND,
            "title" to title,
            "phone" to phone,
            "label" to callerLabel,
            "mode" to mode.name,
            "active" to active.toString(),
            "existing" to existingRuleId
        ) + CallLogEntryCodec.toMap("source", source)
    )

    companion object {
        const val KIND = "rule"

        fun decode(text: String?): RuleEditorFormState? {
            val map = FormStateCodec.decode(text)
            // Null, blank or other-kind text gives null; missing or unknown fields fall back to
            // empty strings, PHONE_ONLY, and active true unless the text holds exactly "false".
            if (map[FormStateCodec.KIND_KEY] != KIND) return null
            return RuleEditorFormState(
                title = map["title"].orEmpty(),
                phone = map["phone"].orEmpty(),
                callerLabel = map["label"].orEmpty(),
                mode = map["mode"]
                    ?.let { stored -> runCatching { BlockRuleFormMode.valueOf(stored) }.getOrNull() }
                    ?: BlockRuleFormMode.PHONE_ONLY,
                active = map["active"]?.toBooleanStrictOrNull() ?: true,
                existingRuleId = map["existing"],
                source = CallLogEntryCodec.fromMap("source", map)
            )
        }
    }
}
