/*
 * Computes when a custom silence ends, or returns null when the amount is not positive or the Long
 * arithmetic overflows.
 */
package com.elritro.nezvoni.core

object CustomSilenceDuration {
    fun expiresAtMillis(
        amount: Long,
        unit: CustomSilenceDurationUnit,
        nowMillis: Long
    ): Long? {
        if (amount <= 0L) return null
        val durationMillis = runCatching {
            // For example, 2 HOURS gives 2 × 3,600,000 = 7,200,000 ms.
            Math.multiplyExact(amount, unit.multiplierMillis)
        }.getOrNull() ?: return null
        return runCatching {
            Math.addExact(nowMillis, durationMillis)
        }.getOrNull()
    }
}
