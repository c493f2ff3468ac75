package com.elritro.nezvoni.ui

/**
 * Draft of the silence-add form. Captures the [target] mode, the picked [presetTitle] or the
 * manual-path [unit], the scope [selection], which dropdown is [expandedSection] open, and the typed
 * [amountText], enough to restore the form as it was.
 */
data class SilenceFormState(
    val target: String,
    val presetTitle: String?,
    val unit: String?,
    val selection: String,
    val expandedSection: String,
    val amountText: String,
) {
    /**
     * The "form" tag is what lets decode reject a draft written by a different form.
     */
    fun encode(): String = FormStateCodec.encode(
        mapOf(
            "form" to KIND,
            "target" to target,
            "preset" to presetTitle,
            "unit" to unit,
            "selection" to selection,
            "expanded" to expandedSection,
            "amount" to amountText,
        ),
    )

    companion object {
        const val KIND: String = "silence"

        fun decode(text: String): SilenceFormState? {
            val map = FormStateCodec.decode(text)
            // A draft of another kind, or text with no "form" key, decodes to null rather than a
            // half-filled silence form.
            if (map["form"] != KIND) return null
            // Missing text fields fall back to empty; only preset and unit stay null when absent.
            return SilenceFormState(
                target = map["target"].orEmpty(),
                presetTitle = map["preset"],
                unit = map["unit"],
                selection = map["selection"].orEmpty(),
                expandedSection = map["expanded"].orEmpty(),
                amountText = map["amount"].orEmpty(),
            )
        }
    }
}
