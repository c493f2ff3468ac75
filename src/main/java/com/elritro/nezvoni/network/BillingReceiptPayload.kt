/*
 * Purchase receipt data: provider and product are required, other identifiers default to null.
 */
package com.elritro.nezvoni.network

data class BillingReceiptPayload(
    val provider: String,

    val productId: String,

    val subscriptionId: String? = null,

    val purchaseId: String? = null,

    val purchaseToken: String? = null,

    val idempotencyKey: String? = null
)
