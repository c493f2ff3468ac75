package com.elritro.nezvoni.core

/**
 * Разбор возврата OAuth в приложение (`nezvoni://oauth?...`).
 */
object OAuthReturnParser {

    /** Схема возврата: `nezvoni://oauth?...`. */
    const val SCHEME = "nezvoni"

    /** Хост точки возврата: `nezvoni://oauth`. */
    const val HOST = "oauth"

    /** true — ссылка с этой схемой и хостом является возвратом OAuth. */
    fun isOAuthReturn(scheme: String?, host: String?): Boolean =
        scheme == SCHEME && host == HOST

    /**
     * Разобрать параметры возврата: приоритет — `error` → `ticket` → иначе общая
     * ошибка провайдера (нет ни ошибки, ни тикета).
     *
     * @param getParam чтение query-параметра по имени. Null/blank считается отсутствием.
     */
    fun parse(getParam: (String) -> String?): OAuthReturn {
        // error is checked first, so a return carrying both error and ticket is a failure and the
        // ticket is ignored.
        val error = clean(getParam("error"))
        // OAuthError.of maps an unknown code to PROVIDER_ERROR, so no value is lost here.
        if (error != null) return OAuthReturn.Failure(OAuthError.of(error))

        // If neither parameter is present, or both are blank, the result is PROVIDER_ERROR.
        val ticket = clean(getParam("ticket"))
        return if (ticket != null) OAuthReturn.Ticket(ticket) else OAuthReturn.Failure(OAuthError.PROVIDER_ERROR)
    }

    /** Обрезанное значение или null, если оно отсутствует или пустое. */
    private fun clean(value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() }
}
