/*
 * Lists the input layouts that the block-rule form validator tells apart.
 */
package com.elritro.nezvoni.core

enum class BlockRuleFormMode {
    PHONE_ONLY,
    CALLER_LABEL,
    PHONE_AND_CALLER_LABEL,
    HIDDEN_NUMBER,
    LEGACY_ANY,
}
