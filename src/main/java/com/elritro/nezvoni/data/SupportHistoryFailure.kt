/*
 * Turns an error from a support-history refresh into a failure kind, plus an HTTP status when
 * there is one, and gives the user-facing message for it. Callers build the value with from() and
 * show userText. The text is computed on each read from kind and httpStatusCode alone. Since
 * userText is not a constructor property, equality and copy() use only those two fields.
 */
package com.elritro.nezvoni.data

import com.elritro.nezvoni.network.NeZvoniHttpException
import com.elritro.nezvoni.network.NeZvoniSessionExpiredException
import java.io.IOException

/** Причина, по которой не удалось обновить историю обращений с сервера. */
data class SupportHistoryFailure(
    val kind: Kind,
    val httpStatusCode: Int? = null,
) {
    enum class Kind {
        NO_CONNECTION,
        SESSION_EXPIRED,
        /** Сервер ответил 401: сессия отклонена. */
        SESSION_REJECTED,
        SERVER_UNAVAILABLE,
        SERVER_ERROR,
        UNREADABLE_RESPONSE,
    }

    /**
     * Each kind has its own message. Only the two server kinds put the status code into the text.
     */
    val userText: String
        get() = when (kind) {
            Kind.NO_CONNECTION ->
                "Не удалось связаться с сервером поддержки. Проверьте интернет: " +
                    "новые обращения сохранятся на телефоне и уйдут позже."
            Kind.SESSION_EXPIRED ->
                "Вход устарел. Войдите по email заново, чтобы видеть историю обращений."
            Kind.SESSION_REJECTED ->
                "Сервер не принял вход в аккаунт: войдите по email заново, " +
                    "чтобы увидеть историю. Обращения при этом отправляются."
            Kind.SERVER_UNAVAILABLE ->
                "Сервер поддержки временно недоступен (код ${httpStatusCode ?: "5xx"}). " +
                    "Обращения можно отправить, история появится позже."
            Kind.SERVER_ERROR ->
                "Сервер не отдал историю обращений (код ${httpStatusCode ?: "?"}). " +
                    "Обращения при этом отправляются."
            Kind.UNREADABLE_RESPONSE ->
                "Не удалось прочитать историю обращений из ответа сервера. " +
                    "Обращения при этом отправляются."
        }

    companion object {
        private const val HTTP_UNAUTHORIZED = 401
        private const val HTTP_SERVER_ERROR_MIN = 500

        /**
         * Branch order decides the kind. The session-expired exception is tested before the
         * general HTTP exception and wins any overlap. For HTTP errors: 401 gives
         * SESSION_REJECTED, 503 gives SERVER_UNAVAILABLE, and 404 gives SERVER_ERROR, each keeping
         * its code. An IOException gives NO_CONNECTION with no code. Any other throwable becomes
         * UNREADABLE_RESPONSE.
         */
        fun from(error: Throwable): SupportHistoryFailure =
            when (error) {
                is NeZvoniSessionExpiredException ->
                    SupportHistoryFailure(Kind.SESSION_EXPIRED, error.statusCode)
                is NeZvoniHttpException ->
                    when {
                        // 401 is tested before the 5xx range, so it never falls into the generic
                        // error branch.
                        error.statusCode == HTTP_UNAUTHORIZED ->
                            SupportHistoryFailure(Kind.SESSION_REJECTED, error.statusCode)
                        // There is no upper bound, so any status of 500 or above counts as
                        // unavailable.
                        error.statusCode >= HTTP_SERVER_ERROR_MIN ->
                            SupportHistoryFailure(Kind.SERVER_UNAVAILABLE, error.statusCode)
                        else ->
                            SupportHistoryFailure(Kind.SERVER_ERROR, error.statusCode)
                    }
                is IOException ->
                    SupportHistoryFailure(Kind.NO_CONNECTION)
                else ->
                    SupportHistoryFailure(Kind.UNREADABLE_RESPONSE)
            }
    }
}
