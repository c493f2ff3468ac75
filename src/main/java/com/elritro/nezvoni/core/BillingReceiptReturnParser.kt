/*
 * Turns named return parameters into a BillingReceiptReturnDraft, trimming each value and treating
 * blank ones as absent. It yields null when provider is missing, when both productId and
 * subscriptionId are missing, or when both purchaseId and purchaseToken are missing.
 */
package com.elritro.nezvoni.core

object BillingReceiptReturnParser {
    fun parse(getParam: (String) -> String?): BillingReceiptReturnDraft? {
        fun clean(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

        val provider = clean(getParam("provider")) ?: return null
        val subscriptionId = clean(getParam("subscriptionId"))
        // With no productId, subscriptionId stands in for it, and it is also kept in its own
        // field.
        val productId = clean(getParam("productId")) ?: subscriptionId ?: return null
        val purchaseId = clean(getParam("purchaseId"))
        val purchaseToken = clean(getParam("purchaseToken"))
        val idempotencyKey = clean(getParam("idempotencyKey"))

        if (purchaseId == null && purchaseToken == null) return null

        return BillingReceiptReturnDraft(
            provider = provider,
            productId = productId,
            subscriptionId = subscriptionId,
            purchaseId = purchaseId,
            purchaseToken = purchaseToken,
            idempotencyKey = idempotencyKey,
        )
    }
}
