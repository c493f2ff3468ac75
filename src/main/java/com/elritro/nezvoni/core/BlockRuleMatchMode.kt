package com.elritro.nezvoni.core

/**
 * Compared first by BlockRuleMerger, so rules with different modes never merge.
 */
enum class BlockRuleMatchMode {
    /** Совпадение по любому включённому признаку. */
    ANY_ENABLED,

    /** Только по подписи звонка. */
    CALLER_LABEL,

    /** По номеру И по подписи звонка (оба признака). */
    PHONE_AND_CALLER_LABEL,
}
