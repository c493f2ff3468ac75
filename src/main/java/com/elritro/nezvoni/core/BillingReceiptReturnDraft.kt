/*
 * Carries the return parameters built by BillingReceiptReturnParser; provider and productId are
 * always non-null.
 */
package com.elritro.nezvoni.core

data class BillingReceiptReturnDraft(
    val provider: String,
    val productId: String,
    val subscriptionId: String?,
    val purchaseId: String?,
    val purchaseToken: String?,
    val idempotencyKey: String?,
)
