/*
 * Builds the Russian UI texts for subscription auto-renewal from an AutoRenewStatus: a one-line
 * subtitle, the text for why renewal is unavailable, and the body of the enable confirmation
 * dialog. Dates are formatted in the given zone, which is the system default unless one is passed.
 * Any timestamp of zero or below is treated as absent.
 */
package com.elritro.nezvoni.core

import java.time.ZoneId

/** Локализованные тексты автопродления для UI. */
object AutoRenewDisplay {
    const val TITLE = "Автопродление"

    fun subtitle(status: AutoRenewStatus, accessExpiresAtMillis: Long, zoneId: ZoneId = ZoneId.systemDefault()): String {
        // Unavailability takes priority over enabled, so an unavailable status shows only its
        // reason text.
        if (!status.available) return reasonText(status.reason)
        if (status.enabled) {
            val next = status.nextChargeAtMillis.takeIf { it > 0L }
            val date = next?.let { DateTimeFormatters.formatDateOnly(it, zoneId) }
            val price = price(status)
            return when {
                date != null && price != null -> "Следующее списание $date — $price"
                date != null -> "Следующее списание $date"
                else -> "Включено"
            }
        }
        // When renewal is off, the access expiry is preferred. If it is 0, the next charge date is
        // used instead, and if both are 0 the text carries no date.
        val end = accessExpiresAtMillis.takeIf { it > 0L } ?: status.nextChargeAtMillis.takeIf { it > 0L }
        return if (end != null) {
            "Выключено. Доступ закончится ${DateTimeFormatters.formatDateOnly(end, zoneId)}"
        } else {
            "Выключено"
        }
    }

    /**
     * A null or unrecognised reason code falls back to a generic "unavailable now" text.
     */
    fun reasonText(reason: String?): String = when (reason) {
        "provider_disabled" -> "Оплата пока не подключена"
        "no_paid_access" -> "Включается после оплаты доступа"
        "no_saved_method" -> "Включается при оплате картой на сайте"
        else -> "Сейчас недоступно"
    }

    fun confirmationMessage(status: AutoRenewStatus, zoneId: ZoneId = ZoneId.systemDefault()): String {
        val period = when (status.planCode) {
            "premium_month" -> "раз в месяц"
            "premium_halfyear" -> "раз в полгода"
            "premium_year" -> "раз в год"
            else -> null
        }
        val price = price(status)
        // Example: with an amount and planCode "premium_year" this gives "<price> раз в год". With
        // no amount and an unknown plan it is just "Оплата".
        val pricePart = when {
            price != null && period != null -> "$price $period"
            price != null -> price
            period != null -> "Оплата $period"
            else -> "Оплата"
        }
        val next = status.nextChargeAtMillis.takeIf { it > 0L }
        val nextPart = if (next != null) {
            " Следующее списание — ${DateTimeFormatters.formatDateOnly(next, zoneId)}."
        } else {
            ""
        }
        return "$pricePart с карты, сохранённой при оплате на сайте.$nextPart Отключить автопродление можно в любой момент здесь или в личном кабинете на сайте."
    }

    private fun price(status: AutoRenewStatus): String? {
        val minor = status.amountMinor ?: return null
        // A missing currency defaults to RUB. A missing amount makes the whole price null, so
        // callers leave it out.
        val code = status.currency ?: "RUB"
        return BillingPlanDisplay.formatPrice(minor, code)
    }

    const val CONFIRM_TITLE = "Включить автопродление?"
    const val CONFIRM_ACTION = "Включить"
    const val RUSTORE_MANAGED = "Автопродление управляется в RuStore"
    const val SAVE_FAILED = "Не удалось изменить автопродление. Проверьте интернет"
}
