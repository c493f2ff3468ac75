/*
 * Builds Russian-language display strings for billing plans: button captions, prices and purchase
 * terms. buttonText joins a period label with the full price and, for multi-month plans, adds a
 * rounded per-month price and a saving percent measured against the one-month plan in the same
 * currency from allPlans.
 */
package com.elritro.nezvoni.core

object BillingPlanDisplay {

    data class Plan(val amountMinor: Long, val currency: String, val periodMonths: Int)

    /**
     * Sorts by periodMonths ascending, and sortedBy is stable, so plans with equal periods keep
     * their input order.
     */
    fun <T> ordered(plans: List<T>, plan: (T) -> Plan): List<T> = plans.sortedBy { plan(it).periodMonths }

    fun buttonText(plan: Plan, allPlans: List<Plan>): String {
        // Periods of zero or below count as one month, so they get only the plain "label — price"
        // text.
        val months = plan.periodMonths.coerceAtLeast(1)
        val price = formatPrice(plan.amountMinor, plan.currency)
        val main = "${periodLabel(months)} — $price"
        if (months == 1) return main
        val perMonth = formatPrice(roundedPerMonthMinor(plan.amountMinor, months), plan.currency) + "/мес"
        val savePct = savingPercent(plan, months, allPlans)
        if (savePct > 0) {
            return "$main · $perMonth · −$savePct%"
        }
        return "$main · $perMonth"
    }

    /**
     * Divides with half-up rounding in minor units, then rounds to whole major units; for example
     * 59900 over 6 months gives raw 9983, then 10000.
     */
    private fun roundedPerMonthMinor(amountMinor: Long, months: Int): Long {
        val raw = (amountMinor + months / 2) / months
        return ((raw + 50) / 100) * 100
    }

    /**
     * Truncates the percent: a one-month 29900 over 6 months gives 179400, so a 149900 plan saves
     * 16. It returns 0 without a matching one-month plan or when the plan is not cheaper.
     */
    private fun savingPercent(plan: Plan, months: Int, allPlans: List<Plan>): Long {
        val oneMonth = allPlans.firstOrNull {
            it.periodMonths == 1 && it.currency.equals(plan.currency, ignoreCase = true)
        } ?: return 0
        val fullPrice = oneMonth.amountMinor * months
        if (fullPrice <= 0 || plan.amountMinor >= fullPrice) return 0
        return ((fullPrice - plan.amountMinor) * 100 / fullPrice)
    }

    private fun periodLabel(months: Int): String =
        when (months) {
            1 -> "Месяц"
            6 -> "Полгода"
            12 -> "Год"
            else -> "$months мес."
        }

    /**
     * Negative amounts show as zero, and kopecks appear only when non-zero, padded to two digits,
     * so 105 becomes "1,05 ₽".
     */
    fun formatPrice(amountMinor: Long, currency: String): String {
        val rublesPart = groupThousands(amountMinor.coerceAtLeast(0) / 100)
        val kopPart = amountMinor.coerceAtLeast(0) % 100
        val base = if (kopPart == 0L) rublesPart else "$rublesPart,${kopPart.toString().padStart(2, '0')}"
        return "$base${NBSP}${currencyLabel(currency)}"
    }

    /**
     * Reversing makes groups of three count from the right, so 1234567 becomes "1 234 567" with
     * non-breaking spaces.
     */
    private fun groupThousands(value: Long): String =
        value.toString()
            .reversed()
            .chunked(3)
            .joinToString("$NBSP")
            .reversed()

    /**
     * Only RUB maps to a symbol; any other code is shown trimmed and uppercased.
     */
    private fun currencyLabel(currency: String): String =
        when (currency.trim().uppercase()) {
            "RUB" -> "₽"
            else -> currency.trim().uppercase()
        }

    fun termsText(isStoreSubscription: Boolean): String =
        when {
            !isStoreSubscription ->
                "Разовый платёж без автосписаний: «Месяц» — 30 суток, «Полгода» — 182 суток, «Год» — 365 суток. " +
                    "Доступ включится сразу после подтверждения оплаты."
            else ->
                "Доступ включится сразу после подтверждения оплаты. " +
                    "Подписка продлевается автоматически, отменить ее можно в любой момент в RuStore."
        }

    private const val NBSP = '\u00A0'
}
