/*
 * Checks that a support rating lies in 1..5 and picks the Russian text shown after the rating is
 * sent.
 */
package com.elritro.nezvoni.core

object SupportRatingPolicy {
    fun isValid(rating: Int): Boolean = rating in 1..5

    fun successMessage(): String = "Оценка сохранена"

    fun errorMessage(rawMessage: String?): String {
        // A null message becomes empty, so it falls through to the generic network-failure text.
        val message = rawMessage.orEmpty()
        return if (message.startsWith("HTTP 401") || message.startsWith("HTTP 403")) {
            "Войдите по email и повторите оценку"
        } else {
            "Не удалось отправить оценку. Проверьте интернет и попробуйте еще раз"
        }
    }
}
