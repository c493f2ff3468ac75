/*
 * Defines a purchase launcher whose defaults give no unavailability message, fail every purchase
 * with an unsupported-operation error, and ignore incoming intents.
 */
package com.elritro.nezvoni.billing

import android.content.Intent
import com.elritro.nezvoni.network.BillingPlan
import com.elritro.nezvoni.network.BillingReceiptPayload

interface BillingChannelLauncher {
    val action: BillingChannelAction

    val unavailableMessage: String?
        get() = null

    fun startPurchase(
        plan: BillingPlan,
        email: String?,
        onResult: (Result<BillingReceiptPayload>) -> Unit,
    ) {
        // The callback runs directly, before startPurchase returns.
        onResult(
            Result.failure(
                UnsupportedOperationException("billing_channel_not_supported"),
            ),
        )
    }

    fun proceedIntent(intent: Intent) = Unit
}
