package com.elritro.nezvoni.ui

/**
 * Draft for a trusted-number editor. [existingSourceId] is null for a new number and carries the
 * source id for edit; the other fields hold the form so it can be restored.
 */
data class TrustedFormState(
    val existingSourceId: String?,
    val title: String,
    val phone: String,
    val category: String,
    val source: String,
    val verifiedAt: String,
) {
    fun encode(): String = FormStateCodec.encode(
        mapOf(
            "form" to KIND,
            "existing" to existingSourceId,
            "title" to title,
            "phone" to phone,
            "category" to category,
            "source" to source,
            "verifiedAt" to verifiedAt,
        ),
    )

    companion object {
        const val KIND: String = "trusted"

        fun decode(text: String): TrustedFormState? {
            val map = FormStateCodec.decode(text)
            // Text of another form kind, or with no "form" key, yields null.
            if (map["form"] != KIND) return null
            // A missing "existing" key restores as null, meaning a new-number draft rather than an
            // edit. The text fields fall back to empty.
            return TrustedFormState(
                existingSourceId = map["existing"],
                title = map["title"].orEmpty(),
                phone = map["phone"].orEmpty(),
                category = map["category"].orEmpty(),
                source = map["source"].orEmpty(),
                verifiedAt = map["verifiedAt"].orEmpty(),
            )
        }
    }
}
