/*
 * Checks a block-rule form's inputs against the selected mode and returns per-field or whole-form
 * error messages, with null and blank inputs both treated as missing.
 */
package com.elritro.nezvoni.core

object BlockRuleForm {
    fun validate(
        mode: BlockRuleFormMode,
        phonePattern: String?,
        callerLabelPattern: String?,
    ): BlockRuleFormValidation {
        // Whitespace-only input counts as absent, so "  " fails the same way null does.
        val hasPhone = !phonePattern.isNullOrBlank()
        val hasLabel = !callerLabelPattern.isNullOrBlank()
        return when (mode) {
            BlockRuleFormMode.PHONE_ONLY -> when {
                !hasPhone -> BlockRuleFormValidation(
                    phoneError = "Укажите номер или маску",
                )
                else -> BlockRuleFormValidation()
            }
            BlockRuleFormMode.CALLER_LABEL -> when {
                !hasLabel -> BlockRuleFormValidation(
                    callerLabelError = "Укажите подпись звонка",
                )
                else -> BlockRuleFormValidation()
            }
            // Each field is checked separately, so both errors can be reported at once.
            BlockRuleFormMode.PHONE_AND_CALLER_LABEL -> BlockRuleFormValidation(
                phoneError = if (!hasPhone) "Укажите номер или маску" else null,
                callerLabelError = if (!hasLabel) "Укажите подпись звонка" else null,
            )
            // Hidden-number rules need neither field, so any input passes.
            BlockRuleFormMode.HIDDEN_NUMBER -> BlockRuleFormValidation()
            // Fails only when both are missing, and the error is reported for the whole form
            // rather than one field.
            BlockRuleFormMode.LEGACY_ANY -> when {
                !hasPhone && !hasLabel -> BlockRuleFormValidation(
                    formError = "Укажите номер, маску или подпись",
                )
                else -> BlockRuleFormValidation()
            }
        }
    }
}
