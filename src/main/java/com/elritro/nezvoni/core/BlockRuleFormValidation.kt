/*
 * Holds per-field and form-level error messages; the result is valid only when all three are null.
 */
package com.elritro.nezvoni.core

data class BlockRuleFormValidation(
    val phoneError: String? = null,
    val callerLabelError: String? = null,
    val formError: String? = null,
) {
    val isValid: Boolean
        get() = phoneError == null && callerLabelError == null && formError == null
}
