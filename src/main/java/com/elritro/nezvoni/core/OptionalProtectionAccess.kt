package com.elritro.nezvoni.core

/**
 * Необязательные доступы для защиты.
 */
enum class OptionalProtectionAccess {
    /** Доступ к журналу звонков. */
    CALL_LOG,

    /** Доступ к уведомлениям. */
    NOTIFICATIONS,
}
